/*
 * Stand-in for the Weibo SDK 4.x Oauth2AccessToken: the token and uid a Weibo sign-in returns, and
 * whether the session is still valid.
 */
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {

    private String token;
    private String uid;
    // When the token ends, in ms; 0 when the result gave no lifetime
    private long expiresTime;

    // expiresIn is the token's lifetime in seconds as the sign-in result gives it, or null
    public Oauth2AccessToken(String token, String uid, String expiresIn) {
        this.token = token;
        this.uid = uid;
        if (!TextUtils.isEmpty(expiresIn)) {
            this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        }
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    // Valid while there is a token and its lifetime, if one was given, has not run out
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
    }
}
