/*
 * Covers wallet messages opened from a push notification, the address book, and exchanging points
 * for BURN tokens along with their history. Each test seeds wallets or transfers through
 * WalletTestBase and drives activities by hand, feeding results back with receiveResult where one
 * screen starts another for a result. DBHelper queries check what is stored locally: the unread
 * message count per address and the address book table. count() counts list rows with exactly the
 * given text, so a settle followed by a count of 1 catches a list that was loaded twice.
 */
package com.drarolia.burn.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.activity.wallet.TransferDetailActivity;
import com.drarolia.burn.activity.wallet.WalletActivity;
import com.drarolia.burn.activity.wallet.WalletAddressBookActivity;
import com.drarolia.burn.activity.wallet.WalletAddressBookEditActivity;
import com.drarolia.burn.activity.wallet.WalletMessageListActivity;
import com.drarolia.burn.activity.wallet.WalletMetroRecordsActivity;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.receiver.JpushReceiver;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.tool.DBHelper;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages (job 9), contacts (10), points exchange and history (11); the exchange quota. */
@RunWith(RobolectricTestRunner.class)
public class WalletMessagesTest extends WalletTestBase {

    private static int count(ListView list, String text) {
        // Exact matches only; the later checks use it so that a second load of the same message or
        // record would raise the count.
        int n = 0;
        for (String t : rows(list)) {
            n += t.equals(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aPushOpensTheMessagesWhichStayStoredAndOpenTheirTransfer() throws Exception {
        String me = myWallet("0", "0");
        String other = otherWallet("u2", "1", "0");
        // The transfer reply's txHash is kept so the detail screen opened later can be matched to
        // it.
        String hash = transfer("u2", other, me, eth, "0.1").getJSONObject("data").getString("txHash");
        // A fresh process: the wallet home has not published the address; the stored one is used.
        new JpushReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{}"));
        // The notification-open broadcast, with an empty extra, makes the receiver start the
        // message list from the application context.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WalletMessageListActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<WalletMessageListActivity> c = Robolectric.buildActivity(WalletMessageListActivity.class, open).setup();
        ListView list = c.get().findViewById(R.id.refreshListView);
        waitFor(() -> count(list, "收款通知") == 1);
        Ui.settle(300);
        // The settle gives a second load time to happen, so a count still at 1 shows the message
        // was loaded once.
        assertEquals(1, count(list, "收款通知")); // loaded once
        c.pause().resume(); // nothing new on the server: the stored one stays
        Ui.settle(500);
        assertEquals(1, count(list, "收款通知"));
        assertTrue(shown(c.get(), R.id.refreshListView));

        DBHelper db = new DBHelper(c.get());
        // One unread message for this address; opening it starts the transfer detail and marks it
        // read.
        assertEquals(1, db.querySysNewsCount(me));
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TransferDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(hash, ((MetroCoinLog) detail.getSerializableExtra("log")).getTxHash());
        assertEquals(0, db.querySysNewsCount(me));
        transfer("u2", other, me, eth, "0.2");
        // A new transfer appears on resume as a second message, unread, while the first stays
        // read.
        c.pause().resume();
        waitFor(() -> count(list, "收款通知") == 2);
        assertEquals(1, db.querySysNewsCount(me));
        // The save button marks every message read.
        click(c.get(), R.id.topbar_save); // all read
        assertEquals(0, db.querySysNewsCount(me));
    }

    @Test
    public void contactsAreAddedEditedScannedAndDeleted() throws Exception {
        // Two addresses, each "0x" followed by 40 hex characters.
        String a = "0x" + "a1".repeat(20), b = "0x" + "b2".repeat(20);
        WalletAddressBookActivity book = start(WalletAddressBookActivity.class);
        waitFor(() -> shown(book, R.id.lin_common_null));
        click(book, R.id.img_add);
        // The request is captured and the edit screen started from it by hand; its result is then
        // passed back to the book with receiveResult.
        ShadowActivity.IntentForResult add = shadowOf(book).getNextStartedActivityForResult();
        WalletAddressBookEditActivity edit = start(WalletAddressBookEditActivity.class, add.intent);
        type(edit, R.id.adress_address, a);
        type(edit, R.id.adress_name, "小王");
        click(edit, R.id.topbar_save);
        waitFor(edit::isFinishing);
        shadowOf(book).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ListView list = book.findViewById(R.id.swipeListView);
        waitFor(() -> rows(list).contains(a));

        // The row's edit button is reached through the adapter's view for row 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit).performClick();
        Ui.settle(50);
        ShadowActivity.IntentForResult change = shadowOf(book).getNextStartedActivityForResult();
        WalletAddressBookEditActivity edit2 = start(WalletAddressBookEditActivity.class, change.intent);
        assertEquals(a, text(edit2, R.id.adress_address));
        click(edit2, R.id.adress_sys);
        ShadowActivity.IntentForResult scan = shadowOf(edit2).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scan result "b_3" fills the field with b alone, so the text from the underscore on
        // is dropped.
        shadowOf(edit2).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, b + "_3"));
        assertEquals(b, text(edit2, R.id.adress_address));
        click(edit2, R.id.topbar_save);
        waitFor(edit2::isFinishing);
        shadowOf(book).receiveResult(change.intent, shadowOf(edit2).getResultCode(), shadowOf(edit2).getResultIntent());
        // Editing replaces the contact: one row in the list and one in the table.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rows(list).contains(b));
        DBHelper db = new DBHelper(book);
        assertEquals(1, db.querySQL("select * from " + DBHelper.TABLE_ADDRESSBOOK, null).size());

        // Delete removes the contact from both the list and the table.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        Ui.settle(100);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.querySQL("select * from " + DBHelper.TABLE_ADDRESSBOOK, null).size());
    }

    @Test
    public void pointsAtOrAboveTheQuotaBecomeTokensAndShowInTheHistory() throws Exception {
        String me = myWallet("0", "0");
        // The system parameters are loaded first; the exchange notice and the minimum of 10 shown
        // in the toast are checked against them.
        AccountService.getInstance().dogetSysParam(new HashMap<String, Object>(), RuntimeEnvironment.getApplication(), null);
        WalletActivity home = start(WalletActivity.class);
        click(home, R.id.btn_wallet_quancun);
        SubwayBaseActivity exchange = follow(home, SubwayBaseActivity.class);
        // 25 points are available.
        assertEquals("25", text(exchange, R.id.tv_wallet_point));
        assertEquals("圈存后会自动转入您的钱包，请注意查收", text(exchange, R.id.tv_wallet_quancun_notice));
        // 5 is below the minimum of 10 and 30 is more than the 25 held; both get the same toast.
        for (String tooFewOrMany : new String[]{"5", "30"}) {
            type(exchange, R.id.edt_wallet_bi, tooFewOrMany);
            click(exchange, R.id.btn_wallet_quancun);
            assertEquals("积分不足，积分需要达到10才可兑换", toast());
        }
        type(exchange, R.id.edt_wallet_bi, "20");
        ConnectivityManager cm = (ConnectivityManager) exchange.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Saves the online network first so it can be restored after the failed try.
        shadowOf(cm).setActiveNetworkInfo(null); // offline: it fails, and can be tried again
        click(exchange, R.id.btn_wallet_quancun);
        waitFor(() -> "提交失败!".equals(toast()));
        shadowOf(cm).setActiveNetworkInfo(online);
        click(exchange, R.id.btn_wallet_quancun);
        waitFor(exchange::isFinishing);
        assertEquals("提交成功!", toast());
        // 25 − 20 leaves 5 points locally and on the server, and the wallet gets 20 BURN, so one
        // point becomes one token.
        assertEquals("5.00", UserInfo.getInstance().getTotalCoin());
        assertEquals("5", st.users.get("u1").totalCoin.toPlainString());
        assertEquals("20", balance(me, burn));

        WalletMetroRecordsActivity history = start(WalletMetroRecordsActivity.class);
        ListView records = history.findViewById(R.id.id_records_listview);
        // The adapter may still be null before the first load, hence the null check inside the
        // wait.
        waitFor(() -> records.getAdapter() != null && rows(records).contains("圈存BURN积分") && rows(records).contains("20"));
        Ui.settle(300);
        assertEquals(1, count(records, "圈存BURN积分")); // loaded once, though the exchange asked for a reload
    }
}
