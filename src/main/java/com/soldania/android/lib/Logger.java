package com.soldania.android.lib;

import android.util.Log;

/**
 * The reader SDK's logger: one per class, written to the Android log under the class name.
 */
public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}
}
