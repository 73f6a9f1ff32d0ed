/*
 * Wraps the system fingerprint check. The manager is fetched only on API 23 and above, and every
 * use is guarded against its absence. startAuthenticate opens a check with a fresh cancellation
 * signal and tracks it with mIsAuthenticating. The system callback clears that flag on success or
 * error and forwards each event to the listener set through setFingerprintManager.
 * cancelAuthenticate and onDestroy end the check; onDestroy also drops the listener and manager,
 * so the object is not reused afterwards.
 */
package com.drarolia.burn.fingerprintlib.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.drarolia.burn.fingerprintlib.FPLog;

/**
 * Fingerprint check through the system FingerprintManager. Results arrive on the main thread
 * through IFingerprintResultListener (set with setFingerprintManager).
 */
@SuppressWarnings("deprecation")
public class FingerprintCore {

    /**
     * Null below API 23 and after onDestroy. isSupport and isHasEnrolledFingerprints report false
     * in that case.
     */
    private FingerprintManager mFingerprintManager;
    private CancellationSignal mCancellationSignal;
    private IFingerprintResultListener mFpResultListener;
    /**
     * True from a start that did not throw until success, error or cancel. A plain failed match
     * leaves it set, because the sensor keeps listening.
     */
    private boolean mIsAuthenticating;

    public interface IFingerprintResultListener {
        void onAuthenticateSuccess();

        /** A finger was not recognised (helpId -1) or the sensor asked for another try. */
        void onAuthenticateFailed(int helpId);

        /** The check stopped: cancelled, too many tries, hardware error. */
        void onAuthenticateError(int errMsgId);

        void onStartAuthenticateResult(boolean isSuccess);
    }

    private final FingerprintManager.AuthenticationCallback mAuthCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Cleared before the listener runs, so a listener that calls isAuthenticating sees
            // false.
            mIsAuthenticating = false;
            if (mFpResultListener != null) {
                mFpResultListener.onAuthenticateSuccess();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // A finger that was not recognised does not end the check, so the flag stays true and
            // the user may try again; -1 tells the listener it is this case rather than a help
            // code.
            if (mFpResultListener != null) {
                mFpResultListener.onAuthenticateFailed(-1);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            FPLog.log("onAuthenticationHelp " + helpMsgId + " " + helpString);
            if (mFpResultListener != null) {
                // Help codes share the failed path with the plain failure, so the listener can
                // tell them apart only by a value other than -1.
                mFpResultListener.onAuthenticateFailed(helpMsgId);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            FPLog.log("onAuthenticationError " + errMsgId + " " + errString);
            // An error ends the check, including one caused by cancelAuthenticate; the flag drops
            // here as well.
            mIsAuthenticating = false;
            // The listener is gone after onDestroy, when the cancel itself reports an error.
            if (mFpResultListener != null) {
                mFpResultListener.onAuthenticateError(errMsgId);
            }
        }
    };

    public FingerprintCore(Context context) {
        // Below API 23 the field stays null, which the guards and the catch in startAuthenticate
        // absorb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }

    /**
     * Only stores the listener. Set it before startAuthenticate, or the start result and later
     * events are dropped.
     */
    public void setFingerprintManager(IFingerprintResultListener listener) {
        mFpResultListener = listener;
    }

    /** The device has a fingerprint sensor. */
    public boolean isSupport() {
        // Short-circuits on null, so isHardwareDetected is never called on a missing manager.
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    /** At least one finger is enrolled in the system settings. */
    public boolean isHasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isAuthenticating() {
        return mIsAuthenticating;
    }

    public void startAuthenticate() {
        // A new signal for each start, so cancelAuthenticate stops the latest check.
        mCancellationSignal = new CancellationSignal();
        try {
            // No crypto object, no flags and a null handler; the system then delivers callbacks on
            // the main thread. A null manager throws here and lands in the catch.
            mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthCallback, null);
            // Set only once authenticate has returned without throwing.
            mIsAuthenticating = true;
        } catch (Exception e) {
            FPLog.log("startAuthenticate " + e);
            mIsAuthenticating = false;
        }
        // Reports whether the start worked. For example, on a device below API 23 the listener
        // receives false.
        if (mFpResultListener != null) {
            mFpResultListener.onStartAuthenticateResult(mIsAuthenticating);
        }
    }

    public void cancelAuthenticate() {
        // Guarded so that calling cancel twice, or before any start, does nothing.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        // Cleared here at once, without waiting for the error callback that the cancel triggers.
        mIsAuthenticating = false;
    }

    public void onDestroy() {
        // Cancel runs while the listener is still set; nulling it afterwards silences the error
        // that the cancel reports later.
        cancelAuthenticate();
        mFpResultListener = null;
        mFingerprintManager = null;
    }
}
