// Stand-in for the app's backend: accounts (captcha, register, login, third-party login and bind,
// passwords, profile, avatar, links), system parameters, agreement articles and the app release.
package com.drarolia.burn.server;

import com.drarolia.burn.server.BackendServer.Call;
import com.drarolia.burn.server.BackendServer.Fail;
import com.drarolia.burn.server.BackendServer.Raw;
import com.drarolia.burn.server.BackendServer.State;
import com.drarolia.burn.server.BackendServer.Token;
import com.drarolia.burn.server.BackendServer.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.drarolia.burn.server.BackendServer.FAIL;
import static com.drarolia.burn.server.BackendServer.NEED_PASSWORD;
import static com.drarolia.burn.server.BackendServer.NOT_BOUND;
import static com.drarolia.burn.server.BackendServer.REGISTERED;
import static com.drarolia.burn.server.BackendServer.map;

/**
 * Adds the account routes to the given server; each handler reads and changes the State fetched
 * once at start, and two agreement articles are stored first. Captcha codes are kept under phone +
 * "/" + sendType: "captcha" sets one, and registering, resetting a password or binding checks it
 * and then removes it. A Weibo, WeChat or QQ login whose id no user holds saves that id in
 * pendingThirds and fails with NOT_BOUND. Binding uses that entry, asks for a password with
 * NEED_PASSWORD while keeping the captcha, then logs the user in. page and articlePage build the
 * HTML, PNG and APK replies.
 */
final class AccountApi {
    private AccountApi() {
    }

    static void register(final BackendServer s) {
        final State st = s.state();
        st.articles.put("1", new String[]{"用户协议", "<p>欢迎使用Burn。注册即表示您同意按本协议使用运动记录、积分与钱包服务。</p>"
                + "<p>您应妥善保管账号、密码及钱包助记词，因泄露造成的损失由您自行承担。</p>"});
        st.articles.put("2", new String[]{"隐私政策", "<p>我们仅为记录运动轨迹、提供天气提醒而收集您的位置信息。</p>"
                + "<p>未经您的同意，我们不会向第三方提供您的个人信息。</p>"});

        s.route("GET", "sys/params/web", c -> sysParams(st));
        s.route("GET", "api/wallet/sysparams", c -> sysParams(st));

        s.route("GET", "articles/register", c -> {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, String[]> e : st.articles.entrySet()) {
                list.add(map("id", e.getKey(), "title", e.getValue()[0]));
            }
            return list;
        });

        s.route("GET", "app/android", c -> map("versionName", st.release.versionName, "versionCode", st.release.versionCode,
                "description", st.release.description, "forceUpgrade", st.release.forceUpgrade,
                "downloadUrl", BackendServer.API + "download/burn-" + st.release.versionName + ".apk"));

        s.route("GET", "user/check", c -> {
            if (st.userByPhone(phone(c)) != null) {
                throw new Fail(REGISTERED, "该手机号已注册");
            }
            return null;
        });

        s.route("POST", "captcha", c -> {
            String phone = phone(c);
            String kind = c.need("sendType");
            // The token is DES(phone + "_" + ip + "_android_" + millis); it must name this phone.
            if (!BackendServer.undes(c.need("token"), "token").startsWith(phone + "_")) {
                throw new Fail(FAIL, "非法请求");
            }
            if (!kind.equals("register") && !kind.equals("forget") && !kind.equals("bind")) {
                throw new Fail(FAIL, "未知的验证码类型");
            }
            User u = st.userByPhone(phone);
            if (kind.equals("register") && u != null) {
                throw new Fail(REGISTERED, "该手机号已注册");
            }
            if (kind.equals("forget") && u == null) {
                throw new Fail(FAIL, "手机号码不存在");
            }
            st.captchas.put(phone + "/" + kind, String.format("%06d", BackendServer.RANDOM.nextInt(1000000)));
            return null;
        });

        s.route("POST", "user", c -> {
            String phone = phone(c);
            if (st.userByPhone(phone) != null) {
                throw new Fail(REGISTERED, "该手机号已注册");
            }
            checkCaptcha(st, c, phone, "register");
            User u = newUser(st, phone, c.need("password"));
            st.captchas.remove(phone + "/register");
            return map("userId", u.userId);
        });

        s.route("POST", "user/password/reset", c -> {
            String phone = phone(c);
            User u = st.userByPhone(phone);
            if (u == null) {
                throw new Fail(FAIL, "手机号码不存在");
            }
            checkCaptcha(st, c, phone, "forget");
            u.password = c.need("password");
            st.captchas.remove(phone + "/forget");
            return null;
        });

        s.route("POST", "oauth/token", c -> {
            if ("refresh_token".equals(c.p("grant_type"))) {
                Token old = null;
                for (Token t : st.tokens.values()) {
                    if (t.refresh.equals(c.need("refresh_token"))) {
                        old = t;
                    }
                }
                if (old == null) {
                    throw new Fail(FAIL, "登录已失效，请重新登录");
                }
                st.tokens.remove(old.access);
                return s.login(st.users.get(old.userId));
            }
            if (!"password".equals(c.p("grant_type"))) {
                throw new Fail(FAIL, "不支持的登录方式");
            }
            User u = st.userByPhone(c.need("username").replace("@burn", ""));
            if (u == null || u.password == null || !u.password.equals(c.p("password"))) {
                throw new Fail(FAIL, "用户名或密码错误");
            }
            return s.login(u);
        });

        s.route("POST", "autologin", c -> {
            String openid = c.need("openid");
            for (User u : st.users.values()) {
                if (u.thirds.containsValue(openid)) {
                    return s.login(u);
                }
            }
            throw new Fail(NOT_BOUND, "该账号尚未绑定手机号");
        });
        s.route("GET", "oauth/weibo/callback", c -> thirdLogin(s, "weibo", c.need("uid")));
        s.route("GET", "oauth/weixin/callback", c -> thirdLogin(s, "weixin", c.need("openid")));
        s.route("GET", "oauth/qq/callback", c -> thirdLogin(s, "qq", c.need("openid")));

        s.route("POST", "user/account/bind", c -> {
            String phone = phone(c);
            String openid = c.need("openid");
            String source = st.pendingThirds.get(openid);
            if (source == null) {
                throw new Fail(FAIL, "第三方账号无效，请重新登录");
            }
            checkCaptcha(st, c, phone, "bind");
            User u = st.userByPhone(phone);
            if (u == null || u.password == null) {
                // The captcha stays valid: the app asks for a password and sends it again.
                if (c.p("password") == null) {
                    throw new Fail(NEED_PASSWORD, "请设置登录密码");
                }
                if (u == null) {
                    u = newUser(st, phone, null);
                }
                u.password = c.p("password");
            }
            u.thirds.put(source, openid);
            st.pendingThirds.remove(openid);
            st.captchas.remove(phone + "/bind");
            return s.login(u);
        });

        s.route("GET", "api/logout", c -> {
            st.tokens.remove(c.p("access_token"));
            return null;
        });

        s.route("POST", "api/user/password/change", c -> {
            String old = c.p("oldPwd");
            if (c.user.password == null ? old != null : !c.user.password.equals(old)) {
                throw new Fail(FAIL, "原密码错误");
            }
            c.user.password = c.need("newPwd");
            return null;
        });

        s.route("GET", "api/user/info", c -> c.user.toJson());
        s.route("POST", "api/user/info", c -> {
            if (c.p("nickName") != null) {
                c.user.nickName = c.p("nickName");
            }
            c.user.weight = measure(c, "weight", c.user.weight);
            c.user.height = measure(c, "height", c.user.height);
            c.user.bim = measure(c, "bim", c.user.bim);
            return c.user.toJson();
        });

        s.route("POST", "api/user/avatar", c -> {
            byte[] img = c.files.get("avatar");
            if (img == null || img.length == 0) {
                throw new Fail(FAIL, "请选择头像图片");
            }
            String name = "avatar/" + c.user.userId + "-" + st.now() + ".png";
            st.files.put(name, img);
            c.user.avatar = BackendServer.API + name;
            return c.user.avatar;
        });

        s.route("GET", "api/user/thridbind", c -> {
            List<Object> list = new ArrayList<Object>();
            for (String source : c.user.thirds.keySet()) {
                list.add(map("source", source));
            }
            return list;
        });

        s.route("GET", "api/unbind", c -> {
            if (c.user.thirds.remove(c.need("source")) == null) {
                throw new Fail(FAIL, "尚未绑定该账号");
            }
            return null;
        });
    }

    /** Pages on api.example: avatars, the APK download, the tulip-sport authorization page. */
    static Raw page(BackendServer s, Call c) throws Exception {
        State st = s.state();
        if (c.path.startsWith("avatar/")) {
            byte[] img = st.files.get(c.path);
            return img == null ? Raw.html(404, "Not Found", "图片不存在") : new Raw(200, "image/png", img);
        }
        if (c.path.startsWith("download/")) {
            if (!c.path.equals("download/burn-" + st.release.versionName + ".apk") || !st.release.apk.isFile()) {
                return Raw.html(404, "Not Found", "安装包不存在");
            }
            Raw apk = new Raw(200, "application/vnd.android.package-archive", BackendServer.readFile(st.release.apk));
            apk.chunked = st.release.chunked;
            return apk;
        }
        User u = c.p("userId") == null ? null : st.users.get(c.p("userId"));
        if (u == null) {
            return Raw.html(404, "授权", "<p>用户不存在</p>");
        }
        if ("1".equals(c.p("confirm"))) {
            u.thirds.put("tulipsport", "tulipsport-" + u.userId);
            return Raw.html(200, "授权", "<p>授权成功，请返回Burn。</p>");
        }
        return Raw.html(200, "授权", "<h3>郁金香运动</h3><p>授权Burn同步您的运动记录？</p>"
                + "<a href=\"/tulipsport/authorize?userId=" + u.userId + "&amp;confirm=1\">同意授权</a>");
    }

    /** articles.example/article/&lt;id&gt;/android: the agreement as plain HTML. */
    static Raw articlePage(BackendServer s, Call c) {
        String[] parts = c.path.split("/");
        String[] article = parts.length == 3 && parts[0].equals("article") ? s.state().articles.get(parts[1]) : null;
        if (article == null) {
            return Raw.html(404, "Not Found", "<p>文章不存在</p>");
        }
        return Raw.html(200, article[0], "<h2>" + article[0] + "</h2>" + article[1]);
    }

    private static List<Object> sysParams(State st) {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, String> e : st.sysParams.entrySet()) {
            list.add(map("configKey", e.getKey(), "configValue", e.getValue()));
        }
        return list;
    }

    private static Object thirdLogin(BackendServer s, String source, String id) {
        for (User u : s.state().users.values()) {
            if (id.equals(u.thirds.get(source))) {
                return s.login(u);
            }
        }
        s.state().pendingThirds.put(id, source);
        throw new Fail(NOT_BOUND, "该账号尚未绑定手机号，请先绑定");
    }

    private static String phone(Call c) {
        String phone = c.need("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(FAIL, "手机号码格式错误");
        }
        return phone;
    }

    private static void checkCaptcha(State st, Call c, String phone, String kind) {
        String code = st.captchas.get(phone + "/" + kind);
        if (code == null || !code.equals(c.p("captcha"))) {
            throw new Fail(FAIL, "验证码错误");
        }
    }

    private static User newUser(State st, String phone, String password) {
        User u = new User();
        u.userId = String.valueOf(++st.seq);
        u.phone = phone;
        u.password = password;
        st.users.put(u.userId, u);
        return u;
    }

    /** A sent body measure (weight, height, BMI) must be a number; absent keeps the old value. */
    private static String measure(Call c, String key, String old) {
        if (c.p(key) == null) {
            return old;
        }
        try {
            return new BigDecimal(c.p(key).trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new Fail(FAIL, "请输入正确的数字");
        }
    }
}
