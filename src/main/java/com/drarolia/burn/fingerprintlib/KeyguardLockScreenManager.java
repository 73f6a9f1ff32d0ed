package com.drarolia.burn.fingerprintlib;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Holds the system KeyguardManager for the lock-screen password check that backs up the
 * fingerprint check.
 */
public class KeyguardLockScreenManager {

    private KeyguardManager mKeyguardManager;

    public KeyguardLockScreenManager(Context context) {
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Drops the service reference; the object is not usable afterwards.
     */
    public void onDestroy() {
        mKeyguardManager = null;
    }
}
