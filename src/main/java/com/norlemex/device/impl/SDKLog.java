package com.norlemex.device.impl;

import com.norlemex.device.bluetooth.LogUtil;

import java.util.logging.Logger;

/**
 * The drivers' log: the same "SDKLog" logger the Bluetooth drivers write to.
 */
public class SDKLog {

    public static Logger getLogger() {
        return LogUtil.getLogger();
    }

    public static void i(String msg) {
        LogUtil.logInfo(msg);
    }

    public static void e(String msg) {
        LogUtil.logError(msg);
    }
}
