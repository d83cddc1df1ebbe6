/*
 * Writes state-machine messages to one shared java.util.logging logger at info, warning or severe
 * level.
 */
package com.norlemex.session;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Simple logger.
 */
public class StateLogger {

	/**
	 * Logger.getLogger returns the same instance for a given name.
	 */
	private static Logger logger = Logger.getLogger("AbsStateMachine");

	public static Logger getLogger() {
		return logger;
	}

	public static void logInfo(String info) {
		logger.log(Level.INFO, info);
	}

	public static void logWarning(String warn) {
		logger.log(Level.WARNING, warn);
	}

	public static void logSevere(String serious) {
		logger.log(Level.SEVERE, serious);
	}
}
