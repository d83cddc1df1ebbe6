package com.soldania.android.lib;

import android.util.Log;

/**
 * The reader SDK's logger: one per class, written to the Android log under the class name.
 */
public class Logger {

	private static volatile boolean debug = true;

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	/** Turns the debug lines of every SDK logger on or off; errors are always written. */
	public void setDebug(boolean on) {
		debug = on;
	}

	public void debug(String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}
}
