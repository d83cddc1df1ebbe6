package com.norlemex.android.utils;

import com.norlemex.android.util.NorlemexLog;

/**
 * The old generation's logger: the same log as NorlemexLog under its old names.
 */
public class Logger {

    public static void v(String tag, String msg) {
        NorlemexLog.verbose(tag, msg);
    }

    public static void d(String tag, String msg) {
        NorlemexLog.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        NorlemexLog.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        NorlemexLog.warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        NorlemexLog.error(tag, msg);
    }
}
