package com.drarolia.burn.clock;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.my.clock.AlarmManagerUtil;
import com.drarolia.burn.activity.my.clock.LoongggAlarmReceiver;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.view.FloatingFunc;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the clock tests: the backend, reset statics, saved clocks, alarms and overlay. */
public abstract class ClockCase {
    @Rule
    public BackendRule backend = new BackendRule();
    Application app;
    long created; // saved clocks are listed in this order, before any made on a screen
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in the shared sandbox, so each one the clock screens read is
        // reset here; request codes then count from 0 again.
        AlarmManagerUtil.clockID = 0;
        Clock.setClocks(null);
        WeatherRealtimeDto.setObj(null);
        SystemConfig.location = "";
        ShadowSettings.setCanDrawOverlays(true);
        // Every data source gets default media info, so the shadow player accepts any alarm sound
        // it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Every player the app creates is kept, so a test can check the alarm sound that was
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void closeOverlay() {
        // Closes any alarm overlay a test opened, so no window is left in the window manager for
        // the next test.
        FloatingFunc.close(app);
    }

    /** Saves a clock in the database as the edit screen does. */
    Clock save(String id, String time, String cycles, String temperature, String pm, String skycon, String status) {
        Clock c = new Clock();
        c.setId(id);
        c.setTime(time);
        c.setCycles(cycles);
        c.setTemperature(temperature);
        c.setPm(pm);
        c.setSkycon(skycon);
        c.setStatus(status);
        // JUnit makes a new instance for each test, so createTime runs 1, 2, 3 from each test's
        // first save.
        c.setCreateTime(++created);
        new DBHelper(app).clockToSql(c);
        return c;
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static Intent intent(ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent();
    }

    /** The clock id of each scheduled alarm, in request-code order. */
    List<String> clockIds() {
        List<String> ids = new ArrayList<String>();
        // Only request codes 0 to 49 are looked at, and alarms without an "id" extra are skipped.
        // A code held by two alarms lists both.
        for (int code = 0; code < 50; code++) {
            for (ScheduledAlarm a : alarms()) {
                if (intent(a).getIntExtra("id", -1) == code) {
                    ids.add(((Clock) intent(a).getSerializableExtra("obj")).getId());
                }
            }
        }
        return ids;
    }

    ScheduledAlarm alarm(int code) {
        for (ScheduledAlarm a : alarms()) {
            if (intent(a).getIntExtra("id", -1) == code) {
                return a;
            }
        }
        throw new AssertionError("no alarm " + code);
    }

    /** Fires the alarm as AlarmManager does: the receiver gets its PendingIntent's intent. */
    void fire(ScheduledAlarm a) {
        // The receiver is called directly rather than by advancing the alarm clock. Idling runs
        // the work it posts to the main thread.
        new LoongggAlarmReceiver().onReceive(app, intent(a));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm overlays shown (the window manager also holds the activities' windows). */
    List<View> overlays() {
        List<View> shown = new ArrayList<View>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only views holding R.id.iknonw count as alarm overlays.
            if (v.findViewById(R.id.iknonw) != null) {
                shown.add(v);
            }
        }
        return shown;
    }

    /** All saved clocks, read as the app reads them (this also fills the clock cache). */
    ArrayList<Clock> all() {
        return new DBHelper(app).quereyClock(app, "");
    }

    /** Drags a WheelView by whole rows (a row is 35 px * 1.8). */
    static void drag(View wheel, int rows) {
        // 63 px is one row (35 * 1.8). A positive count drags upward, so 2 rows moves from y 300
        // to y 174.
        float y = 300, to = y - rows * 63;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, to, 0));
    }
}
