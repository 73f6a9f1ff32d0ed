/*
 * Drives the sport tab of MainActivity under Robolectric against the BackendRule server and checks
 * the server's uploaded sports list. setUp resets fixtures through Fx before it reads server
 * state, and it grants fine location so that Start reaches a workout screen unless a test changes
 * GPS or permission. leaveWorkout seeds the two stores that make up an unfinished workout: totals
 * through NativeDataService and track rows through DBHelper. stored() reports whether either store
 * still holds data, so a wait on !stored() needs both cleared. The unfinished-workout tests then
 * build MainActivity, answer the dialog it shows, and inspect the uploads on the server.
 */
package com.drarolia.burn.sports;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.activity.plan.IndoorActivity;
import com.drarolia.burn.activity.plan.SportingActivity;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.server.SportApi;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.tool.DBHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sport tab: sport choice, start, forecast, and the unfinished workout left from last time. */
@RunWith(RobolectricTestRunner.class)
public class SportTabTest {
    /**
     * Supplies the server whose state() the tests inspect; uploads from the app land in its sports
     * list.
     */
    @Rule
    public BackendRule backend = new BackendRule();
    private Application app;
    /**
     * Read once in setUp after the reset; the tests that wait on its size rely on it reflecting
     * uploads made later in the test.
     */
    private List<SportApi.Sport> sports;

    @Before
    public void setUp() throws Exception {
        // Runs first so that the sports list read below belongs to the fresh server state.
        Fx.reset(backend.server());
        app = RuntimeEnvironment.getApplication();
        sports = backend.server().state().sports;
        // Granted by default so that Start goes straight to a workout;
        // startAsksForGpsThenForPermission revokes it to reach the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private MainActivity main() {
        // setup() runs create, start and resume, and the unfinished-workout dialog is already up
        // when this returns, which is why the tests read Fx.dialogText() right after calling
        // main().
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View sportTab(MainActivity main) {
        // The fragment only exists after its tab is clicked, so it is looked up by tag after the
        // click rather than before.
        main.findViewById(R.id.tv_main_tab_sport).performClick();
        return main.getSupportFragmentManager().findFragmentByTag("SportFragment").getView();
    }

    /** A workout left behind: its totals in the store and `rows` track rows. */
    private void leaveWorkout(String km, int rows) {
        // Totals are stored as strings; movingTime "1260" comes back from the server as the int
        // 1260, and the km string decides whether the workout is offered (0.06 is offered, 0.05 is
        // not).
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("calories", "88.20");
        m.put("movingTime", "1260");
        m.put("avgPace", "5:15");
        m.put("activityDistance", km);
        m.put("runType", "walk");
        NativeDataService.getInstance().saveSportInfo(app, m);
        DBHelper db = new DBHelper(app);
        for (int i = 0; i < rows; i++) {
            // Each row is a JSON array string, and i changes the first field and the time so that
            // rows differ, e.g. i = 2 gives "30.272" and "08:00:02"; the time keeps two-digit
            // seconds only while rows is at most 10.
            db.mapDataToSql("[\"30.27" + i + "\",\"120.15\",\"12.5\",\"1\",\"0\",\"0\",\"08:00:0" + i + "\",\"0\"]");
        }
    }

    private boolean stored() {
        // True while either store holds anything, so it turns false only once the totals and every
        // track row are gone.
        return NativeDataService.getInstance().loadSportInfo(app) != null || new DBHelper(app).quereyMapData(app).size() > 0;
    }

    @Test
    public void picksSportShowsForecastAndStartsWorkout() throws Exception {
        MainActivity main = main();
        View tab = sportTab(main);
        // The forecast arrives asynchronously; once the temperature ends in ℃ the other forecast
        // fields are checked without waiting again.
        Ui.waitFor(() -> Fx.text(tab, R.id.tv_temperature3).endsWith("℃"));
        assertTrue(Fx.text(tab, R.id.tv_time1).endsWith(":00"));
        assertTrue(Fx.text(tab, R.id.tv_pm2).matches("\\d+"));
        assertTrue(Fx.res((ImageView) tab.findViewById(R.id.img_skycon1)) != 0);

        tab.findViewById(R.id.img_sport_walk).performClick();
        // Choosing walk swaps the walk icon to its _g drawable, sets the run icon to _w and moves
        // the background to sports_bg_2.
        assertEquals(R.drawable.sport_walk_g, Fx.res((ImageView) tab.findViewById(R.id.img_sport_walk)));
        assertEquals(R.drawable.sport_run_w, Fx.res((ImageView) tab.findViewById(R.id.img_sport_run)));
        assertEquals(R.drawable.sports_bg_2, Fx.bg(tab.findViewById(R.id.rela_parent)));
        tab.findViewById(R.id.lin_start).performClick();
        // Fx.started gives the intent started for that activity class; Start after choosing walk
        // carries sportType "walk".
        Intent walk = Fx.started(main, SportingActivity.class);
        assertEquals("walk", walk.getStringExtra("sportType"));

        // Indoor leads to a different activity than walk and uses sports_bg_3, while the same
        // lin_start button is pressed.
        tab.findViewById(R.id.img_sport_indoor).performClick();
        assertEquals(R.drawable.sports_bg_3, Fx.bg(tab.findViewById(R.id.rela_parent)));
        tab.findViewById(R.id.lin_start).performClick();
        assertEquals("indoor", Fx.started(main, IndoorActivity.class).getStringExtra("sportType"));
    }

    @Test
    public void startAsksForGpsThenForPermission() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, Start shows a toast and opens the location settings screen rather than a
        // workout.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = main();
        sportTab(main).findViewById(R.id.lin_start).performClick();
        assertEquals("系统检测到未开启GPS定位服务", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on, the denied permission is what stops the start: request code 123 is asked
        // for and SportingActivity is never started.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sportTab(main).findViewById(R.id.lin_start).performClick();
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(Fx.started(main, SportingActivity.class));
    }

    @Test
    public void unfinishedWorkoutIsOfferedAndUploaded() throws Exception {
        Fx.login();
        leaveWorkout("4.21", 5);
        // saveSportInfo records a "time" value in these preferences; it is read before main() so
        // the uploaded sp.time can be compared with it.
        long left = app.getSharedPreferences("native_info_sport", 0).getLong("time", 0);
        main();
        assertEquals("发现您还有上次未结束的运动，是否继续？", Fx.dialogText());
        // Logged in and answering yes uploads the workout and then clears both stores.
        Fx.answer(true);
        Ui.waitFor(() -> !stored());
        SportApi.Sport sp = sports.get(0);
        assertEquals("4.21", sp.activityDistance);
        assertEquals("walk", sp.runType);
        assertEquals(1260, sp.movingTime);
        assertEquals(left, sp.time);
        // mapDataList joins the track rows; five rows give four "]," separators, so the split
        // yields five pieces.
        assertEquals(5, sp.mapDataList.split("\\],").length);
        assertEquals("数据已上传", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unfinishedWorkoutUploadsAfterLogin() throws Exception {
        // Not logged in and with no track rows, so the upload must wait for a login.
        leaveWorkout("2.00", 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Fx.answer(true);
        Intent login = Fx.started(c.get(), LoginActivity.class);
        // The activity is stopped while the login screen runs and then restarted and resumed,
        // which is the point where the pending upload goes out.
        c.pause().stop();
        Fx.loginOnScreen(login);
        c.restart().start().resume();
        Ui.waitFor(() -> sports.size() == 1);
        assertEquals("2.00", sports.get(0).activityDistance);
        // With zero track rows the upload carries an empty mapDataList.
        assertEquals("", sports.get(0).mapDataList);
        Ui.waitFor(() -> !stored());
    }

    @Test
    public void unfinishedCheckOffersOnlyWorkoutsOverFiftyMetres() throws Exception {
        // A short track (three rows) is still offered; "放弃" clears it.
        leaveWorkout("0.06", 3);
        main();
        assertEquals("发现您还有上次未结束的运动，是否继续？", Fx.dialogText());
        // Declining clears both stores without uploading anything.
        Fx.answer(false);
        assertTrue(!stored());

        // 0.05 km is exactly fifty metres and is not offered; the leftover data is still cleared
        // and nothing reaches the server.
        leaveWorkout("0.05", 6);
        main();
        assertNull(Fx.dialogText());
        assertTrue(!stored());
        assertEquals(0, sports.size());
    }
}
