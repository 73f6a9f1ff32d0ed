/*
 * Holds one address book entry as plain strings with getters and setters, plus a class-wide list
 * of entries shared through static accessors.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 地址簿实体类（字段名同地址簿表的列）
 * </pre>
 */

public class AddressBook implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized entries be read back as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Null until setAddressbookList runs; the setter stores the given list itself, so later
     * changes to that list show through the getter.
     */
    private static ArrayList<AddressBook> addressbookList;

    public static ArrayList<AddressBook> getAddressbookList() {
        return addressbookList;
    }

    public static void setAddressbookList(ArrayList<AddressBook> addressbookList) {
        AddressBook.addressbookList = addressbookList;
    }

    private String address; //地址
    private String name; //名称
    private String mobile; //手机
    private String email; //邮箱
    private String remark; //备注

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
