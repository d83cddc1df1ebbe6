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

	public void info(String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	/** The log level: 4 (info and up) when debug lines are off, 3 (debug) when on. */
	public byte getLocalLevel() {
		return debug ? (byte) 3 : (byte) 4;
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}
}
