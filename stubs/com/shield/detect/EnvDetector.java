// Stand-in for the closed environment-security SDK's EnvDetector: plain checks of this process and
// the build properties (su binaries, Xposed classes, a debugger, emulator build fingerprints).
package com.shield.detect;

import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.io.File;

public class EnvDetector {

    public static boolean isRoot() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXposed() {
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebug() {
        return Debug.isDebuggerConnected();
    }

    public static boolean isEmulator(Context context, Object callback) {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || String.valueOf(Build.MODEL).contains("Emulator") || "goldfish".equals(Build.HARDWARE);
    }
}
