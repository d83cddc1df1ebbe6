/*
 * Chooses the scanner by platform level: classic discovery below API 18 (JELLY_BEAN_MR2) and the
 * LE scanner from there up, each as its shared instance.
 */
package com.norlemex.device;

import android.content.Context;
import android.os.Build;

public class ScannerFactory {
    public static DeviceCallback create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return ClassicScanner.getInstance(context);
        } else {
            return BleScanner.getInstance(context);
        }
    }
}
