/*
 * Describes one wallet message: id, receiving address, title, content, transfer details as JSON
 * text, send time and read state. The class also keeps one static list of messages. The list is
 * read and replaced through static accessors, with nothing that creates it.
 */
package com.drarolia.burn.entity;

import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 钱包消息实体类
 * </pre>
 */

public class WalletMessage {

    /**
     * Null until setWalletMessageArrayList runs. The getter returns the stored list itself, so
     * edits through it change what every caller sees.
     */
    private static ArrayList<WalletMessage> walletMessageArrayList;

    public static ArrayList<WalletMessage> getWalletMessageArrayList() {
        return walletMessageArrayList;
    }

    public static void setWalletMessageArrayList(ArrayList<WalletMessage> walletMessageArrayList) {
        WalletMessage.walletMessageArrayList = walletMessageArrayList;
    }

    private String id; //消息ID
    private String alias; //接收地址
    private String title; //标题
    private String content; //内容
    /**
     * Kept as unparsed JSON text; callers parse it when they need the transfer fields.
     */
    private String json; //转账信息JSON文本
    /**
     * A primitive long, so a message with no time reads 0, which is the epoch start, not null.
     */
    private long sendTime; //发送时间（毫秒）
    /**
     * Defaults to false, so every new message counts as unread until setRead(true).
     */
    private boolean read; //是否已读

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
