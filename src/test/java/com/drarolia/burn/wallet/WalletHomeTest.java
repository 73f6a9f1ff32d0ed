/*
 * Drives the wallet home, the unit setting, wallet creation and import through WalletTestBase
 * helpers, and checks both the screens and the fake server's wallets and users. Worth is shown in
 * the saved currency unit: with ETH at 480 and BURN at 0.15 USD and yuan at 6.5 to the dollar, the
 * totals here follow by multiplication. Screens are driven in order: home, then the screen it
 * starts (picked up with follow or following), then home again after a pause and resume so it
 * redraws. Network replies are asynchronous, so results are awaited with waitFor, and Ui.settle is
 * used where nothing should change.
 */
package com.drarolia.burn.wallet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.activity.wallet.SettingUnitActivity;
import com.drarolia.burn.activity.wallet.WalletActivity;
import com.drarolia.burn.activity.wallet.WalletImportActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.server.WalletApi;
import com.drarolia.burn.service.NativeDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet home (job 1), create (2), import (3), currency unit (12); balances and worth. */
@RunWith(RobolectricTestRunner.class)
public class WalletHomeTest extends WalletTestBase {

    @Test
    public void homeListsTokensWithTheirWorthAndRefreshes() throws Exception {
        String address = myWallet("2", "100"); // 2 × 480 + 100 × 0.15 = 975 USD
        WalletActivity home = start(WalletActivity.class);
        // 975 USD at 6.5 yuan to the dollar gives 6337.50; ETH 2 × 480 × 6.5 = 6240.00 and BURN
        // 100 × 0.15 × 6.5 = 97.50, which are the row values checked below.
        waitFor(() -> "6337.50".equals(text(home, R.id.tv_home_totalassets)));
        assertEquals("￥", text(home, R.id.tv_home_unit));
        assertEquals(address, text(home, R.id.tv_address));
        assertTrue(shown(home, R.id.lin_has_wallet));
        List<String> rows = rows(home.findViewById(R.id.list_type));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("ETH", "2", "6240.00", "BURN", "100", "97.50")));

        // With BURN set to 0 on the server, the refresh drops the total to ETH alone, 6240.00, and
        // BURN's row shows "-".
        fund(address, burn, "0");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from the private mListener field by reflection and called
        // directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> "6240.00".equals(text(home, R.id.tv_home_totalassets)));
        assertTrue(rows(home.findViewById(R.id.list_type)).contains("-")); // no worth
    }

    @Test
    public void unitChoiceIsSavedAndTheHomeRedrawsInIt() throws Exception {
        myWallet("1", "0");
        ActivityController<WalletActivity> home = Robolectric.buildActivity(WalletActivity.class).setup();
        // 1 ETH in yuan is 480 × 6.5 = 3120.00.
        waitFor(() -> "3120.00".equals(text(home.get(), R.id.tv_home_totalassets)));

        SettingUnitActivity unit = start(SettingUnitActivity.class);
        ListView rates = unit.findViewById(R.id.list_rate);
        // Row 1 is the dollar choice; after saving, the screen finishes and the home shows 480.00
        // with "$".
        rates.performItemClick(rates.getChildAt(1), 1, 1);
        click(unit, R.id.topbar_save);
        assertTrue(unit.isFinishing());
        // Pausing and resuming the home is what makes it redraw in the newly saved unit.
        home.pause().resume();
        waitFor(() -> "480.00".equals(text(home.get(), R.id.tv_home_totalassets)));
        assertEquals("$", text(home.get(), R.id.tv_home_unit));

        // a later start: the saved unit is loaded before the cached balances are drawn, offline
        SystemConfig.currencyUnit = "CNY";
        // The in-memory unit is put back to CNY so the "$" below must come from the saved choice,
        // and ETH is raised to 5 while the network is off so that 480.00 proves the cached 1 ETH
        // balance was drawn.
        fund(SystemConfig.address, eth, "5");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        WalletActivity again = start(WalletActivity.class);
        // A fixed settle, not a wait, because nothing is expected to change.
        Ui.settle(300);
        assertEquals("$", text(again, R.id.tv_home_unit));
        assertEquals("480.00", text(again, R.id.tv_home_totalassets));
    }

    @Test
    public void createShowsAndCopiesTheMnemonicAndWarnsOnLeaving() throws Exception {
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity home = controller.get();
        assertTrue(shown(home, R.id.lin_no_wallet));
        click(home, R.id.tv_wallat_create);
        SubwayBaseActivity create = follow(home, SubwayBaseActivity.class);
        type(create, R.id.edt_wallet_pwd, PWD);
        // A repeated password that does not match stops creation with the password_not_match
        // toast.
        type(create, R.id.edt_wallet_repwd, "other");
        click(create, R.id.tv_wallat_create);
        assertEquals(create.getString(R.string.password_not_match), toast());
        type(create, R.id.edt_wallet_repwd, PWD);
        type(create, R.id.edt_wallet_pwdnote, "生日");
        click(create, R.id.tv_wallat_create);
        waitFor(() -> shown(create, R.id.lin_wallet_backup));
        // The server now holds one wallet, and its address is linked to user u1.
        WalletApi.Wallet w = st.wallets.values().iterator().next();
        assertEquals(w.address, st.users.get("u1").walletAddress);
        click(create, R.id.tv_wallat_backup);
        assertEquals(w.mnemonic, text(create, R.id.tv_wallat_words));
        // Tapping the words copies the mnemonic to the clipboard.
        click(create, R.id.tv_wallat_words);
        assertEquals(w.mnemonic, clip());
        // The password note and the mnemonic are kept in the local wallet store.
        assertEquals("生日", NativeDataService.getInstance().loadWallet(create).get("pwdnote"));
        assertEquals(w.mnemonic, NativeDataService.getInstance().loadWallet(create).get("mnemonic"));

        // Back shows the disclaimer dialog instead of leaving the create screen.
        create.onBackPressed(); // hardware Back
        NormalDialog disclaimer = (NormalDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        assertFalse(create.isFinishing());

        // back home, the user info now names the new wallet
        controller.pause().resume();
        // The home picks up the new address only after it resumes.
        waitFor(() -> shown(home, R.id.lin_has_wallet) && w.address.equals(text(home, R.id.tv_address)));
    }

    @Test
    public void leavingWhileTheWalletIsMadeStillStoresIt() throws Exception {
        WalletActivity home = start(WalletActivity.class);
        click(home, R.id.tv_wallat_create);
        ActivityController<SubwayBaseActivity> create = following(home, SubwayBaseActivity.class);
        type(create.get(), R.id.edt_wallet_pwd, PWD);
        type(create.get(), R.id.edt_wallet_repwd, PWD);
        click(create.get(), R.id.tv_wallat_create);
        // Back is pressed before the server replies, and the screen is then destroyed.
        create.get().onBackPressed(); // before the reply
        create.pause().stop().destroy();
        // The reply still fills in the local wallet address, and it matches the address linked to
        // u1 on the server.
        waitFor(() -> NativeDataService.getInstance().loadWallet(home).get("address").length() > 0);
        assertEquals(st.users.get("u1").walletAddress, NativeDataService.getInstance().loadWallet(home).get("address"));
    }

    @Test
    public void importTakesAnExistingWalletByItsMnemonic() throws Exception {
        // The wallet is made under u2 and then imported by u1 with its mnemonic and a new
        // password.
        login("u2");
        createWallet();
        WalletApi.Wallet w = st.wallets.values().iterator().next();
        login("u1");
        WalletActivity home = start(WalletActivity.class);
        click(home, R.id.tv_wallat_create);
        SubwayBaseActivity create = follow(home, SubwayBaseActivity.class);
        click(create, R.id.tv_wallet_import); // the create screen's import link
        WalletImportActivity imp = follow(create, WalletImportActivity.class);
        // Following the import link finishes the create screen.
        assertTrue(create.isFinishing());
        type(imp, R.id.edt_import_content, w.mnemonic);
        type(imp, R.id.edt_import_pwd, "newpass");
        type(imp, R.id.edt_import_repwd, "newpass");
        click(imp, R.id.btn_import);
        waitFor(imp::isFinishing);
        // The import moves the address from u2 to u1 and sets the wallet's password to the new
        // one.
        assertEquals(w.address, st.users.get("u1").walletAddress);
        assertEquals("", st.users.get("u2").walletAddress);
        assertEquals("newpass", w.password);
    }
}
