package com.norlemex.device;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h3 style="color:red">Tip</h3>
 * Logging helper for the device interface
 */
public class DeviceLog {
    /**
     * java.util.logging returns the same Logger for the same name, so any code asking for "Device
     * interface" shares its level and handlers.
     */
    private static Logger logger = Logger.getLogger("Device interface");

    /**
     * Get Device log instance
     *
     * @return java.util.logging.Logger instance
     * @see Logger
     */
    public static Logger getLogger() {
        return logger;
    }


    public static void logInfo(String msg) {
        logger.log(Level.INFO, msg);
    }

    public static void logSevere(String msg) {
        logger.log(Level.SEVERE, msg);
    }

}
