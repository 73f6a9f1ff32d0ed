/*
 * Keeps the login token fields in one shared object: getInstance creates it on first use and hands
 * every later caller that same object. A value set by one part of the app is therefore what every
 * other reader sees, until it is overwritten.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 登录令牌实体类（单例，字段名同 oauth/token 回复的 data）
 * </pre>
 */

public class Login {

    private static Login login;

    /**
     * Creates the object on the first call only. Later calls return it unchanged, so fields keep
     * their values for the life of the process.
     */
    public static Login getInstance() {
        if (login == null) {
            login = new Login();
        }
        return login;
    }

    private String access_token; //访问令牌
    private String refresh_token; //刷新令牌
    private String expires_in; //有效期（秒），数字也按文本保存
    /**
     * Boxed Long, so it reads null until a login has been recorded, unlike a primitive that would
     * read 0.
     */
    private Long loginTime; //登录时间戳（毫秒），解析成功时记录

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public Long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Long loginTime) {
        this.loginTime = loginTime;
    }
}
