/*
 * Process-wide static settings shared by every caller: the response timeout defaults to 3000 ms,
 * the connect timeout to 10000 ms, and logging is on. Logging has no setter, so it stays on.
 */
package com.cylalix.bluetooth.config;

/**
 * Timeouts of the BLE reader link (ms) and its error-log switch.
 */
public class BleTimeouts {
	private static long responseTimeout = 3000;
	private static long connectTimeout = 10000;
	private static boolean loggingEnabled = true;

	public static long getResponseTimeout() {
		return responseTimeout;
	}

	public static void setResponseTimeout(long timeout) {
		responseTimeout = timeout;
	}

	public static long getConnectTimeout() {
		return connectTimeout;
	}

	public static void setConnectTimeout(long timeout) {
		connectTimeout = timeout;
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
}
