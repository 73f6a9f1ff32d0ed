/*
 * Walks the app from launch to its main tabs in a Robolectric run, with the backend provided
 * through BackendRule. It grants location permissions and sets a GPS fix, starts IndexActivity
 * with a launcher intent, runs the service it asked for, and lets the main looper advance while
 * background work finishes. It then opens the activity the splash started, clicks each of three
 * tabs, prints the texts shown and draws the window into a PNG file. The qualifiers fix the screen
 * at 360x640 dp at xhdpi, and native graphics mode makes the drawing produce real pixels.
 */
package com.drarolia.burn;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drarolia.burn.activity.IndexActivity;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.server.BackendRule;
import com.drarolia.burn.service.RemindService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the launcher's part. Starts the backend stand-in, launches IndexActivity as the
 * launcher does, lets the splash run, follows it into MainActivity, prints each tab's visible texts
 * and writes a PNG of each tab to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    /**
     * JUnit applies the rule around the test.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void start() throws Exception {
        // the device: location allowed, and the GPS knows where it is (Shanghai)
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application shadow, so permission checks for location pass without a
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.47);
        fix.setLatitude(31.23);
        fix.setTime(System.currentTimeMillis());
        // Stamped with the current time and set as the GPS provider's last known location on the
        // shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes it visible.
        IndexActivity splash = Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
        // the system runs the service the splash starts
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RemindService.class, service).create().startCommand(0, 1);
        // Advances the looper clock 2.5 s in 20 ms steps, sleeping as long in real time so
        // background threads can finish too.
        Ui.settle(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Intents without a component, such as permission requests, are passed over until the
        // splash's activity intent comes up.
        while (next.getComponent() == null) { // the permission request comes first
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("splash started: " + next.getComponent().getClassName());
        // Built with the splash's own intent so any extras it set reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Tab ids and file names are paired by index.
        int[] tabs = {R.id.tv_main_tab_home, R.id.tv_main_tab_sport, R.id.tv_main_tab_my};
        String[] names = {"home", "sport", "my"};
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int i = 0; i < tabs.length; i++) {
            // Clicks the tab, then gives its loads 1.5 s to finish before the window is read.
            main.get().findViewById(tabs[i]).performClick();
            Ui.settle(1500);
            View root = main.get().getWindow().getDecorView();
            System.out.println("== tab " + names[i] + ": " + Ui.texts(root));
            // Sized to the decor view: 720x1280 px under the configured qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, names[i] + ".png");
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("   wrote " + png);
        }
    }
}
