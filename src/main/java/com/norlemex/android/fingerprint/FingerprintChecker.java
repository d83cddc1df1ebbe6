/*
 * Wraps the platform FingerprintManager, which exists only from Android M, so below that both
 * checks answer false and startListening reports onAvailable(false). startListening checks sensor
 * and enrollment, cancels any earlier read through stopListening, then starts one authentication
 * whose outcomes go to the current AuthCallback. release ends the read, clears the crypto holder
 * and drops the callback. The callback field is read when each event arrives, so setting or
 * clearing it affects a read already running. SecurityException from the framework becomes false
 * or onAvailable(false).
 */
package com.norlemex.android.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Whether this device can do fingerprint login: a sensor, and at least one enrolled finger.
 */
public class FingerprintChecker {

    /**
     * Null below Android M; every method that uses it checks for null first, directly or through
     * isHardwareDetected.
     */
    private final FingerprintManager manager;
    private final FingerprintCryptoHolder cryptoHolder = new FingerprintCryptoHolder();
    /**
     * The signal of the latest read; stopListening cancels it and sets it to null, so calling
     * stopListening twice is harmless.
     */
    private CancellationSignal cancellationSignal;
    private AuthCallback authCallback;

    public interface AuthCallback {
        void onSuccess();

        void onError(int code, String message);

        void onFailed(int code, String message);

        void onAvailable(boolean isAvailable);
    }

    public FingerprintChecker(Context context) {
        manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    public boolean isHardwareDetected() {
        // SecurityException, thrown when the app lacks the fingerprint permission, is treated as
        // no sensor.
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isHardwareSupported() {
        return isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * Starts a sensor read; the result goes to the callback set by then.
     */
    public void startListening() {
        // Without a sensor or an enrolled finger no read starts, and the callback hears
        // onAvailable(false) and nothing else.
        if (!isHardwareDetected() || !hasEnrolledFingerprints()) {
            if (authCallback != null) {
                authCallback.onAvailable(false);
            }
            return;
        }
        // Cancels a read still running before starting another, so at most one signal is live at a
        // time.
        stopListening();
        cancellationSignal = new CancellationSignal();
        try {
            manager.authenticate(cryptoHolder.getCryptoObject(), cancellationSignal, 0,
                    new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            if (authCallback != null) {
                                // errString may be null; String.valueOf turns it into the text
                                // null instead of throwing.
                                authCallback.onError(errorCode, String.valueOf(errString));
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            if (authCallback != null) {
                                // A finger that did not match: reported as code -1 with the text
                                // failed, and the sensor keeps reading afterwards, whereas an
                                // error ends the read.
                                authCallback.onFailed(-1, "failed");
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            if (authCallback != null) {
                                authCallback.onSuccess();
                            }
                        }
                    }, null);
        } catch (SecurityException e) {
            // A permission failure at start reports the sensor as unavailable; cancellationSignal
            // stays set, and the next stopListening cancels it.
            if (authCallback != null) {
                authCallback.onAvailable(false);
            }
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void release() {
        // After release no callback fires, since the handlers read authCallback and find it null.
        stopListening();
        cryptoHolder.clear();
        authCallback = null;
    }
}
