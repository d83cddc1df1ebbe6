/*
 * Wraps android.util.Log with a "norlemex---" tag prefix and a shared static threshold, level,
 * that each method checks before logging.
 */
package com.norlemex.android.util;

import android.util.Log;

public class NorlemexLog {

	public static int level = Log.VERBOSE;

	public static void verbose(String tag, String msg) {
		if (level <= Log.VERBOSE)
			Log.v("norlemex---"+tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (level <= Log.DEBUG)
			Log.d("norlemex---"+tag, msg);
	}

	public static void info(String tag, String msg) {
		if (level <= Log.INFO)
			Log.i("norlemex---"+tag, msg);
	}

	public static void warn(String tag, String msg) {
		if (level <= Log.WARN)
			Log.w("norlemex---"+tag, msg);
	}

	public static void error(String tag, String msg) {
		// error logs whenever level is above 1, so raising level above Log.ERROR does not silence
		// it the way it silences the other methods.
		if (level > 1)
			Log.e("norlemex---"+tag, msg);
	}

}
