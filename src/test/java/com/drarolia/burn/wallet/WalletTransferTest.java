/*
 * Drives the wallet's token log, send, receive, all-transfers and detail screens end to end. Each
 * test checks both what the screens show and the balances and transfers the server records in st.
 * Tests build wallets through the base class, open screens by clicking through from the wallet
 * home, and start the intents those screens send. The private helpers open a token's log, open the
 * send screen once its gas fee has loaded, bind any log row for inspection, and record transfers
 * the chain has already seen. Screens load asynchronously, so assertions on loaded data follow a
 * waitFor on the matching condition.
 */
package com.drarolia.burn.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BrowserActivity;
import com.drarolia.burn.activity.CustomScanActivity;
import com.drarolia.burn.activity.SubwayBaseActivity;
import com.drarolia.burn.activity.wallet.TransferDetailActivity;
import com.drarolia.burn.activity.wallet.WalletAccountLogActivity;
import com.drarolia.burn.activity.wallet.WalletActivity;
import com.drarolia.burn.activity.wallet.WalletAddressBookActivity;
import com.drarolia.burn.activity.wallet.WalletSendActivity;
import com.drarolia.burn.adapter.RefreshWalletLogAdapter;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.server.WalletApi;
import com.drarolia.burn.tool.DBHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Token log (job 5), send (6), receive (7), all transfers and detail (8); transfers' rules. */
@RunWith(RobolectricTestRunner.class)
public class WalletTransferTest extends WalletTestBase {

    /** From the wallet home to the token's log (row 0 ETH, 1 BURN). */
    private ActivityController<SubwayBaseActivity> openLog(int row) throws Exception {
        WalletActivity home = start(WalletActivity.class);
        ListView list = home.findViewById(R.id.list_type);
        // Both token rows must be loaded before a row is clicked. The row index picks the token.
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, row, 0);
        return following(home, SubwayBaseActivity.class);
    }

    private WalletSendActivity openSend(Activity log) throws Exception {
        click(log, R.id.btn_wallet_out);
        WalletSendActivity send = follow(log, WalletSendActivity.class);
        // The send screen counts as ready once the fee reads "0.0012 ETH". Any other fee from the
        // server keeps this condition false.
        waitFor(() -> "0.0012 ETH".equals(text(send, R.id.wallet_send_gas)));
        return send;
    }

    private static RefreshWalletLogAdapter.ViewHolder row(Activity log, int i) {
        RecyclerView rv = log.findViewById(R.id.refreshListView);
        RefreshWalletLogAdapter a = (RefreshWalletLogAdapter) rv.getAdapter();
        // A new holder of view type 0 is bound to position i, so any row can be checked without
        // being laid out on screen.
        RefreshWalletLogAdapter.ViewHolder h = a.createViewHolder(rv, 0);
        a.bindViewHolder(h, i);
        return h;
    }

    private static int rows(Activity log) {
        return ((RecyclerView) log.findViewById(R.id.refreshListView)).getAdapter().getItemCount();
    }

    @Test
    public void sendMovesValueThatBothSidesSeeWithItsDetail() throws Exception {
        // Here the user holds 1 ETH and 50 BURN, and u2's wallet starts empty.
        String me = myWallet("1", "50");
        String other = otherWallet("u2", "0", "0");
        ActivityController<SubwayBaseActivity> log = openLog(1);
        assertEquals("BURN", text(log.get(), R.id.topbar_title));
        assertEquals("50", text(log.get(), R.id.tv_log_banlance));
        WalletSendActivity send = openSend(log.get());
        // The amount button fills in the whole balance, 50.
        click(send, R.id.wallet_send_amount);
        assertEquals("50", text(send, R.id.wallet_send_value));
        type(send, R.id.wallet_send_to, other);
        type(send, R.id.wallet_send_value, "20");
        type(send, R.id.wallet_send_remarks, "午饭");
        type(send, R.id.wallet_send_pwd, PWD);
        click(send, R.id.wallet_send_next);
        waitFor(send::isFinishing);
        // 50 BURN minus the 20 sent leaves 30, and the 20 arrive at u2's wallet.
        assertEquals("30", balance(me, burn));
        assertEquals("20", balance(other, burn));
        log.pause().resume(); // the log reloads after a send
        waitFor(() -> rows(log.get()) == 1);
        assertEquals(log.get().getString(R.string.w_send_space), row(log.get(), 0).tv_log_from_title.getText().toString());

        login("u2"); // the receiving side's transfers
        // Setting this address makes the all-transfers screen list u2's wallet.
        SystemConfig.address = other;
        WalletAccountLogActivity all = start(WalletAccountLogActivity.class);
        ListView list = all.findViewById(R.id.refreshListView);
        waitFor(() -> rows(list).contains("+20 BURN"));
        list.performItemClick(null, 0, 0);
        TransferDetailActivity detail = follow(all, TransferDetailActivity.class);
        // The send above is the only transfer on the server, so it is at index 0.
        WalletApi.Transfer tx = st.transfers.get(0);
        waitFor(() -> String.valueOf(tx.blockNumber).equals(text(detail, R.id.tv_block)));
        assertEquals("午饭", text(detail, R.id.tv_remarks));
        click(detail, R.id.btn_wallet_copy);
        assertEquals(tx.txHash, clip());
        click(detail, R.id.tv_txHash);
        // Clicking the hash starts a browser intent whose url extra is built from the hash.
        assertEquals("https://cn.etherscan.com/tx/" + tx.txHash,
                shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void refusedTransfersMoveNothing() throws Exception {
        String me = myWallet("1", "50");
        String other = otherWallet("u2", "0", "0");
        WalletSendActivity send = openSend(openLog(1).get());
        type(send, R.id.wallet_send_to, other);
        type(send, R.id.wallet_send_value, "20");
        // The first send is refused for the wrong password. The second asks for 60 while only 50
        // are held.
        type(send, R.id.wallet_send_pwd, "wrong");
        click(send, R.id.wallet_send_next);
        waitFor(() -> "钱包密码错误".equals(toast()));
        type(send, R.id.wallet_send_value, "60");
        type(send, R.id.wallet_send_pwd, PWD);
        click(send, R.id.wallet_send_next);
        waitFor(() -> "余额不足".equals(toast()));
        // After both refusals the screen stays open, the balance is unchanged and no transfer is
        // recorded.
        assertFalse(send.isFinishing());
        assertEquals("50", balance(me, burn));
        assertTrue(st.transfers.isEmpty());
    }

    @Test
    public void recipientComesFromAScanOrTheContacts() throws Exception {
        myWallet("1", "0");
        String other = otherWallet("u2", "0", "0");
        AddressBook friend = new AddressBook();
        // This builds "0x" followed by 40 hex digits, the length of an Ethereum address.
        friend.setAddress("0x" + "ab".repeat(20));
        friend.setName("小王");
        // The contact is saved through the app's database, so the address book lists exactly one
        // entry.
        new DBHelper(RuntimeEnvironment.getApplication()).addressbookToSql(friend);
        WalletSendActivity send = openSend(openLog(0).get());

        click(send, R.id.wallet_send_sys);
        ShadowActivity.IntentForResult scan = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(CustomScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because the support library may keep the starting
        // fragment's index in the upper bits.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode & 0xffff);
        // A scanned "<address>_<amount>" is split at the underscore into recipient and amount.
        shadowOf(send).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, other + "_0.5"));
        assertEquals(other, text(send, R.id.wallet_send_to));
        assertEquals("0.5", text(send, R.id.wallet_send_value));

        click(send, R.id.wallet_send_book);
        Intent choose = shadowOf(send).getNextStartedActivity();
        assertTrue(choose.getBooleanExtra("ischoose", false));
        WalletAddressBookActivity book = start(WalletAddressBookActivity.class, choose);
        ListView list = book.findViewById(R.id.swipeListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicking the row's account area picks the contact, which sets the book's result and
        // finishes it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.lin_account).performClick();
        waitFor(book::isFinishing);
        // The book was started directly, not by the send screen, so its result is handed back to
        // the send screen by hand.
        shadowOf(send).receiveResult(choose, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        assertEquals(friend.getAddress(), text(send, R.id.wallet_send_to));
    }

    /** A transfer the chain has already seen, minutes ago. */
    private WalletApi.Transfer chain(String from, String to, String value, String isError, int minutesAgo) {
        WalletApi.Transfer tx = new WalletApi.Transfer();
        // The hash repeats the next count in hex eight times. For example, the twelfth transfer
        // (count 11) gets "0x" plus "c" eight times.
        tx.txHash = "0x" + Integer.toHexString(st.transfers.size() + 1).repeat(8);
        tx.from = from;
        tx.to = to;
        tx.value = value;
        tx.tokenAddress = eth;
        // As the test's row notes show, "1" marks a failed transfer, "0" a successful one, and
        // null one still waiting.
        tx.isError = isError;
        tx.time = System.currentTimeMillis() - minutesAgo * 60000L;
        synchronized (st) {
            st.transfers.add(tx);
        }
        return tx;
    }

    @Test
    public void logPagesAndOffersResendOnlyForARecentFailedSendNotYetResent() throws Exception {
        String me = myWallet("1", "0");
        String other = otherWallet("u2", "1", "0");
        // Eight old successful incoming transfers fill the rest of the first page and the second
        // page.
        for (int i = 0; i < 8; i++) {
            chain(other, me, "0.01", "0", 100);
        }
        chain(me, other, "0.2", "1", 60);                          // row 3: too old to resend
        chain(other, me, "0.3", "1", 5);                           // row 2: failed, but incoming
        chain(me, other, "0.4", null, 1);                          // row 1: waiting
        // The log lists transfers in reverse of the order added here, so the last one added is row
        // 0.
        WalletApi.Transfer failed = chain(me, other, "0.5", "1", 5); // row 0: resend offered
        ActivityController<SubwayBaseActivity> log = openLog(0);
        // The first page holds 10 of the 12 transfers.
        waitFor(() -> rows(log.get()) == 10);
        assertEquals(View.VISIBLE, row(log.get(), 0).tv_log_again.getVisibility());
        assertEquals(View.VISIBLE, row(log.get(), 1).progressBar.getVisibility());
        assertEquals(View.GONE, row(log.get(), 2).tv_log_again.getVisibility());
        assertEquals(View.GONE, row(log.get(), 3).tv_log_again.getVisibility());

        RecyclerView rv = log.get().findViewById(R.id.refreshListView); // scrolled to the end: page 2
        rv.scrollToPosition(9);
        waitFor(() -> ((android.support.v7.widget.LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition() == 9);
        // The screen's listener is taken from RecyclerView's private mScrollListener field, which
        // setOnScrollListener sets. It is then called as if a downward scroll (dy 1) had come to
        // rest at the end, which loads the remaining 2 rows.
        Field f = RecyclerView.class.getDeclaredField("mScrollListener");
        f.setAccessible(true);
        RecyclerView.OnScrollListener scroll = (RecyclerView.OnScrollListener) f.get(rv);
        scroll.onScrolled(rv, 0, 1);
        scroll.onScrollStateChanged(rv, RecyclerView.SCROLL_STATE_IDLE);
        waitFor(() -> rows(log.get()) == 12);

        for (int i = 2; i <= 3; i++) { // neither an incoming nor an old failure opens the send screen
            row(log.get(), i).itemView.performClick();
            // A null intent means the click started no screen.
            assertNull(shadowOf(log.get()).getNextStartedActivity());
        }
        row(log.get(), 0).itemView.performClick();
        Intent again = shadowOf(log.get()).getNextStartedActivity();
        // The resend intent carries the failed transfer's hash, and the send screen fills in the
        // recipient and amount from that transfer.
        assertEquals(failed.txHash, again.getStringExtra("old_tx_hash"));
        WalletSendActivity send = start(WalletSendActivity.class, again);
        assertEquals(other, text(send, R.id.wallet_send_to));
        assertEquals("0.5", text(send, R.id.wallet_send_value));
        type(send, R.id.wallet_send_pwd, PWD);
        click(send, R.id.wallet_send_next);
        waitFor(send::isFinishing);
        log.pause().resume();
        // The reload shows the first page again. Its row 0 is the new resend, which is no longer
        // offered for resending.
        waitFor(() -> rows(log.get()) == 10 && row(log.get(), 0).tv_log_again.getVisibility() == View.GONE);
        assertEquals("0.5", row(log.get(), 0).tv_log_blance.getText().toString()); // the resend
        // Row 1 is the original failed send, and it loses its resend offer once it has been
        // resent.
        assertEquals(View.GONE, row(log.get(), 1).tv_log_again.getVisibility()); // resent once only

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // offline: the cached log
        ActivityController<SubwayBaseActivity> cached = openLog(0);
        // This count is checked without waiting, so the cached log must already fill the first 10
        // rows when the screen opens.
        assertEquals(10, rows(cached.get()));
    }

    /** The text of the QR code an image view shows, or null while none is shown. */
    private static String qrText(ImageView v) {
        Drawable d = v.getDrawable();
        // Only a Glide drawable holds the loaded code. A missing drawable, or a placeholder of
        // another class, means no code is shown yet.
        if (d == null || !d.getClass().getName().contains("glide")) {
            return null;
        }
        // The drawable is drawn at its own size into a bitmap, whose pixels feed the QR reader.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            // a generated, upright code: read its modules straight, as zxing's finder misses some codes
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            // An unreadable image yields null, so a waitFor on this result keeps polling.
            return null;
        }
    }

    /**
     * Native graphics mode makes drawing produce real pixels, which the QR decode needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiveShowsAndCopiesTheAddressWithAnAmountQr() throws Exception {
        String me = myWallet("1", "0");
        WalletActivity home = start(WalletActivity.class);
        click(home, R.id.img_qb_icon_ewm);
        SubwayBaseActivity receive = follow(home, SubwayBaseActivity.class);
        assertEquals(me, text(receive, R.id.tv_wallet_address));
        ImageView qr = receive.findViewById(R.id.img_address_qrcode);
        waitFor(() -> me.equals(qrText(qr))); // served over https
        type(receive, R.id.edt_balance, "5");
        // Typing an amount regenerates the code as "<address>_<amount>", the same form the send
        // screen's scan splits.
        waitFor(() -> (me + "_5").equals(qrText(qr)));
        click(receive, R.id.btn_wallet_copy);
        // Copying puts the bare address on the clipboard, without the amount.
        assertEquals(me, clip());
        assertEquals("复制成功", toast());
    }
}
