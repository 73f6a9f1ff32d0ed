/*
 * Drives the step-counted workout screens under Robolectric and checks what they show, speak,
 * cache locally and upload to the server behind the backend rule. Each test starts a screen for
 * one workout type, gives it steps, taps, holds and swipes, and then answers the end dialog. It
 * then reads the uploaded record from the server's sports list. setUp runs before each test, so
 * the list it reads is the one the test checks afterwards, and teardown stops whatever the test
 * started. The pause, resume, too-short and cancelled-end paths are checked on the indoor screen
 * and on the older lock-screen copy, and the voice screen only for its speech and shutdown.
 */
package com.drarolia.burn.sports;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.plan.IndoorActivity;
import com.drarolia.burn.activity.plan.LockScreenActivity;
import com.drarolia.burn.activity.plan.PolylineActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.server.SportApi;
import com.drarolia.burn.service.NativeDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Step-counted workouts: the indoor screen, the older lock-screen copy, and the voice test screen. */
@RunWith(RobolectricTestRunner.class)
public class IndoorWorkoutTest {
    /**
     * The server behind this rule holds the records the screens upload. sports is read from its
     * state, and an empty list means nothing was uploaded.
     */
    @Rule
    public BackendRule backend = new BackendRule();
    private Application app;
    private List<SportApi.Sport> sports;

    @Before
    public void setUp() throws Exception {
        Fx.reset(backend.server());
        app = RuntimeEnvironment.getApplication();
        sports = backend.server().state().sports;
        Fx.accelerometer();
        Fx.login();
    }

    @After
    public void tearDown() {
        Fx.stopAll();
    }

    @Test
    public void indoorWorkoutCountsStepsPausesAndUploads() throws Exception {
        // The second argument picks the workout type. "indoor" gives the 室内跑步 title and the
        // background asserted next.
        IndoorActivity a = Fx.start(IndoorActivity.class, "indoor").get();
        TextToSpeech tts = Fx.ttsReady();
        assertEquals("室内跑步", Fx.text(a, R.id.tv_sport_type));
        assertEquals(R.drawable.sports_bg_3, Fx.bg(a.findViewById(R.id.rela_parent)));
        Fx.ticking(a);
        // The start announcement is searched for in the whole spoken list rather than taken as the
        // last line.
        assertTrue(shadowOf(tts).getSpokenTextList().contains("开始运动!"));
        // sporttime is set on the screen directly so the pace can be checked. 600 s over 0.12 km
        // is 5000 s a km, or 83:20, and a few more seconds of ticking still match 83 or 84
        // minutes.
        Fx.setField(a, "sporttime", 600);
        Fx.steps(200);
        // 0.6 m a step; weight × km × 1.25 kcal for each step after the first metre (199 × 0.045).
        assertEquals("0.12", Fx.text(a, R.id.tv_distance));
        assertEquals("8.95", Fx.text(a, R.id.tv_sport_calories));
        assertTrue(Fx.text(a, R.id.tv_sport_avg_pace).matches("8[34]:\\d\\d"));
        // The running totals are cached locally while the workout is on. The same cache is empty
        // once the record is uploaded.
        assertEquals("0.12", NativeDataService.getInstance().loadSportInfo(app).get("activityDistance"));

        a.findViewById(R.id.lin_pause).performClick();
        assertEquals("运动已暂停!", shadowOf(tts).getLastSpokenText());
        // Steps during the pause are dropped, so the distance stays at 0.12.
        Fx.steps(20);
        assertEquals("0.12", Fx.text(a, R.id.tv_distance));
        a.findViewById(R.id.btn_go).performClick();
        // After 继续 the counting resumes: 210 counted steps × 0.6 m = 126 m, which shows rounded as
        // 0.13.
        Fx.steps(10);
        assertEquals("0.13", Fx.text(a, R.id.tv_distance));

        a.findViewById(R.id.lin_pause).performClick();
        // The end button needs a long hold; 1200 ms brings up the confirm dialog.
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        assertEquals("确定要结束运动吗？", Fx.dialogText());
        Fx.answer(true);
        Ui.waitFor(a::isFinishing);
        // The uploaded record carries the shown distance, the run type and exactly the calories
        // text on screen. The flag checked after it is expected to be set by then.
        assertEquals("0.13", sports.get(0).activityDistance);
        assertEquals("run", sports.get(0).runType);
        assertEquals(Fx.text(a, R.id.tv_sport_calories), sports.get(0).calories);
        assertTrue(SystemConfig.tokenchange_card);
        assertNull(NativeDataService.getInstance().loadSportInfo(app));
    }

    @Test
    public void lockPanelShortDistanceAndCancelledEnd() throws Exception {
        IndoorActivity a = Fx.start(IndoorActivity.class, "indoor").get();
        // A screen-off broadcast brings up the screen's own lock panel. settle gives the receiver
        // time to run first.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Ui.settle(50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_screen_lock).getVisibility());
        // A swipe reaching within 20 px of the right edge unlocks: the panel hides and the window
        // stops showing over the lock screen.
        Fx.swipe(a.findViewById(R.id.lin_unlock), a.getResources().getDisplayMetrics().widthPixels - 20);
        assertEquals(View.GONE, a.findViewById(R.id.lin_screen_lock).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Fx.ticking(a);
        Fx.setField(a, "sporttime", 300);
        // 300 s and 100 steps make 60 m, which the screen treats as too short to save.
        Fx.steps(100);
        a.findViewById(R.id.lin_pause).performClick();
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        assertEquals("运动距离太短啦！是否继续运动？", Fx.dialogText());
        // Answering yes here means continue. Counting resumes, and the next 100 steps bring the
        // total to 200 steps, or 0.12.
        Fx.answer(true);
        Fx.steps(100);
        assertEquals("0.12", Fx.text(a, R.id.tv_distance));
        // Ended while running, then cancelled: shown paused, and steps are not counted.
        Fx.hold(a.findViewById(R.id.btn_end), 1200);
        Fx.answer(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_afer_pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lin_pause).getVisibility());
        Fx.steps(20);
        assertEquals("0.12", Fx.text(a, R.id.tv_distance));
        // Neither end was confirmed, so no record reached the server.
        assertEquals(0, sports.size());
    }

    @Test
    public void lockScreenActivityCountsStepsAndUploads() throws Exception {
        // This copy takes its time and weight from SystemConfig statics instead of fields on the
        // screen.
        ActivityController<LockScreenActivity> c = Fx.start(LockScreenActivity.class, "walk");
        LockScreenActivity a = c.get();
        assertEquals("步行", Fx.text(a, R.id.tv_sport_type_lock));
        SystemConfig.sporttime = 600;
        SystemConfig.member_weight = 80;
        Fx.steps(200);
        assertEquals("0.12", Fx.text(a, R.id.tv_distance));
        // With weight 80, 80 × 0.12 × 1.25 = 12.00. This screen counts all 200 steps, with no
        // first-step offset.
        assertEquals("12.00", Fx.text(a, R.id.tv_sport_calories));
        assertTrue(Fx.text(a, R.id.tv_sport_avg_pace).matches("8[34]:\\d\\d"));
        // Ended while running, then cancelled: shown paused, and steps count again after 继续 only.
        Fx.hold(a.findViewById(R.id.btn_end), 3000);
        Fx.answer(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_afer_pause).getVisibility());
        // These 20 steps fall in the pause and are not counted. The 10 steps after 继续 make 210
        // steps, or 0.13.
        Fx.steps(20);
        a.findViewById(R.id.btn_go).performClick();
        Fx.steps(10);
        assertEquals("0.13", Fx.text(a, R.id.tv_distance));
        a.findViewById(R.id.lin_pause).performClick();
        Fx.hold(a.findViewById(R.id.btn_end), 3000);
        assertEquals("确定要结束运动吗？", Fx.dialogText());
        Fx.answer(true);
        // Confirming closes the dialog before the screen finishes.
        assertNull(Fx.dialogText());
        Ui.waitFor(a::isFinishing);
        assertEquals("0.13", sports.get(0).activityDistance);
        assertNull(NativeDataService.getInstance().loadSportInfo(app));
        // Destroying the screen must unregister its screen-off receiver; any receiver class named
        // ScreenListener left over fails the loop below.
        c.destroy();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(!w.getBroadcastReceiver().getClass().getName().contains("ScreenListener"));
        }
    }

    @Test
    public void polylineActivitySpeaks() {
        // The voice screen is started without a workout type.
        ActivityController<PolylineActivity> c = Fx.start(PolylineActivity.class, null);
        TextToSpeech tts = Fx.ttsReady();
        c.get().findViewById(R.id.btn_start).performClick();
        assertEquals("运动已开始", shadowOf(tts).getLastSpokenText());
        c.destroy();
        // Destroying the screen shuts its TextToSpeech down.
        assertTrue(shadowOf(tts).isShutdown());
    }
}
