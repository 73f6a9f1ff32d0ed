/*
 * Covers the paths that end in a token without typing a password: the splash logging in again from
 * saved data, Weibo and WeChat sign-in, and binding a phone when a third-party id has no account
 * yet. The helpers play the outside apps' replies. Weibo's reply comes through the login screen's
 * activity result, and WeChat's through the SDK's message channel, which starts WXEntryActivity.
 * Backend state comes from st(): user records hold bound ids in thirds, wechatCodes maps a code to
 * an openid, and tokens maps a token to its user.
 */
package com.drarolia.burn.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.IndexActivity;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.activity.my.MyinfoModifyActivity;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.server.BackendServer;
import com.drarolia.burn.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Silent re-login at start, Weibo and WeChat sign-in (WeChat's reply included), and binding a phone to a Weibo account. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest extends AccountBase {

    /** Plays the Weibo client's answer, handed back through the login screen's onActivityResult. */
    private static void weiboAnswers(LoginActivity login, String uid) {
        // The click starts the screen's Weibo flow before the result is handed back with request
        // code 32973.
        click(login, R.id.login_sina);
        shadowOf(login).callOnActivityResult(32973, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "wb-token").putExtra("uid", uid).putExtra("expires_in", "3600"));
    }

    /** Plays the WeChat app's auth reply with the code, sent through the SDK's channel to WXEntryActivity. */
    private static WXEntryActivity wechatAnswers(String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle b = new Bundle();
        // The reply travels as a bundle holding the response fields plus a token key.
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Aimed at this app's own package, so the channel starts its WXEntryActivity.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.bundle = b;
        // send must report success, or no activity would be started.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        return follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Runs the splash as the launcher does and returns the user id of the token it ends up holding. */
    private String startAppAndGetUser() throws Exception {
        IndexActivity splash = start(IndexActivity.class);
        // Lets the splash delay pass before waiting for the asynchronous login.
        Ui.settle(2500);
        Ui.waitFor(() -> Login.getInstance().getAccess_token() != null);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        // The user is found through the backend's token table, so a token issued to the wrong
        // account fails the check.
        return st().tokens.get(Login.getInstance().getAccess_token()).userId;
    }

    @Test
    public void startLogsInAgainWithSavedAccount() throws Exception {
        BackendServer.User u = user(PHONE, "secret1");
        // With a saved phone account, the splash logs in again by itself.
        prefs().edit().putString("username", PHONE + "@burn").putString("password", "secret1").commit();
        assertEquals(u.userId, startAppAndGetUser());
    }

    @Test
    public void weiboLoginKeepsOpenidForTheNextStart() throws Exception {
        BackendServer.User u = user(PHONE, "secret1");
        u.thirds.put("weibo", "wb-1");
        LoginActivity login = start(LoginActivity.class);
        weiboAnswers(login, "wb-1");
        waitToast("登录成功");
        assertTrue(login.isFinishing());
        // The Weibo openid is saved so a later start can log in again with it.
        assertEquals("wb-1", prefs().getString("openid", ""));

        // Dropping the in-memory token makes the start below log in from the saved openid alone.
        Login.getInstance().setAccess_token(null);
        assertEquals(u.userId, startAppAndGetUser());
    }

    @Test
    public void wechatReplyLogsInBoundOpenidAndBindsAnUnboundOne() throws Exception {
        BackendServer.User u = user(PHONE, "secret1");
        u.thirds.put("weixin", "wx-1");
        // The backend turns code-1 into wx-1, which is bound to the user.
        st().wechatCodes.put("code-1", "wx-1");
        WXEntryActivity entry = wechatAnswers("code-1");
        waitToast("登录成功");
        assertTrue(entry.isFinishing());
        assertEquals(u.userId, st().tokens.get(Login.getInstance().getAccess_token()).userId);

        st().wechatCodes.put("code-2", "wx-2");
        // wx-2 belongs to no account, so the reply opens the bind screen carrying that openid.
        Intent open = awaitNext(wechatAnswers("code-2"));
        assertEquals(MyinfoModifyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bind", open.getBundleExtra("b").getString("modifytype"));
        assertEquals("wx-2", open.getBundleExtra("b").getString("openid"));

        wechatAnswers("code-1"); // used up: WeChat refuses the code
        waitToast("登录失败");
    }

    @Test
    public void buttonsRunToTheirEndWithoutClients() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_sina);
        // No Weibo client is present, so the SDK's error comes up as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auth exception : No Weibo client"));
        click(login, R.id.login_wechat);
        // The WeChat button closes the screen even with no client, and no token is gained.
        assertTrue(login.isFinishing());
        assertNull(Login.getInstance().getAccess_token());
    }

    @Test
    public void unboundWeiboBindsNewPhoneWithPassword() throws Exception {
        String phone = "13700137000";
        LoginActivity login = start(LoginActivity.class);
        // wb-2 is bound to no account, so the login screen opens the bind screen.
        weiboAnswers(login, "wb-2");
        Intent open = awaitNext(login);
        assertEquals(MyinfoModifyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bind", open.getBundleExtra("b").getString("modifytype"));
        MyinfoModifyActivity bind = follow(open);
        LinearLayout xieyi = (LinearLayout) bind.findViewById(R.id.lin_xieyi);
        // Waits for the agreement links, which the bind screen loads asynchronously.
        Ui.waitFor(() -> xieyi.getChildCount() == 2);

        type(bind, R.id.edt_myinfo_mobile, phone);
        click(bind, R.id.btn_vercode);
        waitToast("验证码已发送");
        // The code is issued for the bind purpose.
        type(bind, R.id.edt_myinfo_vercode, backend.server().captchaFor(phone, "bind"));
        ((CheckBox) bind.findViewById(R.id.check_register)).setChecked(true);
        click(bind, R.id.btn_myinfo_update);
        // 40005: the new phone needs a password
        View pwd = bind.findViewById(R.id.lin_bind_pwd);
        Ui.waitFor(() -> pwd.getVisibility() == View.VISIBLE);
        // The password is typed twice into the panel that appeared.
        type(bind, R.id.edt_myinfo_bindpwd, "pw9999");
        type(bind, R.id.edt_myinfo_bindpwd_re, "pw9999");
        click(bind, R.id.btn_myinfo_update);
        waitToast("绑定成功");
        // Binding closes the bind screen and the login screen behind it.
        assertTrue(bind.isFinishing() && login.isFinishing());
        BackendServer.User u = byPhone(phone);
        // The new account is bound to wb-2, holds the typed password and owns the current token.
        // The openid is also saved for the next start.
        assertEquals("wb-2", u.thirds.get("weibo"));
        assertEquals("pw9999", u.password);
        assertEquals(u.userId, st().tokens.get(Login.getInstance().getAccess_token()).userId);
        assertEquals("wb-2", prefs().getString("openid", ""));
    }
}
