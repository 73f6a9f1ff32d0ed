/*
 * Forwards screen on, screen off and unlock broadcasts to one ScreenStateListener. begin stores
 * the listener, registers an inner receiver on the given context and reports the current screen
 * state at once. unregisterListener removes that receiver; it needs a matching earlier begin on
 * the same object.
 */
package com.drarolia.burn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Reports screen on/off and unlock to a workout screen. These broadcasts can only be received by
 * a receiver registered at run time, so begin() registers one on the given context.
 */
public class ScreenListener {

    private Context mContext;
    private ScreenBroadcastReceiver mScreenReceiver;
    private ScreenStateListener mScreenStateListener;

    /**
     * Creates the receiver up front so that begin and unregisterListener act on the same receiver
     * object.
     */
    public ScreenListener(Context context) {
        mContext = context;
        mScreenReceiver = new ScreenBroadcastReceiver();
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // No null check is needed here, because the receiver is registered only in begin,
                // after the listener is stored.
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mScreenStateListener.onUserPresent();
            }
        }
    }

    /**
     * Starts listening and reports the current screen state once.
     */
    public void begin(ScreenStateListener listener) {
        // Stored before registration, so a broadcast arriving right away finds a listener.
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the given context; it keeps delivering until unregisterListener runs on
        // that same context.
        mContext.registerReceiver(mScreenReceiver, filter);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Reports the current state at once, since no broadcast arrives for a state that already
        // holds. For example, a call while the screen is lit gives onScreenOn right away.
        if (pm.isInteractive()) {
            mScreenStateListener.onScreenOn();
        } else {
            mScreenStateListener.onScreenOff();
        }
    }

    /**
     * Calling this without an earlier begin, or twice, makes Android throw
     * IllegalArgumentException for an unknown receiver.
     */
    public void unregisterListener() {
        mContext.unregisterReceiver(mScreenReceiver);
    }
}
