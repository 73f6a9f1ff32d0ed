/*
 * Turns a parameter map and a server path into an HTTP request through the shared HttpHelper and
 * returns the response body as a string. Each request method copies the caller's map into a fresh
 * parameter map, most of them after Waiter.setVersionInfo has filled in version fields, so caller
 * entries are added after those. Results follow one pattern: an empty string when a network check
 * finds no connection, null when the request throws, otherwise the helper's reply; the static
 * errorMessage is cleared before each request.
 */
package com.drarolia.burn.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.tool.HttpHelper;
import com.drarolia.burn.tool.Waiter;

import java.io.InputStream;
import java.util.Map;

public class HttpService {

    /**
     * Static and shared by every request method; each one resets it to null just before sending.
     */
    public static String errorMessage = null;

    /**
     * 获取GET类型的JSON数据
     *
     * @param map     参数列表
     * @param context 上下文
     * @param app     应用程序
     * @param uri     Url地址
     * @return json数据
     */
    public static String getGetJson(Map<String, Object> map, Context context, Application app, String uri) {

        // A null context skips the network check and the restart below.
        if (context != null) {
            if (!Waiter.netWorkAvailable(context)) {
                return "";
            }
        }
        HttpHelper hh = HttpHelper.getInstance();
        Map<String, Object> httpparams = Waiter
                .getEmptyIdentityHashMap();
        // Waiter.setVersionInfo returns the map to use, so its result replaces httpparams.
        httpparams = Waiter.setVersionInfo(httpparams, context, app);

        for (String key : map.keySet()) {
            httpparams.put(key, map.get(key));
        }

        String returnjson = null;

        errorMessage = null;
        try {
            // Any exception is caught here and reaches the caller only as a null return.
            returnjson = hh.sendGet(uri, httpparams);
        } catch (Exception e) {
            if (context != null) {
                // On failure with a context, MainActivity is started before null is returned; the
                // POST, DELETE and multipart methods do not do this.
                Intent intent = new Intent(context, MainActivity.class);
                // MainActivity is singleTask; the flag lets a service or receiver context start it too
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            e.printStackTrace();
        }
        return returnjson;
    }

    /**
     * 获取GET类型的JSON数据（不带参数）
     *
     * @param uri  Url地址，完整的uri
     * @return json数据
     */
    public static String getNetWorkJson(String uri) {
        HttpHelper hh = HttpHelper.getInstance();

        String returnjson = null;
        errorMessage = null;
        try {
            // Sends the uri as given, with no parameters, version fields or connectivity check; a
            // failure yields null.
            returnjson = hh.sendGet(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnjson;
    }

    /**
     * 获取POST类型的JSON数据
     *
     * @param map     参数列表
     * @param context 上下文
     * @param uri     Url地址
     * @return json数据
     */
    public static String getPostJson(Map<String, Object> map, Context context, String uri) {
        // Unlike the GET path, the context is checked directly, and no version fields are added to
        // the request.
        if (!Waiter.netWorkAvailable(context)) {
            return "";
        }
        HttpHelper hh = HttpHelper.getInstance();
        Map<String, Object> httpparams = Waiter
                .getEmptyIdentityHashMap();
        for (String key : map.keySet()) {
            httpparams.put(key, map.get(key));
        }

        String returnjson = null;

        errorMessage = null;
        try {
            returnjson = hh.sendPost(uri, httpparams);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnjson;
    }

    /**
     * 获取POST类型的JSON数据
     *
     * @param map     参数列表
     * @param context 上下文
     * @param app     应用程序
     * @param uri     Url地址
     * @return json数据
     */
    public static String getPostJson(Map<String, Object> map, Context context, Application app, String uri) {
        String returnjson = null;
        HttpHelper hh = HttpHelper.getInstance();
        Map<String, Object> httpparams = Waiter
                .getEmptyIdentityHashMap();

        // The network check runs after the helper and map are fetched but before any parameter is
        // copied, so an offline call returns "" without sending.
        if (!Waiter.netWorkAvailable(context)) {
            return "";
        }
        httpparams = Waiter.setVersionInfo(httpparams, context, app);

        for (String key : map.keySet()) {
            httpparams.put(key, map.get(key));
        }
        errorMessage = null;
        try {
            returnjson = hh.sendPost(uri, httpparams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnjson;
    }

    /**
     * 获取DELETE类型的JSON数据
     *
     * @param map
     * @param context
     * @param app
     * @param uri
     * @return String
     */
    public static String getDeleteJson(Map<String, Object> map, Context context, Application app, String uri) {

        // No connectivity check is made here, so callers get either the reply or null, never the
        // empty string.
        HttpHelper hh = HttpHelper.getInstance();

        Map<String, Object> httpparams = Waiter
                .getEmptyIdentityHashMap();
        httpparams = Waiter.setVersionInfo(httpparams, context, app);

        for (String key : map.keySet()) {
            httpparams.put(key, map.get(key));
        }

        String returnjson = null;

        errorMessage = null;
        try {
            returnjson = hh.sendDelete(uri, httpparams);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnjson;
    }

    /**
     * 获取POST类型的JSON数据（multipart上传）
     *
     * @param map   参数列表
     * @param uri   Url地址
     * @param files 上传的文件列表
     * @return json数据
     */
    public static String getPostForMultipartJson(Map<String, Object> map, Context context, Application app, String uri, Map<String, InputStream> files) {
        HttpHelper hh = HttpHelper.getInstance();
        Map<String, Object> httpparams = Waiter
                .getEmptyIdentityHashMap();
        httpparams = Waiter.setVersionInfo(httpparams, context, app);
        for (String key : map.keySet()) {
            httpparams.put(key, map.get(key));
        }

        String returnjson = null;

        errorMessage = null;
        try {
            // Files are passed separately from the text parameters; as with DELETE, there is no
            // connectivity check.
            returnjson = hh.sendPostForMultipart(uri, httpparams, files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnjson;
    }
}
