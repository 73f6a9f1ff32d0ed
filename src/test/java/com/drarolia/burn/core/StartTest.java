/*
 * Launches screens against BackendRule's backend. It follows the splash screen into MainActivity
 * and its tabs, checks that pressing back on the splash cancels the hand-over, and opens every
 * activity listed in the package. nextScreen skips started intents that carry no component, so
 * only screen changes are compared.
 */
package com.drarolia.burn.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.IndexActivity;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.server.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start path, and every screen of the manifest opening. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static Intent nextScreen(Activity activity) {
        Intent next;
        // Intents are drained until one names a component; null means no screen was started.
        do { // permission requests come without a component
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void splashHandsOverToMainWhoseTabsShow() throws Exception {
        IndexActivity splash = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Right after setup the splash has started no screen. After 2200 ms it starts MainActivity
        // and finishes itself.
        assertNull(nextScreen(splash));
        Ui.settle(2200);
        Intent next = nextScreen(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        int[] tabs = {R.id.tv_main_tab_home, R.id.tv_main_tab_sport, R.id.tv_main_tab_my};
        String[] tags = {"HomeFragment", "SportFragment", "MyFragment"};
        // Tabs are clicked from My back to Home. After each click exactly the matching tag must be
        // visible, and a tag that is not found ends the test with an exception.
        for (int i = 2; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            Ui.settle(100);
            for (int j = 0; j < tags.length; j++) {
                assertEquals(tags[j], i == j, main.getSupportFragmentManager().findFragmentByTag(tags[j]).isVisible());
            }
        }
        // a second start (HttpService after a failed request) keeps the same screen
        controller.newIntent(new Intent(main, MainActivity.class));
        // The loop ends on Home, so this checks that the new intent leaves the shown tab as it
        // was.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("HomeFragment").isVisible());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<IndexActivity> splash = Robolectric.buildActivity(IndexActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Three seconds passes the splash's 2200 ms wait, so any delayed start would have run by
        // now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextScreen(splash.get()));
    }

    @Test
    public void everyScreenOpens() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] screens = pm.getPackageInfo("com.drarolia.burn", PackageManager.GET_ACTIVITIES).activities;
        // At least 33 screens are expected, so a manifest that lists fewer fails here.
        assertTrue(screens.length >= 33);
        // A wallet address must be set for the wallet screens to open.
        SystemConfig.address = "0xabc"; // the wallet screens open once a wallet exists
        for (ActivityInfo info : screens) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // the extras these screens' callers always give
            intent.putExtra("log", new MetroCoinLog());
            // Every screen gets both extras; screens that do not read them are unaffected.
            intent.putExtra("action", "password");
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            // The 50 ms settle lets posted work run before the window is checked.
            Ui.settle(50);
            assertTrue(info.name, screen.getWindow().getDecorView().isShown());
        }
    }
}
