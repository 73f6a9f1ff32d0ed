/*
 * Stand-in for the Weibo SDK 4.x AuthInfo: the app key, redirect URL and scope the app signs in with.
 * Only the app key is read here (by SsoHandler's failure message); no web sign-in is made.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private String appKey;

    /**
     * Drops redirectUrl and scope, which the Weibo SDK's AuthInfo keeps and hands back.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
