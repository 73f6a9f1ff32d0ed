/*
 * Drives the outdoor workout screen under Robolectric by feeding it location fixes. It checks the
 * distance, pace, calories, track rows, the pause, lock and map panels, and the upload. Every test
 * first calls start. start builds the screen, checks that the service it asked for is the reminder
 * service, and runs that service by hand, as the system would. After that, walk sends fixes 0.001°
 * north, 30 s apart, so n gaps make n × STEP_M metres. The answer to the end dialog decides
 * between uploading, logging in first, continuing or dropping the workout, and the server's sports
 * list shows what arrived.
 */
package com.drarolia.burn.sports;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.plan.SportingActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.server.SportApi;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.RemindService;
import com.drarolia.burn.tool.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The outdoor workout: fixes from the location service make the track, totals and upload. */
@RunWith(RobolectricTestRunner.class)
public class OutdoorWorkoutTest {
    /** 0.001° of latitude on the screen's sphere (6378137 m), rounded as the screen does. */
    private static final double STEP_M = 111.3195;
    /**
     * The server behind this rule holds the uploaded records, which are read through sports.
     */
    @Rule
    public BackendRule backend = new BackendRule();
    private Application app;
    private List<SportApi.Sport> sports;
    /**
     * c, a and tts are set only by start, so each test calls start before it touches the screen,
     * its service or its speech.
     */
    private ActivityController<SportingActivity> c;
    private SportingActivity a;
    private TextToSpeech tts;
    /**
     * The stamp of fix 0. Fix i is stamped i × 30 000 ms later.
     */
    private long t0 = 1700000000000L;

    @Before
    public void setUp() throws Exception {
        Fx.reset(backend.server());
        app = RuntimeEnvironment.getApplication();
        sports = backend.server().state().sports;
        // Fine location is granted up front. setUp does not log in, which is why the first test
        // goes through the login screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the screen and the location service it asked for, as the system would. */
    private void start(String type) throws Exception {
        c = Fx.start(SportingActivity.class, type);
        a = c.get();
        tts = Fx.ttsReady();
        // Robolectric does not run a started service on its own. The intent the screen sent is
        // taken here and used to create and start the service by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RemindService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(RemindService.class, service).create().startCommand(0, 1);
    }

    /** Fixes going north 0.001° each, 30 s apart. */
    private void walk(int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            // Fix i lies at LAT + i × 0.001° with the same longitude. Consecutive fixes are
            // therefore STEP_M apart.
            Fx.simulate(Fx.fix(Fx.LAT + i * 0.001, Fx.LNG, t0 + i * 30000L));
        }
    }

    private String spoken() {
        // Gives only the latest utterance; tests that need an earlier one search the whole list
        // instead.
        return shadowOf(tts).getLastSpokenText();
    }

    @After
    public void tearDown() {
        Fx.stopAll();
    }

    @Test
    public void outdoorWorkoutIsTrackedAndUploadedAfterLogin() throws Exception {
        // There is no login in this test, so confirming the end goes through the login screen
        // before the upload.
        start("bike");
        assertEquals("骑车", Fx.text(a, R.id.tv_sport_type_lock));
        Fx.ticking(a);
        assertTrue(shadowOf(tts).getSpokenTextList().contains("开始运动!"));
        walk(0, 4);
        // Four fixes make three gaps: 3 × 111.3195 = 333.9585 m, shown as 0.33 on both the main
        // panel and the lock panel.
        assertEquals("0.33", Fx.text(a, R.id.tv_distance));
        assertEquals("0.33", Fx.text(a, R.id.tv_distance_lock));
        // Each fix is stored locally as a row while counting. These rows become the uploaded track
        // and are cleared once it is sent.
        assertEquals(4, new DBHelper(app).quereyMapData(app).size());
        assertEquals("0.33", NativeDataService.getInstance().loadSportInfo(app).get("activityDistance"));

        a.findViewById(R.id.lin_pause).performClick();
        assertEquals("运动已暂停!", spoken());
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        // Holding the end button speaks a summary that opens with the distance, before the dialog
        // is answered.
        assertTrue(spoken().startsWith("本次运动共计0.33公里"));
        assertEquals("确定要结束运动吗？", Fx.dialogText());
        Fx.answer(true);
        Intent login = Fx.started(a, LoginActivity.class);
        // The screen goes through pause and stop while the login screen is in front, then back
        // through restart, start and resume. The finish is only awaited after that return.
        c.pause().stop();
        Fx.loginOnScreen(login);
        c.restart().start().resume();
        Ui.waitFor(a::isFinishing);
        SportApi.Sport sp = sports.get(0);
        assertEquals("bike", sp.runType);
        assertEquals("0.33", sp.activityDistance);
        assertEquals(Fx.text(a, R.id.tv_sport_calories), sp.calories);
        // The track is a JSON array of string arrays, one row per fix, in order.
        String[][] rows = new com.google.gson.Gson().fromJson(sp.mapDataList, String[][].class);
        assertEquals(4, rows.length);
        // Row 1 is fix 1, 0.001° north of fix 0. Column 4 holds its distance from the previous
        // fix, exactly STEP_M as a string.
        assertEquals("30.271", rows[1][0]);
        assertEquals("12.5", rows[1][2]);
        assertEquals(String.valueOf(STEP_M), rows[1][4]);
        assertTrue(SystemConfig.tokenchange_card);
        assertNull(NativeDataService.getInstance().loadSportInfo(app));
        assertEquals(0, new DBHelper(app).quereyMapData(app).size());
    }

    @Test
    public void distancePaceAndCaloriesComeFromTheFixes() throws Exception {
        start("run");
        Fx.ticking(a);
        Fx.setField(a, "sporttime", 500);
        walk(0, 3);
        // t is the clock after the third fix. The fourth fix may land one tick later, so both t
        // and t + 1 are accepted below.
        int t = (Integer) Fx.field(a, "sporttime");
        walk(3, 4);
        // 333.9585 m; calories are weight × km × 1.25 whatever the time between fixes.
        assertEquals("25.05", Fx.text(a, R.id.tv_sport_calories));
        String pace = Fx.text(a, R.id.tv_sport_avg_pace);
        // For example, 500 s over 333.9585 m: 8.3333 min ÷ 0.3339585 km = 24.95 min, which is 1497
        // s and shows as 24:57.
        assertTrue(pace, pace.equals(pace(t, 3 * STEP_M)) || pace.equals(pace(t + 1, 3 * STEP_M)));
        // The map panel shows the same pace text.
        assertEquals(pace, Fx.text(a, R.id.tv_sport_avg_pace_map));
    }

    /** Minutes and seconds per km. */
    private static String pace(int seconds, double metres) {
        // The minutes per km are rounded half up to two places first, and only then turned into
        // whole seconds.
        double min = new BigDecimal(seconds / 60.0).divide(new BigDecimal(metres / 1000), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
        long s = Math.round(min * 60);
        // Seconds are zero-padded, so 1497 s becomes 24:57 and 61 s becomes 1:01.
        return s / 60 + ":" + String.format("%02d", s % 60);
    }

    @Test
    public void pauseStopsCountingButKeepsAppLocation() throws Exception {
        start("run");
        // Two fixes make one gap, 111.3 m, shown as 0.11.
        walk(0, 2);
        a.findViewById(R.id.lin_pause).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_afer_pause).getVisibility());
        // Fixes 2 to 4 arrive while paused. They are not counted, yet the app's last location
        // follows them and the location service is not stopped.
        walk(2, 5);
        assertEquals("0.11", Fx.text(a, R.id.tv_distance));
        assertNull(shadowOf(app).getNextStoppedService());
        // Stored as longitude, then latitude, taken from fix 4.
        assertEquals((Fx.LNG) + "," + (Fx.LAT + 0.004), SystemConfig.location);

        a.findViewById(R.id.btn_go).performClick();
        assertEquals("继续运动!", spoken());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_pause).getVisibility());
        walk(5, 6);
        // The first fix after the pause is measured from the last one before it.
        assertEquals("0.56", Fx.text(a, R.id.tv_distance));
    }

    @Test
    public void mapPanelLockPanelAndShortDistance() throws Exception {
        start("walk");
        walk(0, 2);
        // This fix returns to the start, so the track is 2 × 111.3195 = 222.6 m while both ends
        // are equal.
        Fx.simulate(Fx.fix(Fx.LAT, Fx.LNG, t0 + 90000));
        a.findViewById(R.id.img_map).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_screen_map).getVisibility());
        assertEquals("0.22", Fx.text(a, R.id.tv_distance_map));
        // The map shows the whole track, not the box of its two (equal) ends.
        LatLng mid = a.gpsToGaode(new LatLng(Fx.LAT + 0.0005, Fx.LNG));
        assertEquals(mid.latitude, ((AMap) Fx.field(a, "aMap")).getCameraPosition().target.latitude, 1e-4);
        a.findViewById(R.id.img_narrow).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rela_parent).getVisibility());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Ui.settle(50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_screen_lock).getVisibility());
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // While the lock panel is up, the window is flagged to show over the lock screen.
        assertTrue((a.getWindow().getAttributes().flags & flags) != 0);
        // A 100 px swipe is too short and leaves the panel up. Only the near-full-width swipe
        // below unlocks it and clears the flag.
        Fx.swipe(a.findViewById(R.id.lin_unlock), 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_screen_lock).getVisibility());
        Fx.swipe(a.findViewById(R.id.lin_unlock), a.getResources().getDisplayMetrics().widthPixels - 20);
        assertEquals(View.GONE, a.findViewById(R.id.lin_screen_lock).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & flags);

        // 222 m in only three rows: too short; "继续" goes on, "结束" drops the workout.
        a.findViewById(R.id.lin_pause_map).performClick();
        Fx.hold(a.findViewById(R.id.btn_end_map), 1200);
        assertEquals("运动距离太短啦！是否继续运动？", Fx.dialogText());
        Fx.answer(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_pause).getVisibility());
        a.findViewById(R.id.lin_pause).performClick();
        // A 300 ms hold is too short for the dialog and only shows the 长按结束 toast.
        Fx.hold(a.findViewById(R.id.btn_end), 300);
        assertEquals("长按结束", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        // Answering no here drops the workout. The screen finishes at once, the cached totals are
        // cleared and nothing is uploaded.
        Fx.answer(false);
        assertTrue(a.isFinishing());
        assertNull(NativeDataService.getInstance().loadSportInfo(app));
        assertEquals(0, sports.size());
    }

    @Test
    public void cancellingTheEndShowsThePausedWorkout() throws Exception {
        // Logged in first, so confirming the end uploads without the login screen.
        Fx.login();
        start("run");
        // Five fixes make four gaps: 445.278 m, shown as 0.45.
        walk(0, 5);
        // Ended while running: the full ring stops the clock and the counting.
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        Fx.answer(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_afer_pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lin_pause).getVisibility());
        // The end button's ring is reset to 0, and the screen's timer field is cleared to null.
        assertEquals(0, (int) (Integer) Fx.field(a.findViewById(R.id.btn_end), "progress"));
        assertNull(Fx.field(a, "timer"));
        // Fixes 5 and 6 arrive while paused and leave the distance at 0.45.
        walk(5, 7);
        assertEquals("0.45", Fx.text(a, R.id.tv_distance));
        // Ended again, now with the upload.
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        // This time the answer confirms, so the record is uploaded with the distance held at the
        // pause.
        Fx.answer(true);
        Ui.waitFor(a::isFinishing);
        assertEquals("0.45", sports.get(0).activityDistance);
    }
}
