/*
 * Stand-in for the Weibo SDK 4.x entry point, which no registry serves. Weibo sign-in is an outside
 * service, so this only keeps the AuthInfo the app installs; SsoHandler reads it back.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    // The AuthInfo given to install, or null before install
    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
