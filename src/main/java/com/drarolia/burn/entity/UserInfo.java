/*
 * Keeps the signed-in user's profile in one shared object: id, account, nickname, avatar URL,
 * points, wallet address, weight, height and BMI, all as strings. getInstance creates the object
 * on first call; every part of the app then reads and writes the same fields.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 用户信息实体类（单例，字段名同 api/user/info 回复的 data）
 * </pre>
 */

public class UserInfo {

    private static UserInfo userInfo;

    /**
     * Lazily created and never cleared here. Logging out would have to blank the fields, such as
     * userId, through the setters.
     */
    public static UserInfo getInstance() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    private String userId; //用户ID，未登录为 null 或 ""
    private String account; //账号（手机号）
    private String nickName; //昵称
    private String avatar; //头像URL
    /**
     * Text, so it must be parsed before any arithmetic. For example, "120" is read as the number
     * 120 only after such a parse.
     */
    private String totalCoin; //积分
    private String walletAddress; //钱包地址
    /**
     * Weight, height and BMI are kept as received text; nothing here checks that the BMI matches
     * the other two.
     */
    private String weight; //体重 kg
    private String height; //身高 cm
    private String bim; //BMI

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTotalCoin() {
        return totalCoin;
    }

    public void setTotalCoin(String totalCoin) {
        this.totalCoin = totalCoin;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public void setWalletAddress(String walletAddress) {
        this.walletAddress = walletAddress;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getBim() {
        return bim;
    }

    public void setBim(String bim) {
        this.bim = bim;
    }
}
