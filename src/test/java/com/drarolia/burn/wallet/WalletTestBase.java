/*
 * Sets up each wallet test against the backend that BackendRule serves. session() runs before
 * every test: it signs in user u1 and resets the app's static state, so values from one test don't
 * carry into the next. Wallets and transfers go through the app's own WalletService while signed
 * in as their owner, and the session then switches back to u1. Balances are written and read
 * directly in the shared server state st, under its lock. The static helpers start Robolectric
 * activities, follow the intents a screen starts, set and read views by id, and read toasts, the
 * clipboard and list rows.
 */
package com.drarolia.burn.wallet;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.wallet.WalletActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.SysParam;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.fragment.WalletLogFragment;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.server.BackendServer;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DES;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Wallet tests' session and helpers: a signed-in user of the backend stand-in, wallets, funds, screens. */
abstract class WalletTestBase {
    /**
     * Wallets are created with this password, sent DES-encrypted, and screens that ask for the
     * password are typed this plain text.
     */
    static final String PWD = "secret8";
    @Rule
    public BackendRule backend = new BackendRule();
    BackendServer.State st;
    String eth, burn;

    @Before
    public void session() {
        // Tests fund and compare balances by these token addresses, so the server's token order
        // matters: index 0 is ETH and index 1 is BURN.
        st = backend.server().state();
        eth = st.tokenTypes.get(0).tokenAddress;
        burn = st.tokenTypes.get(1).tokenAddress;
        login("u1");
        UserInfo u = UserInfo.getInstance();
        // An empty wallet address means the user has no wallet until myWallet sets one.
        u.setWalletAddress("");
        u.setTotalCoin("25");
        u.setNickName("跑者");
        u.setAvatar(null);
        // These are static fields, so each one is reset here before every test.
        SystemConfig.address = null;
        SystemConfig.currencyUnit = "CNY";
        SystemConfig.exchangeRate = 6.5;
        SystemConfig.transferAgainDate = 30;
        SystemConfig.openedFinger = false;
        SystemConfig.walletPassword = null;
        WalletActivity.backformUnit = false;
        WalletLogFragment.backrefresh = false;
        SysParam.setSysmap(null);
        AddressBook.setAddressbookList(null);
    }

    /** Signs the app in as this user (made on first use, 25 points). */
    BackendServer.User login(String id) {
        // On first use, the user is created with 25 points and a phone number built from the user
        // count, for example "13800000000" when no users exist yet. It also gets an access token
        // "<id>-token" that is valid for one hour (3600000 ms).
        BackendServer.User u = st.users.get(id);
        if (u == null) {
            u = new BackendServer.User();
            u.userId = id;
            u.phone = "1380000000" + st.users.size();
            u.totalCoin = new BigDecimal("25");
            st.users.put(id, u);
            BackendServer.Token t = new BackendServer.Token();
            t.access = id + "-token";
            t.userId = id;
            t.expiresAt = System.currentTimeMillis() + 3600000;
            st.tokens.put(t.access, t);
        }
        // This line runs for existing users as well, so calling login is how a test switches the
        // session.
        Login.getInstance().setAccess_token(id + "-token");
        return u;
    }

    /** A wallet for the signed-in user, made through the app's service. */
    String createWallet() throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("pwd", DES.encryptDES(PWD));
        m.put("wallettype", "HD");
        // The service returns the server's JSON reply, and the new address is read from
        // data.address. A reply without that address throws JSONException, which fails the test.
        String json = WalletService.getInstance().doCreateWallet(m, RuntimeEnvironment.getApplication(), null);
        return new JSONObject(json).getJSONObject("data").getString("address");
    }

    /** The user's own wallet holding ETH and BURN, as the server's user info reports it. */
    String myWallet(String ethAmount, String burnAmount) throws Exception {
        String a = createWallet();
        fund(a, eth, ethAmount);
        fund(a, burn, burnAmount);
        // Storing the address in UserInfo makes the app treat it as the signed-in user's own
        // wallet.
        UserInfo.getInstance().setWalletAddress(a);
        return a;
    }

    /** Another user's wallet holding ETH and BURN; the session stays u1's. */
    String otherWallet(String user, String ethAmount, String burnAmount) throws Exception {
        // The owner must be signed in while the wallet is created, so the wallet is made under
        // that user's token.
        login(user);
        String a = createWallet();
        fund(a, eth, ethAmount);
        fund(a, burn, burnAmount);
        login("u1");
        return a;
    }

    /** A transfer that the owner's app sends through the same service; the reply. */
    JSONObject transfer(String user, String from, String to, String token, String value) throws Exception {
        // The reply is returned as it came back, so each caller checks for success or refusal
        // itself.
        login(user);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("from", from);
        m.put("to", to);
        m.put("value", value);
        m.put("token", token);
        m.put("pwd", DES.encryptDES(PWD));
        String json = WalletService.getInstance().doWalletTransaction(m, RuntimeEnvironment.getApplication(), null);
        login("u1");
        return new JSONObject(json);
    }

    void fund(String address, String token, String amount) {
        synchronized (st) {
            // This sets the amount rather than adding to it, and creates the address's token map
            // on first use. It runs under st's lock, which balance also takes.
            st.balances.computeIfAbsent(address, k -> new HashMap<String, BigDecimal>()).put(token, new BigDecimal(amount));
        }
    }

    String balance(String address, String token) {
        synchronized (st) {
            BigDecimal b = st.balances.get(address).get(token);
            // A token the address lacks reads "0". Trailing zeros are stripped so the result
            // compares as plain text: 30.000 becomes "30". An address that was never funded has no
            // map here.
            return b == null ? "0" : b.stripTrailingZeros().toPlainString();
        }
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // visible.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Starts the screen the given one asked for, after checking which it is. */
    static <T extends Activity> T follow(Activity from, Class<T> c) {
        // Reading the next started intent also consumes it. The assertion checks that the screen
        // opened is the one expected before starting it from that same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return start(c, next);
    }

    /** The same, with its controller, for pausing and resuming it. */
    static <T extends Activity> ActivityController<T> following(Activity from, Class<T> c) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        // The controller is returned so tests can call pause() and resume(), which makes the
        // screen reload.
        return Robolectric.buildActivity(c, next).setup();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * setText fires the view's text watchers, as typing would.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getText().toString();
    }

    /** Every text of a list's rows, drawn by its adapter. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        // Each position is drawn fresh, with no recycled view, so rows that would be off screen
        // are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    static void collect(View v, List<String> out) {
        // The walk is depth-first in child order. Buttons and edit texts are TextViews, so their
        // texts count as well.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
        Ui.waitFor(c);
    }
}
