/*
 * Robolectric tests of the profile tab in MainActivity and the profile, modify and settings
 * screens it opens. Each test starts signed out or signs in through AccountBase, sets up the
 * server's user, files and tokens, and then drives the screens with clicks and typed text. Where
 * network work is involved it waits on the main looper. The checks cover the screen, the server's
 * state and the saved preferences. Results between two screens are handed over by hand with
 * receiveResult.
 */
package com.drarolia.burn.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.activity.my.MyinfoActivity;
import com.drarolia.burn.activity.my.MyinfoModifyActivity;
import com.drarolia.burn.activity.my.SettingActivity;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.fragment.MyFragment;
import com.drarolia.burn.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab and the screens it opens: profile details, settings (password, log out). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountBase {

    /**
     * Starts MainActivity and switches to the profile tab.
     */
    private MainActivity myTab() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.tv_main_tab_my);
        return main;
    }

    /**
     * Clicks the row and returns the started activity's class name relative to the package, e.g.
     * ".activity.LoginActivity".
     */
    private static String opens(Activity a, int row) {
        click(a, row);
        return next(a).getComponent().getShortClassName();
    }

    @Test
    public void loggedOutTabAsksForLoginAndSavesFingerprintSwitch() throws Exception {
        MainActivity main = myTab();
        assertEquals("登录/注册", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.tv_my_coin)).getText().toString());
        // Signed out, the head image and these three rows all lead to the login screen.
        for (int row : new int[]{R.id.img_my_head, R.id.tr_my_archives, R.id.tr_my_wallet, R.id.tr_my_link}) {
            assertEquals(".activity.LoginActivity", opens(main, row));
        }
        // These rows open their screens whether or not the user is signed in.
        assertEquals(".activity.my.SettingActivity", opens(main, R.id.tr_my_settings));
        assertEquals(".activity.my.AboutUsActivity", opens(main, R.id.tr_my_about));
        assertEquals(".activity.my.MyClockListActivity", opens(main, R.id.tr_my_clock));

        ToggleButton finger = (ToggleButton) main.findViewById(R.id.switch_finger);
        finger.setChecked(!finger.isChecked());
        // The default is the opposite of the switch state, so the check passes only if the switch
        // wrote the value.
        boolean saved = RuntimeEnvironment.getApplication().getSharedPreferences("native_info_wallet", Context.MODE_PRIVATE)
                .getBoolean("openFinger", !finger.isChecked());
        assertEquals(finger.isChecked(), saved);
    }

    @Test
    public void loggedInTabShowsUserAndOpensRows() throws Exception {
        // The user's fields are set before the tab opens, so the profile the tab loads carries
        // them.
        BackendServer.User u = signIn();
        u.nickName = "夜跑";
        u.totalCoin = new java.math.BigDecimal("12.5");
        u.weight = "72";
        // Serves the drawable's bytes from the server under avatar/a.png, and the avatar URL below
        // points at that key.
        st().files.put("avatar/a.png", Files.readAllBytes(new File("src/main/res/drawable-xxhdpi/image_user.png").toPath()));
        u.avatar = BackendServer.API + "avatar/a.png";
        MainActivity main = myTab();
        TextView name = (TextView) main.findViewById(R.id.tv_nickname);
        // The profile loads asynchronously, so the test waits for the nickname to appear.
        Ui.waitFor(() -> "夜跑".equals(name.getText().toString()));
        assertEquals("12.5", ((TextView) main.findViewById(R.id.tv_my_coin)).getText().toString());
        // The profile weight "72" is copied into SystemConfig as 72.0.
        assertEquals(72.0, com.drarolia.burn.config.SystemConfig.member_weight, 0);
        ImageView head = (ImageView) main.findViewById(R.id.img_my_head);
        // Waits until the image view holds a drawable whose class name contains "glide".
        Ui.waitFor(() -> head.getDrawable() != null && head.getDrawable().getClass().getName().contains("glide"));

        assertEquals(".activity.my.MyinfoActivity", opens(main, R.id.img_my_head));
        assertEquals(".activity.my.MyFilesActivity", opens(main, R.id.tr_my_archives));
        assertEquals(".activity.wallet.WalletActivity", opens(main, R.id.tr_my_wallet));
        click(main, R.id.tr_my_link);
        // The link row is checked by the target extra it passes on.
        assertEquals("MyLinkFragment", next(main).getStringExtra("target"));
    }

    @Test
    public void tabSkipsEmptyWeightAndDropsProfileAfterLeaving() throws Exception {
        BackendServer.User u = signIn();
        // With an empty weight, the member weight keeps the value 60 set by resetStatics.
        u.weight = "";
        u.avatar = BackendServer.API + "avatar/a.png";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView name = (TextView) c.get().findViewById(R.id.tv_nickname);
        // With no nickname set, the tab shows the account's phone number.
        Ui.waitFor(() -> PHONE.equals(name.getText().toString()));
        assertEquals(60.0, com.drarolia.burn.config.SystemConfig.member_weight, 0);
        u.nickName = "晨跑";
        // The flag set here makes the fragment's onResume load the profile again, this time with
        // the new nickname.
        MyFragment.loginback = true;
        c.get().getSupportFragmentManager().findFragmentByTag("MyFragment").onResume();
        // The activity is torn down straight away, so the reload finishes after it is gone.
        c.pause().stop().destroy();
        // The new nickname still reaches UserInfo after the activity is destroyed.
        Ui.waitFor(() -> "晨跑".equals(UserInfo.getInstance().getNickName()));
        // Runs the looper a little longer so any callbacks left over still execute within the
        // test.
        Ui.settle(200);
    }

    @Test
    public void tabShowsUserServiceMessage() throws Exception {
        signIn();
        // The server now judges the signed-in token expired, so loading the tab must end in this
        // toast.
        expireTokens();
        myTab();
        waitToast("登录已失效，请重新登录");
    }

    @Test
    public void changesNicknameAndAvatar() throws Exception {
        BackendServer.User u = signIn();
        MyinfoActivity info = start(MyinfoActivity.class);
        click(info, R.id.tr_myinfo_nickname);
        Intent open = next(info);
        // "nickanme" is the modify type value as sent in the "b" bundle.
        assertEquals("nickanme", open.getBundleExtra("b").getString("modifytype"));
        MyinfoModifyActivity modify = follow(open);
        type(modify, R.id.edt_myinfo_nickname, "新昵称");
        click(modify, R.id.btn_myinfo_update);
        // The modify screen finishes once the server has accepted the new nickname.
        Ui.waitFor(modify::isFinishing);
        assertEquals("新昵称", u.nickName);
        // Robolectric does not pass results between separately built activities, so the modify
        // screen's result goes to the profile screen by hand.
        shadowOf(info).receiveResult(open, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertEquals("新昵称", ((TextView) info.findViewById(R.id.tv_myinfo_nickname)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(info, R.id.tr_myinfo_head);
        // Item 0 of the head dialog picks from the gallery, as the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File("src/main/res/drawable-xxhdpi/image_user.png");
        // Answers the pick with a file Uri to the drawable on disk.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png.getAbsoluteFile())));
        waitToast("头像已更新");
        // The uploaded avatar is stored under avatar/ followed by the user id.
        assertTrue(u.avatar.startsWith(BackendServer.API + "avatar/" + u.userId));
        // The server's file key is the URL with the API prefix removed, and the stored bytes must
        // match the file sent.
        assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), st().files.get(u.avatar.substring(BackendServer.API.length()))));
        assertEquals(u.avatar, UserInfo.getInstance().getAvatar());

        // By camera: the camera writes the photo through the FileProvider Uri the app hands it.
        String picked = u.avatar;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(info, R.id.tr_myinfo_head);
        // Item 1 chooses the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the photo through the Uri in EXTRA_OUTPUT, as a camera app would.
        try (OutputStream out = info.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(png.toPath()));
        }
        // No data comes back: the photo is read from the output Uri alone.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
        // A new upload shows up as a URL different from the picked one.
        Ui.waitFor(() -> !picked.equals(u.avatar));
        assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), st().files.get(u.avatar.substring(BackendServer.API.length()))));
    }

    @Test
    public void changesPasswordAndRefusesWrongOldOne() throws Exception {
        BackendServer.User u = signIn();
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.tr_setting_pwd);
        MyinfoModifyActivity modify = follow(next(setting));
        // Wrong old password: refused, and the server's password stays the same.
        type(modify, R.id.edt_myinfo_oldpwd, "guess");
        type(modify, R.id.edt_myinfo_pwd, "fresh77");
        type(modify, R.id.edt_myinfo_repwd, "fresh77");
        click(modify, R.id.btn_myinfo_update);
        waitToast("原密码错误");
        assertEquals("secret1", u.password);

        // Changed elsewhere meanwhile: the server refuses the old password the phone still keeps.
        u.password = "elsewhere";
        // The new and repeated fields keep "fresh77", so only the old password is typed again.
        type(modify, R.id.edt_myinfo_oldpwd, "secret1");
        click(modify, R.id.btn_myinfo_update);
        waitToast("修改密码失败");
        assertEquals("elsewhere", u.password);

        // Back in line with the old password, so the same form now succeeds.
        u.password = "secret1";
        click(modify, R.id.btn_myinfo_update);
        waitToast("修改密码成功");
        assertEquals("fresh77", u.password);
        // A successful change also updates the password saved in preferences.
        assertEquals("fresh77", prefs().getString("password", ""));
    }

    @Test
    public void savesAfterTheModifyScreenIsLeft() throws Exception {
        BackendServer.User u = signIn();
        for (String type : new String[]{"nickanme", "pwd"}) {
            // Here the modify type is passed as a plain "modifytype" extra rather than inside the
            // "b" bundle.
            ActivityController<MyinfoModifyActivity> c = Robolectric.buildActivity(MyinfoModifyActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MyinfoModifyActivity.class).putExtra("modifytype", type)).setup();
            // All three fields are filled for both types, so whichever fields a type reads hold
            // "fresh77".
            for (int id : new int[]{R.id.edt_myinfo_nickname, R.id.edt_myinfo_pwd, R.id.edt_myinfo_repwd}) {
                type(c.get(), id, "fresh77");
            }
            type(c.get(), R.id.edt_myinfo_oldpwd, "secret1");
            click(c.get(), R.id.btn_myinfo_update);
            // Destroyed right after the click, so each save completes after its screen is gone.
            c.pause().stop().destroy();
        }
        // Saving the new password in preferences is the last sign that both updates went through.
        Ui.waitFor(() -> "fresh77".equals(prefs().getString("password", "")));
        // Both the nickname pass and the password pass reached the server.
        assertEquals("fresh77 fresh77", u.nickName + " " + u.password);
        assertEquals("fresh77", UserInfo.getInstance().getNickName());
    }

    @Test
    public void logsOut() throws Exception {
        signIn();
        String token = Login.getInstance().getAccess_token();
        MainActivity main = myTab();
        TextView name = (TextView) main.findViewById(R.id.tv_nickname);
        // Waits until the tab shows the user, so the profile has loaded before logging out.
        Ui.waitFor(() -> !"登录/注册".equals(name.getText().toString()));
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.btn_setting_logout);
        Ui.waitFor(setting::isFinishing);
        // Logging out removes the token on the server, clears it on the client, blanks the saved
        // password and the user id, and sets loginback.
        assertFalse(st().tokens.containsKey(token));
        assertNull(Login.getInstance().getAccess_token());
        assertEquals("", prefs().getString("password", null));
        assertEquals("", UserInfo.getInstance().getUserId());
        assertTrue(MyFragment.loginback);
        // With loginback set, resuming the fragment puts the tab back in its signed-out label.
        main.getSupportFragmentManager().findFragmentByTag("MyFragment").onResume();
        assertEquals("登录/注册", name.getText().toString());
    }
}
