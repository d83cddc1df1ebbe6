package com.norlemex.android.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Whether this device can do fingerprint login: a sensor, and at least one enrolled finger.
 */
public class FingerprintChecker {

    private final FingerprintManager manager;

    public FingerprintChecker(Context context) {
        manager = Build.VERSION.SDK_INT >= 23
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    public boolean isHardwareDetected() {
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
}
