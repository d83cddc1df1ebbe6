package com.norlemex.statemachine;

import com.norlemex.session.StateLogger;

import java.util.logging.Logger;

/**
 * The state machine's log: the same "AbsStateMachine" logger the session states write to.
 */
public class SmLog {

    public static Logger getLogger() {
        return StateLogger.getLogger();
    }

    public static void i(String msg) {
        StateLogger.logInfo(msg);
    }

    public static void w(String msg) {
        StateLogger.logWarning(msg);
    }

    public static void e(String msg) {
        StateLogger.logSevere(msg);
    }
}
