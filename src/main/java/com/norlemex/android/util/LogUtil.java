package com.norlemex.android.util;

/**
 * The app log under the name some callers use; writes through NorlemexLog.
 */
public class LogUtil {

    public static void verbose(String tag, String msg) {
        NorlemexLog.verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        NorlemexLog.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        NorlemexLog.info(tag, msg);
    }

    public static void error(String tag, String msg) {
        NorlemexLog.error(tag, msg);
    }
}
