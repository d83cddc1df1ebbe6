/*
 * Detaches three java.util.logging loggers from their parents, sets each to OFF and gives each a
 * handler. Each handler prints records to Android Logcat at info level with a DEV, SDK or SM
 * prefix, tagged with the source logger's name.
 */
package com.norlemex.android.util;

import android.app.Application;
import android.util.Log;

import com.norlemex.device.DeviceLog;
import com.norlemex.session.StateLogger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

//处理排除时的LOG输出设备信息
public class LogRedirector {
    public static void install(Application app) {

        Logger devLogger = DeviceLog.getLogger();
        Logger sdkLogger = com.norlemex.device.bluetooth.LogUtil.getLogger();
        Logger smLogger = StateLogger.getLogger();

        // Without parent handlers, records no longer also reach the handlers of the root logger.
        sdkLogger.setUseParentHandlers(false);
        devLogger.setUseParentHandlers(false);
        smLogger.setUseParentHandlers(false);

        // At Level.OFF a logger discards every record before any handler sees it, so the handlers
        // added below print only after a caller lowers the level.
        devLogger.setLevel(Level.OFF);
        sdkLogger.setLevel(Level.OFF);
        smLogger.setLevel(Level.OFF);

        // Every call to install adds another handler, so calling it twice prints each record
        // twice.
        sdkLogger.addHandler(new SdkLogHandler());
        devLogger.addHandler(new DevLogHandler());
        smLogger.addHandler(new SmLogHandler());
    }

    /**
     * close and flush have nothing to release, because publish writes straight to Logcat.
     */
    private static class DevLogHandler extends Handler {

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(LogRecord record) {
            Log.i(record.getLoggerName(), "DEV=>" + record.getMessage());
        }
    }

    private static class SdkLogHandler extends Handler {

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(LogRecord record) {
            Log.i(record.getLoggerName(), "SDK=>" + record.getMessage());
        }
    }

    private static class SmLogHandler extends Handler {

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(LogRecord record) {
            Log.i(record.getLoggerName(), "SM=>" + record.getMessage());
        }
    }
}
