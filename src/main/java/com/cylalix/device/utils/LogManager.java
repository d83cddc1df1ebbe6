package com.cylalix.device.utils;

import android.util.Log;

/**
 * Debug log of the facade API: like DebugLog.log, written only when allowed.
 */
public class LogManager {
	private static boolean allowLogPrint = false;

	public static void setAllowLogPrint(boolean allow) {
		allowLogPrint = allow;
	}

	public static void printLog(String type, String key, String value) {
		if (!allowLogPrint) {
			return;
		}
		if ("d".equalsIgnoreCase(type)) {
			Log.d(key + "", value + "");
		} else if ("e".equalsIgnoreCase(type)) {
			Log.e(key + "", value + "");
		} else {
			Log.i(key + "", value + "");
		}
	}
}
