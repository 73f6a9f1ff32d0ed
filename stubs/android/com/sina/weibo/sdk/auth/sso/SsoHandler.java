/*
 * Stand-in for the Weibo SDK 4.x SsoHandler. Client sign-in needs the Weibo app, and here no Weibo
 * client is installed, so authorizeClientSso answers onFailure. authorizeCallBack hands on a sign-in
 * result it is given through onActivityResult: extras "access_token", "uid" and "expires_in" (seconds)
 * make a token for onSuccess, a cancelled result calls cancel().
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {

    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        // The client sign-in would start from this activity; with no client nothing is kept
    }

    public void authorizeClientSso(WbAuthListener listener) {
        // Kept so that a result coming back through authorizeCallBack reaches it
        this.listener = listener;
        if (WbSdk.getAuthInfo() == null) {
            listener.onFailure(new WbConnectErrorMessage("WbSdk.install was not called"));
        } else {
            listener.onFailure(new WbConnectErrorMessage("No Weibo client is installed to sign in to app "
                    + WbSdk.getAuthInfo().getAppKey()));
        }
    }

    /**
     * Ignores requestCode, unlike the Weibo SDK, which acts only on results carrying its own SSO
     * request code.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.cancel();
            return;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (TextUtils.isEmpty(token)) {
            listener.onFailure(new WbConnectErrorMessage("The sign-in result carries no access_token"));
            return;
        }
        listener.onSuccess(new Oauth2AccessToken(token, data.getStringExtra("uid"), data.getStringExtra("expires_in")));
    }
}
