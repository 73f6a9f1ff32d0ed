package com.drarolia.burn.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the alarm reminder as a system overlay window above other apps (needs the
 * SYSTEM_ALERT_WINDOW permission). One overlay at a time: a new show replaces the last one.
 */
public class FloatingFunc {

    /**
     * Only one reference is kept, so show() must remove the previous overlay before adding
     * another.
     */
    private static View floatView; // overlay shown last, removed by close()

    @SuppressWarnings("deprecation")
    public static void show(Context context, View view) {
        close(context);
        // The application context's WindowManager keeps the overlay independent of any Activity.
        // close() uses the same one to remove it.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O, apps may only add overlays as TYPE_APPLICATION_OVERLAY. TYPE_PHONE is
        // used below O.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        // Touches outside the panel go to whatever is below; the screen is woken for the alarm.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        // Without overlay permission addView throws, so check Waiter.isFloatWindowOpAllowed first.
        wm.addView(view, params);
        // Assigned only after a successful add, so a failed add leaves nothing for close() to
        // remove.
        floatView = view;
    }

    public static void close(Context context) {
        if (floatView != null) {
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(floatView);
            floatView = null;
        }
    }
}
