/*
 * Exercises the wallet manage screen, reached from the home's manage icon, and the screens it
 * opens. The first test seeds two incoming transfers and a locally stored password note, fetches
 * messages, then checks the header, hint, unread count and where each row leads. The second checks
 * that exporting the private key or the keystore needs the wallet password, or a fingerprint once
 * a sensor with an enrolled print is present. It also checks that the fingerprint dialog falls
 * back to the password panel after three failed attempts. Started intents are read from the shadow
 * activity, and an export intent carries an action code and the exported text as "words".
 */
package com.drarolia.burn.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.activity.wallet.MerchantIndexActivity;
import com.drarolia.burn.activity.wallet.SettingUnitActivity;
import com.drarolia.burn.activity.wallet.WalletAccountLogActivity;
import com.drarolia.burn.activity.wallet.WalletActivity;
import com.drarolia.burn.activity.wallet.WalletAddressBookActivity;
import com.drarolia.burn.activity.wallet.WalletMessageListActivity;
import com.drarolia.burn.activity.wallet.WalletUpdateActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.server.WalletApi;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manage the wallet (job 4): header, hint, unread count, rows, name, password, exports. */
@RunWith(RobolectricTestRunner.class)
public class WalletManageTest extends WalletTestBase {

    private SubwayBaseActivity openManage() throws Exception {
        // Home first, then the manage icon; the screen it starts is picked up with follow.
        WalletActivity home = start(WalletActivity.class);
        click(home, R.id.img_wallet_manage);
        return follow(home, SubwayBaseActivity.class);
    }

    @Test
    public void manageShowsHintAndUnreadCountAndLeadsToItsScreens() throws Exception {
        String me = myWallet("0", "0");
        String other = otherWallet("u2", "1", "0");
        // Two incoming transfers give the unread count of 2 checked on the manage screen.
        transfer("u2", other, me, eth, "0.1");
        transfer("u2", other, me, eth, "0.2");
        Map<String, String> hint = new HashMap<String, String>();
        hint.put("address", me);
        hint.put("pwdnote", "生日");
        // A locally stored note for this address is what makes the hint row show with that text.
        NativeDataService.getInstance().saveWallet(RuntimeEnvironment.getApplication(), hint);
        SystemConfig.address = me;
        Map<String, Object> news = new HashMap<String, Object>();
        news.put("alias", me);
        news.put("sendtime", 0);
        // Messages for this address are fetched from sendtime 0 so that both transfers count; the
        // call returns 0 here.
        assertEquals(0, WalletService.getInstance().doGetNews(news, RuntimeEnvironment.getApplication(), null));

        SubwayBaseActivity manage = openManage();
        assertEquals(me, text(manage, R.id.tv_address));
        assertEquals("2", text(manage, R.id.tv_msgcount));
        assertTrue(shown(manage, R.id.tr_wallet_note));
        assertEquals("生日", text(manage, R.id.edt_wallet_pwdnote));

        // Parallel arrays: row i must start screen i; getNextStartedActivity takes each intent in
        // turn, so every check sees only the latest click.
        int[] rows = {R.id.tr_transaction_records, R.id.tr_msg_center, R.id.tr_contacts, R.id.tr_setting_unit};
        Class<?>[] screens = {WalletAccountLogActivity.class, WalletMessageListActivity.class,
                WalletAddressBookActivity.class, SettingUnitActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(manage, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        }
        click(manage, R.id.tr_wallet_name);
        // The name row opens MerchantIndexActivity, whose save stores the name locally under
        // "walletname".
        MerchantIndexActivity name = follow(manage, MerchantIndexActivity.class);
        type(name, R.id.edt_wallet_name, "跑步钱包");
        click(name, R.id.topbar_save);
        assertTrue(name.isFinishing());
        assertEquals("跑步钱包", NativeDataService.getInstance().loadWallet(name).get("walletname"));
    }

    @Test
    public void exportsNeedThePasswordOrAFingerprintAfterAPasswordChange() throws Exception {
        String me = myWallet("0", "0");
        WalletApi.Wallet w = st.wallets.get(me);
        SubwayBaseActivity manage = openManage(); // no fingerprint sensor: the password panel
        // Without a sensor, the private key row opens the password panel.
        click(manage, R.id.tr_wallet_privatekey);
        assertTrue(shown(manage, R.id.lin_alert_pwd));
        type(manage, R.id.edt_wallet_pwd, "wrong");
        click(manage, R.id.btn_pwd_ensure);
        // A wrong password only shows a toast and starts nothing; the row is pressed again for the
        // next attempt.
        waitFor(() -> "钱包密码错误".equals(toast()));
        click(manage, R.id.tr_wallet_privatekey);
        type(manage, R.id.edt_wallet_pwd, PWD);
        click(manage, R.id.btn_pwd_ensure);
        waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
        Intent key = shadowOf(manage).getNextStartedActivity();
        // Action 3 is the private key export, and its words are the wallet's private key; the same
        // activity is started with the intent to show them.
        assertEquals(3, key.getIntExtra("action", 0));
        assertEquals(w.privateKey, key.getStringExtra("words"));
        MerchantIndexActivity shown = start(MerchantIndexActivity.class, key);
        assertEquals(w.privateKey, text(shown, R.id.tv_wallat_words));

        // Changing the password updates the wallet on the server, so the fingerprint path that
        // follows is exercised after the change.
        click(manage, R.id.tr_wallet_password);
        WalletUpdateActivity update = follow(manage, WalletUpdateActivity.class);
        type(update, R.id.edt_wallet_oldpwd, PWD);
        type(update, R.id.edt_wallet_newpwd, "newpass");
        type(update, R.id.edt_wallet_repwd, "newpass");
        click(update, R.id.topbar_save);
        waitFor(update::isFinishing);
        assertEquals("newpass", w.password);

        // The fingerprint feature, detected hardware and one enrolled print together make the
        // keystore row open the fingerprint dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fm = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager finger = Shadow.extract(fm);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        SubwayBaseActivity again = openManage();
        click(again, R.id.tr_wallet_keystore);
        assertTrue(shown(again, R.id.dialog_finger));
        // Three failed reads replace the dialog with the password panel.
        for (int i = 0; i < 3; i++) {
            finger.authenticationFails();
        }
        assertTrue(shown(again, R.id.lin_alert_pwd)); // three misses: the password instead
        click(again, R.id.btn_pwd_cencel);
        click(again, R.id.tr_wallet_keystore);
        finger.authenticationFails(); // the count starts again
        assertTrue(shown(again, R.id.dialog_finger));
        assertFalse(shown(again, R.id.lin_alert_pwd));
        finger.authenticationSucceeds();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent keystore = shadowOf(again).getNextStartedActivity();
        // Action 4 is the keystore export; substring(2) drops the "0x" prefix, and the rest of the
        // address must appear in the keystore text.
        assertEquals(4, keystore.getIntExtra("action", 0));
        assertTrue(keystore.getStringExtra("words").contains(me.substring(2)));
    }
}
