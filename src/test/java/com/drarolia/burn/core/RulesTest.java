/*
 * Checks Waiter's text, date and phone helpers, its request fields and ReflactHelper's type
 * conversions, with no screens involved. Robolectric supplies the application that EditText and
 * setVersionInfo need. tearDown clears the Login singleton's token so a token set in one test
 * never reaches another.
 */
package com.drarolia.burn.core;

import android.widget.EditText;

import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.Plan;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.entity.WalletMessage;
import com.drarolia.burn.tool.ReflactHelper;
import com.drarolia.burn.tool.Waiter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Waiter's date, cycle and phone rules, the request fields, and ReflactHelper's conversions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @After
    public void tearDown() {
        // Login is one instance for the whole run, so a token left here would change
        // setVersionInfo results in any test that runs later.
        Login.getInstance().setAccess_token(null);
    }

    @Test
    public void cyclesNameTheDaysAndEveryDay() {
        assertEquals("周日 周三", Waiter.getcycles("0,3,"));
        // Day order does not matter. Only all seven days give "每天", so six days are still named
        // one by one.
        assertEquals("每天", Waiter.getcycles("6,5,4,3,2,1,0,"));
        assertEquals("周一 周二 周三 周四 周五 周六", Waiter.getcycles("1,2,3,4,5,6,"));
    }

    @Test
    public void phoneMustBeElevenDigitMobile() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        // Surrounding spaces are accepted. Rejected inputs are: empty, ten digits, twelve digits,
        // a second digit of 2, and a letter.
        for (String ok : Arrays.asList("13800000000", " 19912345678 ")) {
            edit.setText(ok);
            assertTrue(ok, Waiter.isPhone(edit));
        }
        for (String bad : Arrays.asList("", "1380000000", "138000000001", "12800000000", "1380000000a")) {
            edit.setText(bad);
            assertFalse(bad, Waiter.isPhone(edit));
        }
    }

    @Test
    public void datesRoundTripAndCount() throws Exception {
        // The round trip is exact at minute precision because the pattern has no seconds.
        long t = Waiter.StringForDate2timestamp("2018-04-01 12:00");
        assertEquals("2018-04-01 12:00", Waiter.timestamp2StringForDate(t, "yyyy-MM-dd HH:mm"));
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s, giving "01:02:05".
        assertEquals("01:02:05", Waiter.second2StringForHour(3725));
        // 2018-04-01 is a Sunday, so the week text carries "周日".
        assertEquals("04-01 周日 12:00", Waiter.timestamp2StringForWeekTime(t, null));
        // The time is taken relative to now, so the result holds whenever the test runs; the 90
        // minutes are counted back through getMinutesSince.
        String ninetyMinutesAgo = Waiter.timestamp2StringForTime(System.currentTimeMillis() - 90 * 60000L);
        assertEquals(90, Waiter.getMinutesSince(ninetyMinutesAgo));

        Calendar c = Calendar.getInstance();
        // The expected value is the first day of the month 13 months back. For example, from any
        // day in May 2019 it is "2018-04-01".
        c.add(Calendar.MONTH, -13);
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(c.getTime()) + "-01", Waiter.yearAndMonth(13));
    }

    @Test
    public void versionInfoCarriesTheTokenOnlyWhileOneIsHeld() {
        Login.getInstance().setAccess_token(null);
        // With no token, no access_token key is added even when the context is null.
        Map<String, Object> params = Waiter.setVersionInfo(Waiter.getEmptyIdentityHashMap(), null, null);
        assertFalse(params.containsKey("access_token"));
        Login.getInstance().setAccess_token("t1");
        params = Waiter.setVersionInfo(Waiter.getEmptyIdentityHashMap(), RuntimeEnvironment.getApplication(), null);
        assertEquals("t1", params.get("access_token"));
    }

    @Test
    public void reflactHelperConvertsJsonAndDatabaseValues() throws Exception {
        Plan plan = new Plan();
        ReflactHelper<Plan> helper = new ReflactHelper<Plan>(plan);
        // JSON values are converted to each field's type: the long stays a Long, the string "95"
        // becomes Integer 95, and the double 3.5 becomes the string "3.5".
        JSONObject json = new JSONObject("{\"createTime\":1525000000000,\"movingTime\":\"95\",\"activityDistance\":3.5,\"eventWeekday\":2}");
        for (String field : helper.getFields()) {
            if (json.has(field)) {
                helper.setFieldValue(field, json.get(field));
            }
        }
        assertEquals(Long.valueOf(1525000000000L), plan.getCreateTime());
        assertEquals(Integer.valueOf(95), plan.getMovingTime());
        assertEquals("3.5", plan.getActivityDistance());

        WalletMessage message = new WalletMessage();
        ReflactHelper<WalletMessage> fromDb = new ReflactHelper<WalletMessage>(message);
        // Database values arrive as strings: "1" becomes true for a boolean and "300" becomes the
        // long 300.
        fromDb.setFieldValue("read", "1");
        fromDb.setFieldValue("sendTime", "300");
        assertTrue(message.isRead());
        assertEquals(300L, message.getSendTime());
        // The list field is left out of getFields, so it is never read from or written to a row.
        assertFalse(Arrays.asList(fromDb.getFields()).contains("walletMessageArrayList"));

        UserInfo user = UserInfo.getInstance();
        // UserInfo is a singleton, so these writes persist. The int 12 is stored as "12", and null
        // clears the name.
        new ReflactHelper<UserInfo>(user).setFieldValue("totalCoin", 12);
        assertEquals("12", user.getTotalCoin());
        new ReflactHelper<UserInfo>(user).setFieldValue("nickName", null);
        assertNull(user.getNickName());
    }
}
