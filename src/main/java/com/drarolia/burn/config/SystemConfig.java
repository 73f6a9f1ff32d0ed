/*
 * Holds process-wide static settings read and written by many screens: the open wallet, currency
 * and rate, language, location, weight and the figures of a sport in progress. The initial values
 * are defaults used until server replies or local settings overwrite them.
 */
package com.drarolia.burn.config;

import android.content.Intent;

import com.drarolia.burn.languagelib.LanguageType;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 全局运行配置（进程内共享的静态值）
 * </pre>
 */
public class SystemConfig {

    /** 当前钱包地址，打开钱包后设置 */
    public static String address;
    /** 当前钱包名称 */
    public static String walletName;
    /** 钱包密码，由 NativeDataService.loadWallet 载入 */
    public static String walletPassword;
    /** 是否开启指纹验证 */
    public static boolean openedFinger = true;
    /** 未读钱包消息数 */
    public static int msgCount;

    /** 计价单位，读取本地设置前就会用到，所以不能为空 */
    public static String currencyUnit = "CNY";
    /** 美元兑人民币汇率，系统参数 exchangeRate 到达前使用 */
    public static double exchangeRate = 6.5;
    /** 失败转账可重发的时限（分钟），系统参数 transferAgainDate */
    public static int transferAgainDate = 30;

    /** 应用语言，LanguageType 的值 */
    public static int appLanguage = LanguageType.LANGUAGE_FOLLOW_SYSTEM;

    /** 当前位置 "经度,纬度"，由定位服务更新 */
    public static String location = "";
    /** 会员体重（公斤），计算卡路里用 */
    public static double member_weight = 60;

    /** 运动记录需要重新加载 */
    public static boolean tokenchange_card;
    /** 会员信息需要刷新 */
    public static boolean tokenchange_member;

    /** 锁屏运动：用时（秒）、距离（米）、卡路里、配速 */
    public static int sporttime;
    public static double sportdistance;
    public static double sportCalorie;
    public static double sportV;

    /** 运动中使用的定位服务 */
    public static Intent serviceIntent;

    /**
     * 郁金香运动授权页地址
     */
    public static String gettulipsportUrl(String userId) {
        // Builds the authorization page address by plain concatenation, so userId goes in
        // unchanged and a null one becomes the text null.
        return "http://api.example/tulipsport/authorize?userId=" + userId;
    }
}
