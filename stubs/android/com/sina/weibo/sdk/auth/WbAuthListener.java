/*
 * Stand-in for the Weibo SDK 4.x WbAuthListener: how a sign-in answers (success, cancel, failure).
 */
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {

    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
