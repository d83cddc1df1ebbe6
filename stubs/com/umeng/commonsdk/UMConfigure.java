// Stand-in for the Umeng common SDK's UMConfigure: keeps the settings the app makes; nothing is sent.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;

    private static boolean initialized;
    private static boolean logEnabled;
    private static boolean encryptEnabled;

    public static void init(Context context, int deviceType, String pushSecret) {
        initialized = true;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    public static boolean isInit(Context context) {
        return initialized;
    }
}
