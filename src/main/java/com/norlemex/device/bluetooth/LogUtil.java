/*
 * Sends info and error messages to one shared java.util.logging logger named "SDKLog", at INFO and
 * SEVERE levels.
 */
package com.norlemex.device.bluetooth;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtil {
    private static Logger logger = Logger.getLogger("SDKLog");

    public static Logger getLogger() {
        return logger;
    }

    public static void logInfo(String message){
        getLogger().log(Level.INFO,message);
    }

    public static void logError(String message){
        getLogger().log(Level.SEVERE,message);
    }
}
