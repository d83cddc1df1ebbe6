package com.cylalix.util;

import android.util.Log;

/**
 * SDK log. Written only while enabled; initialize(...) of the device manager switches it.
 */
public class AppLog {
    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag + "", msg + "");
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag + "", msg + "");
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag + "", msg + "");
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag + "", msg + "");
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
