package com.landicorp.poslog;

/**
 * Landi's POS log: writes through android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
