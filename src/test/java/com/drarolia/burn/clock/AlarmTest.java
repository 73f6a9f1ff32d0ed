/*
 * Checks how clocks saved through ClockCase become alarms and what happens when one fires. save
 * takes an id, a time, a weekday list, a temperature range, an air-quality limit, a sky-condition
 * limit and an on flag. initAlarm schedules every clock that is on, and fire delivers an alarm.
 * overlays and players expose the ringing screen and its sound. A weekday clock gets one weekly
 * alarm per listed day, while a clock listing all seven days gets one daily alarm. Each fired
 * alarm here is armed again, whether or not the weather let it ring.
 */
package com.drarolia.burn.clock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.IndexActivity;
import com.drarolia.burn.activity.my.MyClockListActivity;
import com.drarolia.burn.activity.my.clock.AlarmManagerUtil;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.tool.Waiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: alarms rebuilt at app start, an alarm firing against the weather; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends ClockCase {
    /**
     * The repeat interval for an alarm tied to one weekday.
     */
    static final long WEEK = AlarmManager.INTERVAL_DAY * 7;

    @Test
    public void appStartSchedulesEveryClockThatIsOn() throws Exception {
        // Two weekdays give "a" two alarms, "off" is skipped, and seven weekdays give "daily" a
        // single one.
        save("a", "07:30", "1,3,", "", "", "", "1");
        save("off", "08:00", "2,", "", "", "", "0");
        save("daily", "09:00", "0,1,2,3,4,5,6,", "", "", "", "1");
        Robolectric.buildActivity(IndexActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The splash rebuilds the alarms after its delay.
        Ui.settle(2500);
        assertEquals(Arrays.asList("a", "a", "daily"), clockIds());
    }

    @Test
    public void alarmRingsOrStaysSilentByTheBackendWeather() throws Exception {
        // With a location set, the clock list fetches the current weather.
        SystemConfig.location = "121.474,31.23";
        Robolectric.buildActivity(MyClockListActivity.class).setup();
        Ui.waitFor(() -> WeatherRealtimeDto.getObj() != null);
        WeatherRealtimeDto w = WeatherRealtimeDto.getObj();
        int t = Integer.parseInt(w.getTemperature());
        // The first clock's range brackets the current temperature and its air-quality limit
        // equals the current value. The second range starts one degree above it, so that clock
        // stays silent.
        save("ring", "07:30", "1,", (t - 1) + "～" + (t + 1) + "℃", w.getAqi(), "", "1");
        save("silent", "07:40", "2,", (t + 1) + "～" + (t + 9) + "℃", "", "", "1");
        AlarmManagerUtil.initAlarm(all(), app);

        // The silent clock shows no overlay but is still armed a week ahead. The minute of slack
        // covers the alarm window.
        fire(alarm(1));
        assertEquals(0, overlays().size());
        assertTrue(alarm(1).triggerAtTime > System.currentTimeMillis() + WEEK - 60000);

        fire(alarm(0));
        assertTrue(alarm(0).triggerAtTime > System.currentTimeMillis() + WEEK - 60000);
        View alert = overlays().get(0);
        assertEquals(Arrays.asList(t + "℃", Waiter.weatherSkycon(w.getSkycon()), w.getAqi()), Arrays.asList(text(alert, R.id.tv_temperature),
                text(alert, R.id.tv_skycon), text(alert, R.id.tv_pm)));
        // The notice shows the clock time as two-digit hours and minutes.
        assertTrue(text(alert, R.id.tv_notice_content).matches("\\d\\d:\\d\\d"));
        ShadowMediaPlayer sound = shadowOf(players.get(0));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        // The sound loops and the phone vibrates until the alert is dismissed.
        assertTrue(players.get(0).isLooping() && vibrator.isVibrating());

        // Dismissing removes the overlay, releases the player and cancels the vibration.
        alert.findViewById(R.id.iknonw).performClick();
        assertEquals(0, overlays().size());
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void nextTriggerIsTheClockTimeOnEachWeekdayIncludingSundayOrEveryDay() throws Exception {
        // Weekdays 0 to 3 and 4 to 6 give seven weekly alarms. All seven days, in any order, give
        // one daily alarm, for eight in all.
        save("w1", "12:30", "0,1,2,3,", "", "", "", "1");
        save("w2", "12:30", "4,5,6,", "", "", "", "1");
        save("daily", "12:30", "6,5,4,3,2,1,0,", "", "", "", "1");
        TimeZone zone = TimeZone.getDefault();
        try {
            // Two zones a day apart, so no weekday can come out right by chance of the date.
            for (String id : new String[]{"Etc/GMT-12", "Etc/GMT+12"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // Cleared first so each zone starts from no alarms.
                AlarmManagerUtil.clearAlarm(app);
                AlarmManagerUtil.initAlarm(all(), app);
                assertEquals(8, alarms().size());
                long now = System.currentTimeMillis();
                for (int code = 0; code < 8; code++) {
                    ScheduledAlarm a = alarm(code);
                    long interval = code < 7 ? WEEK : AlarmManager.INTERVAL_DAY;
                    Calendar at = Calendar.getInstance();
                    at.setTimeInMillis(a.triggerAtTime);
                    assertEquals(interval, intent(a).getLongExtra("intervalMillis", 0));
                    assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + interval);
                    // Each alarm is set for 12:29:02 with a 60000 ms window, so delivery falls
                    // between 12:29:02 and 12:30:02. Each of the first seven lands on Sunday plus
                    // its index in days.
                    assertArrayEquals(new int[]{12, 29, 2, 60000, code < 7 ? Calendar.SUNDAY + code : 0},
                            new int[]{at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND),
                                    (int) a.getWindowLengthMs(), code < 7 ? at.get(Calendar.DAY_OF_WEEK) : 0});
                }
            }
        } finally {
            // Restored so the rest of the test runs in the usual zone.
            TimeZone.setDefault(zone);
        }
        // The daily alarm re-arms one day ahead.
        fire(alarm(7));
        assertTrue(alarm(7).triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
    }

    @Test
    public void eachBrokenWeatherLimitSilencesTheClockWhichIsArmedAgain() throws Exception {
        WeatherRealtimeDto weather = new WeatherRealtimeDto();
        weather.setTemperature("18");
        weather.setAqi("75");
        weather.setSkycon("RAIN");
        WeatherRealtimeDto.setObj(weather);
        // The weather is 18℃, AQI 75 and rain. The ranges 5～15 and 20～30 leave out 18, a limit of
        // 70 is below 75, and 多云 is not rain, so those four stay silent. The fifth meets all three
        // limits and the last sets none.
        String[][] limits = {{"5～15℃", "", ""}, {"20～30℃", "", ""}, {"", "70", ""}, {"", "", "多云"},
                {"10～20℃", "80", "雨"}, {"", "", ""}};
        boolean[] rings = {false, false, false, false, true, true};
        for (int i = 0; i < limits.length; i++) {
            save("c" + i, "12:30", "1,", limits[i][0], limits[i][1], limits[i][2], "1");
        }
        AlarmManagerUtil.initAlarm(all(), app);
        for (int i = 0; i < limits.length; i++) {
            fire(alarm(i));
            // Dismissing each ringing alert brings the overlay count back to zero for the next
            // clock.
            assertEquals("clock " + i, rings[i] ? 1 : 0, overlays().size());
            assertTrue(alarm(i).triggerAtTime > System.currentTimeMillis() + WEEK - 60000);
            if (rings[i]) {
                overlays().get(0).findViewById(R.id.iknonw).performClick();
            }
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
