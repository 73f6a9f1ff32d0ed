package com.drarolia.burn.sports;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.LoginActivity;
import com.drarolia.burn.activity.plan.SportingActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.server.BackendServer;
import com.drarolia.burn.service.AccountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the sports tests: static state, a user of the stand-in, fixes, touches. */
final class Fx {
    /**
     * These must match the user that reset() registers, for login() and loginOnScreen().
     */
    static final String PHONE = "13800138000", PASSWORD = "secret88";
    /** "longitude,latitude" of the start, near Hangzhou in weather.json. */
    static final double LNG = 120.15, LAT = 30.27;
    /**
     * Never reset, so fix and sensor times keep rising across tests.
     */
    private static long elapsed, sensorTime;
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private Fx() {
    }

    /** Resets the singletons and statics the sport screens read; registers the user. */
    static BackendServer.User reset(BackendServer server) throws Exception {
        // FileProvider keeps its roots across tests, but each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Login.getInstance().setAccess_token(null);
        // The location is written as "longitude,latitude", giving "120.15,30.27".
        SystemConfig.location = LNG + "," + LAT;
        SystemConfig.serviceIntent = null;
        SystemConfig.tokenchange_card = false;
        SystemConfig.member_weight = 60;
        SystemConfig.sporttime = 0;
        SystemConfig.sportdistance = 0;
        SystemConfig.sportCalorie = 0;
        SystemConfig.sportV = 0;
        // A static handler left by an earlier screen would receive this test's messages.
        SportingActivity.mHandler = null;
        WeatherRealtimeDto.setList(null);
        UserInfo.getInstance().setUserId(null);
        // Resetting makes the last created engine belong to this test.
        ShadowTextToSpeech.reset();
        BackendServer.User u = new BackendServer.User();
        u.userId = "501";
        u.phone = PHONE;
        u.password = PASSWORD;
        u.nickName = "晨跑者";
        // Users are keyed by their userId.
        server.state().users.put(u.userId, u);
        return u;
    }

    /** Logs in through the account service, as the login screen does. */
    static void login() {
        Map<String, Object> m = new HashMap<String, Object>();
        // The account service logs in with the phone number plus "@burn" as the user name.
        m.put("username", PHONE + "@burn");
        m.put("password", PASSWORD);
        m.put("grant_type", "password");
        AccountService.getInstance().doLogin(m, RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication());
    }

    /** Fills and sends the login screen started with the given intent, until it closes. */
    static void loginOnScreen(Intent intent) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_mobile)).setText(PHONE);
        ((EditText) login.findViewById(R.id.edt_login_pwd)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // Login completes asynchronously, so the test waits until the screen closes.
        Ui.waitFor(login::isFinishing);
    }

    /** The next started activity of the given class, skipping others (services, settings). */
    static Intent started(Activity a, Class<?> cls) {
        return started(a, cls.getName());
    }

    /** The next started activity of the given class name or action. */
    static Intent started(Activity a, String what) {
        Intent i;
        // Each intent looked at is taken off the queue, including the ones skipped. Returns null
        // once none match.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (what.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(what)) {
                return i;
            }
        }
        return null;
    }

    /** A GPS fix; fixes are one second apart in elapsed time, as the service's min interval asks. */
    static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(12.5);
        l.setTime(time);
        l.setAccuracy(5);
        // Each fix is at least 1100 ms after the last one and never behind the device clock.
        // Example: last fix at 5000 ms with the clock at 4000 gives 6100 ms, set as 6,100,000,000
        // ns.
        elapsed = Math.max(elapsed + 1100, SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(elapsed * 1000000L);
        return l;
    }

    static void simulate(Location l) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Gives the listeners time to handle the fix.
        Ui.settle(50);
    }

    /** The text-to-speech engine reports ready, so TtsUtil speaks. */
    static TextToSpeech ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports itself ready, so the init callback is called by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Waits for the workout clock's first tick (4 s after the start, on a real timer). */
    static void ticking(Activity a) throws Exception {
        // Waits in real time until the clock leaves 00:00:00.
        Ui.waitFor(() -> !"00:00:00".equals(text(a, R.id.tv_time)));
    }

    /** Adds an accelerometer to the device, for the step counter. */
    static void accelerometer() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Shakes the accelerometer through n steps, 450 ms apart (on the looper clock, too). */
    static void steps(int n) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < n; i++) {
            // Each step is a z reading of 8, 12.5 and 8, 150 ms apart in sensor time
            // (nanoseconds), so 3 × 150 ms = 450 ms per step, matching the looper advance below.
            for (float z : new float[]{8f, 12.5f, 8f}) {
                sensorTime += 150000000L;
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(acc).setValues(new float[]{0f, 0f, z}).setTimestamp(sensorTime).build());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        }
    }

    /** Holds the view down for the given time, then lifts the finger. */
    static void hold(View v, long millis) throws Exception {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Ui.settle(millis);
        // The up event is stamped millis after the down, so the press reads as held for that long.
        v.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 5, 5, 0));
        Ui.settle(300);
    }

    /** Swipes right over the view by dx pixels. */
    static void swipe(View v, int dx) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Only a down and an up are sent, with no move events in between.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    /** Clicks the confirm (true) or cancel button of the shown NormalDialog. */
    static void answer(boolean confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(confirm ? R.id.tv_dialog_normal_confirm : R.id.tv_dialog_normal_cancel).performClick();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is closed.
        return d == null || !d.isShowing() ? null
                : ((TextView) d.findViewById(R.id.tv_dialog_normal_content)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The resource an ImageView or a background was set from. */
    static int res(ImageView v) {
        // The shadow drawable records the resource it was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, String sportType) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Without a sport type the extra is left out entirely.
        if (sportType != null) {
            i.putExtra("sportType", sportType);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        // Kept so stopAll() can destroy it after the test.
        screens.add(c);
        return c;
    }

    /** Destroys the screens a test started, so their timers do not tick into the next test. */
    static void stopAll() {
        for (ActivityController<?> c : screens) {
            try {
                // Destroying a screen the test already destroyed throws. That exception is caught
                // and ignored.
                c.destroy();
            } catch (RuntimeException alreadyDestroyed) {
                // destroyed by the test
            }
        }
        screens.clear();
    }
}
