/*
 * Drives registration, phone login and password reset through their screens against the test
 * backend. Verification codes are read back from the backend with captchaFor(phone, purpose),
 * where the purpose is register or forget. This lets a test type the right code or a deliberately
 * wrong one. Results are checked on three sides: the backend user found by byPhone, the in-memory
 * Login token, and the saved preferences, where a phone account is stored as the phone plus
 * "@burn".
 */
package com.drarolia.burn.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.BrowserActivity;
import com.drarolia.burn.activity.ForgetActivity;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.activity.RegisterActivity;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Register, phone login and forgotten password, from the login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountBase {

    /**
     * Opens registration the way a person does, from the login screen's link. follow launches the
     * started intent and returns the new screen.
     */
    private RegisterActivity openRegister() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_login_register);
        return follow(next(login));
    }

    /**
     * The phone field id is shared by the register and forget screens, so one helper serves both.
     */
    private void sendCode(android.app.Activity a, String phone) {
        type(a, R.id.tv_login_mobile, phone);
        click(a, R.id.btn_vercode);
    }

    @Test
    public void registerSendsCodeRegistersAndLogsIn() throws Exception {
        RegisterActivity reg = openRegister();
        LinearLayout xieyi = (LinearLayout) reg.findViewById(R.id.lin_xieyi);
        // The agreement links are filled in asynchronously, so the test waits until both are
        // present.
        Ui.waitFor(() -> xieyi.getChildCount() == 2);
        assertTrue(((TextView) xieyi.getChildAt(0)).getText().toString().contains("用户协议"));
        // The first link opens the browser on the agreement article with the top bar hidden.
        xieyi.getChildAt(0).performClick();
        Intent page = next(reg);
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://articles.example/article/1/android", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("hidetop", false));

        sendCode(reg, PHONE);
        waitToast("验证码已发送");
        type(reg, R.id.tv_login_verficode, backend.server().captchaFor(PHONE, "register"));
        type(reg, R.id.tv_login_pwd, "pass123");
        ((CheckBox) reg.findViewById(R.id.check_register)).setChecked(true);
        click(reg, R.id.btn_rigister);
        Ui.waitFor(reg::isFinishing);
        assertEquals("pass123", byPhone(PHONE).password);
        assertNotNull(Login.getInstance().getAccess_token());
        // After registering the app logs in, so a token is held and the account is saved for later
        // starts.
        assertEquals(PHONE + "@burn", prefs().getString("username", ""));
    }

    @Test
    public void registerRefusesWrongCodeAndTakenPhone() throws Exception {
        // The phone is already registered, so asking for a code is refused and no code is created.
        user("13900139000", "x");
        RegisterActivity reg = openRegister();
        sendCode(reg, "13900139000");
        waitToast("该手机号已注册");
        assertNull(backend.server().captchaFor("13900139000", "register"));

        sendCode(reg, PHONE);
        waitToast("验证码已发送");
        // Appending a digit makes the code wrong, and no account may be created.
        type(reg, R.id.tv_login_verficode, backend.server().captchaFor(PHONE, "register") + "9");
        type(reg, R.id.tv_login_pwd, "pass123");
        ((CheckBox) reg.findViewById(R.id.check_register)).setChecked(true);
        click(reg, R.id.btn_rigister);
        waitToast("验证码错误");
        assertNull(byPhone(PHONE));
    }

    @Test
    public void phoneLoginSavesTokenAndProfileTabShowsUser() throws Exception {
        // The nickname is set on the backend so the profile tab can be checked against it.
        user(PHONE, "secret1").nickName = "晨跑者";
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edt_login_mobile, PHONE);
        type(login, R.id.edt_login_pwd, "secret1");
        click(login, R.id.btn_login);
        Ui.waitFor(login::isFinishing);
        String token = prefs().getString("access_token", null);
        // The token is held both in memory and in preferences, and the backend knows it.
        assertEquals(Login.getInstance().getAccess_token(), token);
        assertTrue(st().tokens.containsKey(token));

        MainActivity main = start(MainActivity.class);
        // Opening the profile tab loads the user and shows the nickname. The wait covers that
        // request.
        click(main, R.id.tv_main_tab_my);
        TextView name = (TextView) main.findViewById(R.id.tv_nickname);
        Ui.waitFor(() -> "晨跑者".equals(name.getText().toString()));
    }

    @Test
    public void loginShowsServerAndOwnMessages() throws Exception {
        user(PHONE, "secret1");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.btn_login);
        // An empty phone is caught on the screen with a field error, before any request.
        assertNotNull(((EditText) login.findViewById(R.id.edt_login_mobile)).getError());
        type(login, R.id.edt_login_mobile, "12345");
        type(login, R.id.edt_login_pwd, "secret1");
        click(login, R.id.btn_login);
        // Five digits fail the app's own format check. The wrong password below gets the server's
        // message instead.
        waitToast("手机号码格式错误");
        type(login, R.id.edt_login_mobile, PHONE);
        type(login, R.id.edt_login_pwd, "wrong");
        click(login, R.id.btn_login);
        waitToast("用户名或密码错误");
        assertNull(Login.getInstance().getAccess_token());
        // After a failed login no token is stored and the screen stays open.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void forgetResetsPasswordAndNewOneLogsIn() throws Exception {
        user(PHONE, "old111");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_login_findpwd);
        ForgetActivity forget = follow(next(login));
        sendCode(forget, PHONE);
        waitToast("验证码已发送");
        // The code button turns gray; the shared drawable behind the later white background stays white.
        TextView btn = (TextView) forget.findViewById(R.id.btn_vercode);
        assertEquals(Color.GRAY, ((GradientDrawable) btn.getBackground()).getColor().getDefaultColor());
        GradientDrawable fresh = (GradientDrawable) forget.getResources().getDrawable(R.drawable.bg_shap_white_80, null);
        assertEquals(Color.WHITE, fresh.getColor().getDefaultColor());

        // The reset uses a code issued for the forget purpose, not the register one.
        type(forget, R.id.tv_login_verficode, backend.server().captchaFor(PHONE, "forget"));
        type(forget, R.id.tv_login_pwd, "new222");
        click(forget, R.id.btn_forgetpwd);
        Ui.waitFor(forget::isFinishing);
        assertEquals("new222", byPhone(PHONE).password);
        // The account is saved so the next start can log in with it.
        assertEquals(PHONE + "@burn", prefs().getString("username", ""));

        // Resetting opens the login screen again with the phone already filled in.
        LoginActivity again = follow(next(forget));
        assertEquals(PHONE, ((TextView) again.findViewById(R.id.edt_login_mobile)).getText().toString());
        type(again, R.id.edt_login_pwd, "new222");
        click(again, R.id.btn_login);
        Ui.waitFor(again::isFinishing);
        assertNotNull(Login.getInstance().getAccess_token());
    }

    @Test
    public void forgetRefusesUnknownPhone() throws Exception {
        ForgetActivity forget = start(ForgetActivity.class);
        sendCode(forget, PHONE);
        // An unknown phone is refused and no code is issued.
        waitToast("手机号码不存在");
        assertNull(backend.server().captchaFor(PHONE, "forget"));
    }
}
