// Stand-in for WeChat's sign-in token service (https://api.weixin.qq.com/, a sign-in service, so
// not rebuilt): sns/oauth2/access_token exchanges an auth code for a token and the openid that the
// code stands for. Whoever plays WeChat's part registers each code in State.wechatCodes; a code
// serves once, and an unknown one gets WeChat's error reply.
package com.drarolia.burn.server;

import com.drarolia.burn.server.BackendServer.Call;
import com.drarolia.burn.server.BackendServer.Raw;

import java.nio.charset.StandardCharsets;

final class WechatApi {
    private WechatApi() {
    }

    /** GET sns/oauth2/access_token?code=...: the token and openid of a registered code. */
    static Raw serve(BackendServer s, Call c) {
        if (!c.path.equals("sns/oauth2/access_token")) {
            return Raw.html(404, "Not Found", "未知接口 " + c.path);
        }
        // Only code is read; WeChat also checks appid and secret, which this stub ignores.
        String openid = c.p("code") == null ? null : s.state().wechatCodes.remove(c.p("code"));
        if (openid == null) {
            return json(BackendServer.map("errcode", 40029, "errmsg", "invalid code"));
        }
        return json(BackendServer.map("access_token", BackendServer.hex(16), "expires_in", 7200,
                "refresh_token", BackendServer.hex(16), "openid", openid, "scope", "snsapi_userinfo"));
    }

    /** WeChat replies with bare JSON, not the backend's envelope. */
    private static Raw json(Object body) {
        return new Raw(200, "application/json; charset=utf-8", BackendServer.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
