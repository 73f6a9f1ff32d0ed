/*
 * Plain holder pairing a string id with a name; both fields start null and change only through the
 * setters.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : id 与名称
 * </pre>
 */

public class IdAndName {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
