package com.cylalix.device.utils;

import com.cylalix.util.AppLog;

/**
 * Log of the facade API; writes through AppLog.
 */
public class CustomLog {

	public static void d(String tag, String msg) {
		AppLog.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		AppLog.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		AppLog.info(tag, msg);
	}

	/** Entry and exit of an API call. */
	public static void recordTrace(String tag, String msg) {
		AppLog.debug(tag, msg);
	}
}
