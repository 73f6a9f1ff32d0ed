/*
 * Stand-in for magicwindow's JSONUtils, which no registry serves: turns an object into JSON by
 * handing it on to Gson.
 */
package cn.magicwindow.common.util;

import com.google.gson.Gson;

public class JSONUtils {

    public static String objectToJsonString(Object object) {
        return new Gson().toJson(object);
    }
}
