package com.dralero.mpos.util;

import android.util.Log;

/**
 * The SDK's log: d and i only while debug logging is on, e always.
 */
public class Logger {

	private static final String TAG = "mpos";

	private static boolean logDebug = false;

	public static void setLogDebug(boolean debug) {
		logDebug = debug;
	}

	public static void d(String msg) {
		if (logDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (logDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
