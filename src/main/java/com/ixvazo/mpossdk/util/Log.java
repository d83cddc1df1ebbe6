package com.ixvazo.mpossdk.util;

/**
 * SDK 日志
 */
public class Log {

    private static final String TAG = "MposSdk";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag == null || tag.length() == 0 ? TAG : tag, msg);
    }
}
