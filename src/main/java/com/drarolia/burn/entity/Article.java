package com.drarolia.burn.entity;

import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 文章实体类（注册协议等）
 * </pre>
 */

public class Article {

    /**
     * Filled by AccountDHO.parseArticleType; null until the first reply.
     */
    private static ArrayList<Article> list;

    public static ArrayList<Article> getList() {
        return list;
    }

    /**
     * The list is replaced as a whole, and readers see null before the first set.
     */
    public static void setList(ArrayList<Article> list) {
        Article.list = list;
    }

    private String id; //文章ID
    private String title; //标题

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
