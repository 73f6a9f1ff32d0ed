/*
 * Serializable record of one third-party binding holding only its source string, plus public
 * static slots for a shared binding and a shared list, both null until set.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 第三方绑定的实体类
 * </pre>
 */

public class ThirdBind implements Serializable {

    /**
     * Static, so it is not written when a ThirdBind is serialized.
     */
    public static ThirdBind thirdBind;
    public static ArrayList<ThirdBind> thirdBindArrayList;
    private String source;

    public static ThirdBind getThirdBind() {
        return thirdBind;
    }

    public static void setThirdBind(ThirdBind thirdBind) {
        ThirdBind.thirdBind = thirdBind;
    }

    public static ArrayList<ThirdBind> getThirdBindArrayList() {
        return thirdBindArrayList;
    }

    public static void setThirdBindArrayList(ArrayList<ThirdBind> thirdBindArrayList) {
        ThirdBind.thirdBindArrayList = thirdBindArrayList;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
