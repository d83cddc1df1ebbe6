package com.norlemex.device;

import java.util.logging.Logger;

/**
 * The device log of the older drivers: the same logger as DeviceLog.
 */
public class DevLog {

    public static Logger getLogger() {
        return DeviceLog.getLogger();
    }

    public static void i(String msg) {
        DeviceLog.logInfo(msg);
    }
}
