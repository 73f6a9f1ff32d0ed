/*
 * Stand-in for the Weibo SDK 4.x WbConnectErrorMessage: why a sign-in failed.
 */
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {

    private String errorMessage;

    public WbConnectErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
