/*
 * Uses one DBHelper on the Robolectric application, with SystemConfig.address set to "0xabc"
 * before each test. It checks that clocks are replaced by id, that news is ordered by send time
 * with an unread count per address, that contacts are kept once per address, that track rows keep
 * insertion order, and that deleting a wallet through NativeDataService clears it.
 */
package com.drarolia.burn.core;

import android.content.Context;

import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.entity.WalletMessage;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The one database the screens share: clocks, messages, contacts and track rows. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Context context;
    private DBHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DBHelper(context);
        SystemConfig.address = "0xabc";
    }

    /**
     * Only the id, status and creation time vary; time and cycles stay fixed so replaced rows can
     * be told apart by their other fields.
     */
    private static Clock clock(String id, String status, long created) {
        Clock c = new Clock();
        c.setId(id);
        c.setTime("07:30");
        c.setCycles("1,3,5,");
        c.setStatus(status);
        c.setCreateTime(created);
        return c;
    }

    @Test
    public void clockQueryWithEmptyUserReturnsEveryClockOnceById() {
        // Saving "a" a second time replaces the first row rather than adding one. Two rows remain,
        // with a first because its creation time 1 is below b's 2.
        db.clockToSql(clock("b", "0", 2));
        db.clockToSql(clock("a", "1", 1));
        Clock edited = clock("a", "0", 1);
        edited.setTime("06:00");
        db.clockToSql(edited);

        ArrayList<Clock> clocks = db.quereyClock(context, "");
        assertEquals(2, clocks.size());
        assertEquals("a", clocks.get(0).getId());
        assertEquals("06:00", clocks.get(0).getTime());
        assertEquals("0", clocks.get(0).getStatus());
        // The query also fills Clock's static list with the same clocks.
        assertEquals(clocks, Clock.getClocks());
    }

    private static WalletMessage message(String id, long sendTime) {
        WalletMessage m = new WalletMessage();
        m.setId(id);
        m.setTitle("title " + id);
        m.setSendTime(sendTime);
        return m;
    }

    @Test
    public void newsComeNewestFirstWithTheirUnreadCount() {
        // Messages are inserted with send times 100, 300 and 200 and read back newest first, so
        // the order is 2, 3, 1.
        db.newsAddSql(new ArrayList<WalletMessage>(Arrays.asList(message("1", 100), message("2", 300), message("3", 200))));
        List<WalletMessage> news = db.querySysNews("0xabc");
        assertEquals(Arrays.asList("2", "3", "1"), Arrays.asList(news.get(0).getId(), news.get(1).getId(), news.get(2).getId()));
        assertEquals(3, db.querySysNewsCount("0xabc"));

        // With false only the given message is marked read. With true, as at the end of the test,
        // the count falls from 2 to 0 though one message is passed.
        db.newsUpdateSql(news.get(0), false);
        // the same message arriving again stays one row and stays read
        db.newsAddSql(new ArrayList<WalletMessage>(Arrays.asList(message("2", 300))));
        assertEquals(3, db.querySysNews("0xabc").size());
        assertEquals(2, db.querySysNewsCount("0xabc"));
        assertTrue(db.querySysNews("0xabc").get(0).isRead());

        db.newsUpdateSql(news.get(2), true);
        assertEquals(0, db.querySysNewsCount("0xabc"));
        // Counts are per address, so another address sees no unread news.
        assertEquals(0, db.querySysNewsCount("0xother"));
    }

    @Test
    public void contactIsKeptOncePerAddress() {
        AddressBook book = new AddressBook();
        book.setAddress("0x1");
        book.setName("甲");
        db.addressbookToSql(book);
        book.setName("乙");
        // The second save with the same address updates the name instead of adding a row.
        db.addressbookToSql(book);
        // querySQL returns each row as a map from column name to text.
        List<java.util.HashMap<String, String>> rows = db.querySQL("select * from " + DBHelper.TABLE_ADDRESSBOOK, null);
        assertEquals(1, rows.size());
        assertEquals("乙", rows.get(0).get("name"));
    }

    @Test
    public void trackRowsKeepTheirOrderUntilCleared() {
        for (String row : new String[]{"{\"n\":3}", "{\"n\":1}", "{\"n\":2}"}) {
            // The rows go in out of content order and come back as inserted, not sorted.
            db.mapDataToSql(row);
        }
        assertEquals(Arrays.asList("{\"n\":3}", "{\"n\":1}", "{\"n\":2}"), db.quereyMapData(context));
        db.mapDataClear();
        assertTrue(db.quereyMapData(context).isEmpty());
    }

    @Test
    public void deletedWalletLeavesNoPasswordOrMnemonic() {
        NativeDataService store = NativeDataService.getInstance();
        Map<String, String> wallet = new HashMap<String, String>();
        wallet.put("address", "0x1");
        wallet.put("walletpwd", "secret1");
        wallet.put("mnemonic", "w1 w2");
        // After deletion, loading gives empty strings and the static walletPassword is cleared as
        // well.
        store.saveWallet(context, wallet);
        store.deleteWallet(context);
        Map<String, String> loaded = store.loadWallet(context);
        assertEquals("", loaded.get("address"));
        assertEquals("", loaded.get("mnemonic"));
        assertEquals("", SystemConfig.walletPassword);
    }
}
