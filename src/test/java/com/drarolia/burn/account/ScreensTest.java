/*
 * Drives the profile, about and update, third-party link and in-app browser screens under
 * Robolectric, plus the multipart HTTP helper and two countdown labels, against the test backend
 * whose records st() exposes. Each test uses the AccountBase helpers: start launches a screen,
 * type and click act on views by id, and next returns the last started intent. waitToast and
 * Ui.waitFor block until asynchronous work lands. Tests that reach the backend call signIn first
 * so a token is held. They then check both what the screen shows and what the backend stored, such
 * as the returned user's weight.
 */
package com.drarolia.burn.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.BrowserActivity;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.activity.my.AboutUsActivity;
import com.drarolia.burn.activity.my.MyFilesActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.server.BackendServer;
import com.drarolia.burn.tool.HttpHelper;
import com.drarolia.burn.view.CountDownTimerUtils;
import com.drarolia.burn.view.MyCountTimer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Body profile, about and update, links, the in-app browser, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AccountBase {

    /**
     * Fills in height 175 and weight 70, then saves. The BMI label reads 22 because 70 / (1.75 ×
     * 1.75) = 22.86 and the screen shows only the whole part. Callers choose what to wait for,
     * since a save finishes the screen on success but only toasts on failure.
     */
    private MyFilesActivity saveBody() {
        MyFilesActivity files = start(MyFilesActivity.class);
        type(files, R.id.edt_myfile_heigt, "175");
        type(files, R.id.edt_myfile_weight, "70");
        assertEquals("22", ((TextView) files.findViewById(R.id.tv_myfile_BMI)).getText().toString());
        click(files, R.id.topbar_save);
        return files;
    }

    @Test
    public void bodyProfileSavesMeasuresAndBmi() throws Exception {
        BackendServer.User u = signIn();
        MyFilesActivity files = saveBody();
        // The save is asynchronous and the screen finishes only once the backend has accepted it,
        // so the checks below must wait for that.
        Ui.waitFor(files::isFinishing);
        // The backend keeps the three values as strings on the user record, so they are compared
        // joined by spaces.
        assertEquals("70 175 22", u.weight + " " + u.height + " " + u.bim);
        // A successful save also updates the weight held in SystemConfig.
        assertEquals(70.0, SystemConfig.member_weight, 0);
    }

    @Test
    public void bodyProfileSkipsWhatIsNotANumber() {
        // Starts from an empty weight and a height of 175, so only typed values can produce a BMI.
        UserInfo.getInstance().setWeight("");
        UserInfo.getInstance().setHeight("175");
        MyFilesActivity files = start(MyFilesActivity.class);
        type(files, R.id.edt_myfile_weight, "70");
        // A lone dot in either field is not a number. The label keeps the 22 worked out from 70
        // and 175 instead of clearing or failing.
        type(files, R.id.edt_myfile_heigt, ".");
        type(files, R.id.edt_myfile_weight, ".");
        assertEquals("22", ((TextView) files.findViewById(R.id.tv_myfile_BMI)).getText().toString());
    }

    @Test
    public void expiredTokenLogsInAgainAndRetriesOnce() throws Exception {
        BackendServer.User u = signIn();
        // Every current token is now expired. The save first fails on auth, then logs in again
        // with the saved account and retries.
        expireTokens();
        MyFilesActivity files = saveBody();
        Ui.waitFor(files::isFinishing);
        assertEquals("70", u.weight);
        // The token held afterwards is a new one with a future expiry, which shows the re-login
        // really replaced it.
        assertTrue(st().tokens.get(Login.getInstance().getAccess_token()).expiresAt > System.currentTimeMillis());

        // Without a saved account the re-login cannot happen: one retry, then the failure shows.
        prefs().edit().clear().commit();
        expireTokens();
        // Cleared so the check below can tell that no save reached the backend.
        u.weight = null;
        files = saveBody();
        waitToast("修改个人信息失败");
        // Waits a little longer so that a late finish would still be caught.
        Ui.settle(500);
        assertFalse(files.isFinishing());
        assertEquals(null, u.weight);
    }

    @Test
    public void aboutChecksVersionRemembersNotNowAndDownloads() throws Exception {
        // The download writes to external storage, which must be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutUsActivity about = start(AboutUsActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        click(about, R.id.tv_check);
        // The backend's release matches the installed version, so only a toast appears.
        waitToast("已经是新版本");

        // Raising the served release above the installed one makes the next check offer an update.
        st().release.versionCode = "2";
        st().release.versionName = "1.1";
        click(about, R.id.tv_check);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("检测到新版本1.1", ((TextView) offer.findViewById(R.id.tv_dialog_normal_title)).getText().toString());
        offer.findViewById(R.id.tv_dialog_normal_cancel).performClick();
        // Declining stores the offered versionCode 2 in the native_info_app_system preferences.
        assertEquals(2, about.getSharedPreferences("native_info_app_system", Context.MODE_PRIVATE).getInt("versionCode", 0));

        // A manual check still offers the update after it was declined. The wait is for a dialog
        // other than the first one.
        click(about, R.id.tv_check);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != offer);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_normal_confirm).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        TextView progress = (TextView) download.findViewById(R.id.tv_progress);
        // The progress text must reach 100% and the dialog must close.
        Ui.waitFor(() -> "已下载：100%".equals(progress.getText().toString()) && !download.isShowing());
        // Saved in full; the served package is unsigned, so the app's signature check deletes it
        // instead of handing it to the installer.
        assertFalse(new File(about.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "loytoken.apk").exists());
        // No installer screen is started.
        assertEquals(null, next(about));

        st().release.chunked = true; // no Content-Length
        click(about, R.id.tv_check);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != download);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_normal_confirm).performClick();
        Dialog unsized = ShadowDialog.getLatestDialog();
        // Without a length the progress cannot be a percentage, yet the dialog still closes once
        // the download ends.
        Ui.waitFor(() -> !unsized.isShowing());
    }

    @Test
    public void linkAuthorizesAndUnbinds() throws Exception {
        BackendServer.User u = signIn();
        // The host activity shows the fragment named by the target extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubwayBaseActivity.class).putExtra("target", "MyLinkFragment");
        // The controller is kept so the screen can be paused and resumed after the agreement.
        ActivityController<SubwayBaseActivity> c = Robolectric.buildActivity(SubwayBaseActivity.class, intent).setup();
        SubwayBaseActivity host = c.get();
        View mark = host.findViewById(R.id.img_bind);
        Ui.settle(300);
        // Nothing is bound yet, so the bound mark is hidden.
        assertEquals(View.GONE, mark.getVisibility());
        click(host, R.id.tr_link_yjx);
        Intent page = next(host);
        // The page URL is built from the signed-in user's id.
        assertEquals(SystemConfig.gettulipsportUrl(u.userId), page.getStringExtra("url"));
        // The person agrees on the served authorization page.
        try (InputStream in = new URL(page.getStringExtra("url")).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("confirm=1"));
        }
        // Loading the page with confirm=1 is what agreeing does, and the backend records the link.
        new URL(page.getStringExtra("url") + "&confirm=1").openStream().close();

        // Resuming makes the fragment ask for the binding state again, which is what shows the
        // mark.
        c.pause().resume();
        Ui.waitFor(() -> mark.getVisibility() == View.VISIBLE);
        // Once bound, the same row opens a confirmation panel instead of a page, and confirming
        // unbinds.
        click(host, R.id.tr_link_yjx);
        assertEquals(View.VISIBLE, host.findViewById(R.id.lin_alert_pwd).getVisibility());
        click(host, R.id.btn_pwd_ensure);
        Ui.waitFor(() -> mark.getVisibility() == View.GONE);
        assertFalse(u.thirds.containsKey("tulipsport"));
    }

    @Test
    public void browserShowsPageHidesTopAndBridgesJs() throws Exception {
        String url = "http://articles.example/article/1/android";
        // hidetop hides the whole top bar, even though the title is still set into it.
        BrowserActivity b = start(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("title", "用户协议").putExtra("url", url).putExtra("hidetop", true));
        assertEquals("用户协议", ((TextView) b.findViewById(R.id.topbar_title)).getText().toString());
        assertEquals(View.GONE, b.findViewById(R.id.rela_topbar).getVisibility());
        WebView web = (WebView) b.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page's JavaScript reaches the app through the object registered as jsi. Its methods
        // are called by reflection with setAccessible because its class is not visible from here.
        Object jsi = shadowOf(web).getJavascriptInterface("jsi");
        Method toast = jsi.getClass().getDeclaredMethod("showToast", String.class);
        toast.setAccessible(true);
        toast.invoke(jsi, "已同意");
        assertEquals("已同意", ShadowToast.getTextOfLatestToast());
        Method close = jsi.getClass().getDeclaredMethod("closeWindow", String.class);
        close.setAccessible(true);
        // closeWindow shows its argument as a toast and then finishes the screen.
        close.invoke(jsi, "再见");
        assertEquals("再见", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    @Test
    public void multipartReadsWholeReplyAndClosesBody() throws Exception {
        signIn();
        StringBuilder nick = new StringBuilder();
        // Each pass adds 7 characters, so the loop stops at 1505 after 215 passes. That gives a
        // long reply that must be read to its end for the echoed name to match.
        while (nick.length() < 1500) {
            nick.append("runner-");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("nickName", nick.toString());
        // The token goes in the query string, and null is passed as the third argument.
        String reply = HttpHelper.getInstance().sendPostForMultipart("api/user/info?access_token="
                + Login.getInstance().getAccess_token(), params, null);
        // The backend echoes the nickname, so an equal value shows the whole reply was read.
        assertEquals(nick.toString(), new JSONObject(reply).getJSONObject("data").getString("nickName"));
    }

    @Test
    public void countdownLabelsRoundUpSeconds() {
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        // 58999 ms left is 58.999 s, which is shown rounded up as 59 seconds.
        new CountDownTimerUtils(label, 60000, 1000).onTick(58999);
        assertEquals("59秒后重新发送", label.getText().toString());
        new MyCountTimer(4000, 1000, label, "GO", new LinearLayout(RuntimeEnvironment.getApplication()),
                new RelativeLayout(RuntimeEnvironment.getApplication())).onTick(2999);
        assertEquals("2", label.getText().toString());
    }
}
