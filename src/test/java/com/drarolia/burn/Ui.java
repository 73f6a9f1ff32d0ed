package com.drarolia.burn;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: runs the main looper while background work (AsyncTask, HTTP) finishes. */
public final class Ui {
    private Ui() {
    }

    /** Runs the main looper (its clock moving with real time)  until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second limit is real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // One 20 ms step on the looper clock runs the tasks due by then, such as AsyncTask
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            // Real time for background threads to progress, keeping both clocks in step.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time on its clock, giving background work as long in real time. */
    public static void settle(long millis) throws Exception {
        // For example, settle(2500) makes 125 steps of 20 ms.
        for (long done = 0; done < millis; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown() also checks the ancestors, so hidden subtrees are skipped whole.
        if (!v.isShown()) {
            return;
        }
        // TextViews with empty text are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
