/*
 * Wraps each account-related server call in one method that sends the caller's parameter map
 * through HttpService and hands the raw response to a matching parse method backed by AccountDHO.
 * The parse methods share one convention: a null or blank response, or an exception while parsing,
 * becomes a sentinel (-2 for int results, -9 for the version and article-type results, null for
 * the access-token map), and otherwise AccountDHO's code is returned. Successful login parses also
 * persist the session through NativeDataService and raise static flags in MyFragment and
 * SystemConfig.
 */
package com.drarolia.burn.service;

import android.app.Application;
import android.content.Context;

import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dho.AccountDHO;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.fragment.MyFragment;

import java.util.Map;

public class AccountService {
    private static AccountService accountService = null;
    public static String errorMessage = "";

    private AccountService() {

    }

    /**
     * Lazily created on the first call and reused afterwards; the class has no per-instance
     * fields, so the instance only groups the methods.
     */
    public static AccountService getInstance() {
        if (accountService == null) {
            accountService = new AccountService();
        }
        return accountService;
    }

    /***
     * 获取系统参数
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int dogetSysParam(Map<String, Object> map, Context context, Application app) {
        // The raw JSON string, not the parsed result, is what parseSysParamJson saves when parsing
        // returns 0.
        String sysParamJson = HttpService.getGetJson(map, context, app, "sys/params/web");
        return parseSysParamJson(sysParamJson, context);
    }

    /**
     * 登录
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doLogin(Map<String, Object> map, Context context, Application app) {
        // The same map that was sent is passed on, so saveLoginInfo receives the request
        // parameters along with the token.
        String loginJson = HttpService.getPostJson(map, context, app, "oauth/token");
        return parseLoginJson(loginJson, context, map);
    }

    /**
     * 快速登录
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doLoginAuto(Map<String, Object> map, Context context, Application app) {
        // Uses the third-party parser, so a success sets MyFragment.loginback but not
        // SystemConfig.tokenchange_card.
        String loginJson = HttpService.getPostJson(map, context, app, "autologin");
        return parseThirdLogin(loginJson, context, map);
    }

    /**
     * 微信登录
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doWechatLogin(Map<String, Object> map, Context context, Application app) {
        // The caller's map is changed in place: tid is added before the request so it is sent,
        // while thirdlogin is added after it, so it is not part of the request but reaches
        // saveLoginInfo with the rest of the map.
        map.put("tid", "burn");
        String loginJson = HttpService.getGetJson(map, context, app, "oauth/weixin/callback");
        map.put("thirdlogin", "oauth/weixin/callback");
        return parseThirdLogin(loginJson, context, map);
    }

    /**
     * 微博登录
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doWeiboLogin(Map<String, Object> map, Context context, Application app) {
        map.put("tid", "burn");
        String loginJson = HttpService.getGetJson(map, context, app, "oauth/weibo/callback");
        // Like thirdlogin, the openid copy of uid is made after the request, so only uid, not
        // openid, is sent.
        map.put("thirdlogin", "oauth/weibo/callback");
        // Kept as openid, the key saveLoginInfo stores and the silent re-login reads back.
        map.put("openid", map.get("uid"));
        return parseThirdLogin(loginJson, context, map);
    }

    /**
     * QQ登录
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doQQLogin(Map<String, Object> map, Context context, Application app) {
        map.put("tid", "burn");
        String loginJson = HttpService.getGetJson(map, context, app, "oauth/qq/callback");
        map.put("thirdlogin", "oauth/qq/callback");
        return parseThirdLogin(loginJson, context, map);
    }

    /**
     * 注销
     */
    public int doLoginOut(Map<String, Object> map, Context context, Application app) {
        // The logout reply is read with the generic status parser; this method clears no locally
        // saved login data itself.
        String result = HttpService.getGetJson(map, context, app, "api/logout");
        return parseBackDefalutJson(result);
    }

    /**
     * RefreshToken登录
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doRefreshToken(Map<String, Object> map, Context context,
                              Application app) {
        // Posts to the same token endpoint as doLogin and goes through parseLoginJson, so a
        // refreshed token is saved and flagged exactly like a fresh login.
        String loginJson = HttpService.getPostJson(map, context, app, "oauth/token");

        return parseLoginJson(loginJson, context, map);
    }

    /**
     * 获取文章发布类型
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int dogetArticleType(Map<String, Object> map, Context context, Application app) {
        // Returns AccountDHO.parseArticleType's value, or -9 when the reply is blank or cannot be
        // parsed.
        String result = HttpService.getGetJson(map, context, app, "articles/register");
        return parseArticleTypeJson(result);
    }

    /**
     * 修改密码
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doUpdatePwd(Map<String, Object> map, Context context,
                           Application app) {
        String result = HttpService.getPostJson(map, context, app, "api/user/password/change");

        return parseBackDefalutJson(result);
    }

    /**
     * 验证用户是否注册
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doUserCheck(Map<String, Object> map, Context context, Application app) {
        // The meaning of the returned code comes from AccountDHO.parseUserCheckJson; this layer
        // only adds -2 for a blank or unparseable reply.
        String result = HttpService.getGetJson(map, context, app, "user/check");

        return parseUserCheckJson(result);
    }

    /**
     * 发送手机/邮箱验证码
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doVerify(Map<String, Object> map, Context context, Application app) {
        String result = HttpService.getPostJson(map, context, app, "captcha");
        return parseBackDefalutJson(result);
    }

    /**
     * 点击注册
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doRegedit(Map<String, Object> map, Context context, Application app) {
        String result = HttpService.getPostJson(map, context, app, "user");
        return parseBackDefalutJson(result);
    }

    /**
     * 绑定第三方账号
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doBind(Map<String, Object> map, Context context, Application app) {
        String result = HttpService.getPostJson(map, context, app, "user/account/bind");
        // The bind reply goes through the third-party login parser, so a successful bind that
        // returns a token also saves that login through NativeDataService.
        return parseThirdLogin(result, context, map);
    }

    /**
     * 重置密码
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public int doForget(Map<String, Object> map, Context context, Application app) {
        String result = HttpService.getPostJson(map, context, app, "user/password/reset");
        return parseBackDefalutJson(result);
    }

    /**
     * 微信第三方登录-获取token
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public Map<String, Object> doGetWechantAccessToken(Map<String, Object> map, Context context,
                                                       Application app) {
        // An absolute URL is passed here instead of a server path, and the result is a map rather
        // than a status code; it is null when the reply is blank or parsing throws.
        String loginJson = HttpService.getGetJson(map, context, app,
                "https://api.weixin.qq.com/sns/oauth2/access_token");
        return parseAccessTokenJson(loginJson);
    }

    /**
     * 获取app版本信息
     *
     * @param map
     * @param context
     * @param app
     * @return
     */
    public Integer dogetAppVersion(Map<String, Object> map, Context context, Application app) {
        String versonJson = HttpService.getGetJson(map, context, app, "app/android");
        return parseAppVersionJson(versonJson);
    }

    /**
     * 上传app日志信息
     *
     * @param map
     * @param context
     * @return
     */
    public Integer doSaveAppLog(Map<String, Object> map, Context context) {
        // Uses the POST overload without an Application, so no version fields are added to the
        // request.
        String saveStr = HttpService.getPostJson(map, context, "app/log");
        return parseBackDefalutJson(saveStr);
    }

    /***
     * 解析登录数据
     *
     * @param json
     * @param context
     * @param map
     * @return
     */
    public int parseLoginJson(String json, Context context, Map<String, Object> map) {
        // Contract shared by the int parsers below: -2 means no usable reply or an exception while
        // parsing; any other value is passed through from AccountDHO.
        int result;
        if (json == null || "".equals(json.trim()))
            return -2;
        try {
            result = AccountDHO.parseLogin(json.trim());
            // Persisting needs a context, so with a null context the code is still parsed and
            // returned but nothing is saved and the flags stay untouched; the token check reads
            // the shared Login singleton after parsing.
            if (result == 0 && context != null) {
                Login login = Login.getInstance();
                if (login.getAccess_token() != null) {
                    // Both flags are static and stay set for other screens to notice; they are set
                    // only when a token is present.
                    MyFragment.loginback = true;
                    SystemConfig.tokenchange_card = true;
                    // 保存登录数据信息
                    NativeDataService.getInstance().saveLoginInfo(context, login, map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    /**
     * 解析第三方登录数据
     *
     * @param json
     * @param context
     * @param map
     * @return
     */
    public int parseThirdLogin(String json, Context context, Map<String, Object> map) {
        int result;
        if (json == null || "".equals(json.trim()))
            return -2;
        try {
            result = AccountDHO.parseThirdLogin(json.trim());
            // Unlike parseLoginJson, loginback is set on any 0 result even if no token came back,
            // and tokenchange_card is left alone.
            if (result == 0 && context != null) {
                MyFragment.loginback = true;
                Login login = Login.getInstance();
                if (login.getAccess_token() != null) {
                    // 保存登录数据信息
                    NativeDataService.getInstance().saveLoginInfo(context, login, map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    public int parseUserCheckJson(String josn) {
        int result;
        if (josn == null || "".equals(josn.trim()))
            return -2;
        try {
            result = AccountDHO.parseUserCheckJson(josn.trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    public int parseSysParamJson(String josn, Context context) {
        int result;
        if (josn == null || "".equals(josn.trim()))
            return -2;
        try {
            result = AccountDHO.parseSysParamJson(josn.trim());
            // The untrimmed input is what gets saved, while the trimmed copy is what was parsed.
            if (result == 0 && context != null) { // 解析成功时保存系统参数
                NativeDataService.getInstance().saveSysParams(context, josn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    public int parseImgUrlJson(String josn) {
        int result;
        if (josn == null || "".equals(josn.trim()))
            return -2;
        try {
            result = AccountDHO.parseImgUrlJson(josn.trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    public Map<String, Object> parseAccessTokenJson(String josn) {
        Map<String, Object> result;
        if (josn == null || "".equals(josn.trim()))
            return null;
        try {
            result = AccountDHO.parseAccessTokenJson(josn.trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * -9 marks a blank reply or an exception while parsing; other values come from
     * AccountDHO.parseAppVersion.
     */
    public Integer parseAppVersionJson(String josn) {
        if (josn == null || "".equals(josn.trim()))
            return -9;
        try {
            return AccountDHO.parseAppVersion(josn.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -9;
    }

    public Integer parseArticleTypeJson(String josn) {
        if (josn == null || "".equals(josn.trim()))
            return -9;
        try {
            return AccountDHO.parseArticleType(josn.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -9;
    }

    /**
     * Shared by logout, password change and reset, captcha, registration and log upload, whose
     * replies are read only for a status code.
     */
    public int parseBackDefalutJson(String josn) {
        int result;
        if (josn == null || "".equals(josn.trim()))
            return -2;
        try {
            result = AccountDHO.parseDefaultJson(josn.trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }
}
