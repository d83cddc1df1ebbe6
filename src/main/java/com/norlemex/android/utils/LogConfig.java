/*
 * Routes three library loggers to Android logcat at info priority, with the logger name as the tag
 * and a prefix naming the source. init detaches each logger from its parent handlers, sets each
 * level to OFF and then attaches one handler per logger. While a logger's level is OFF, its
 * records fail the level check, so its handler gets nothing until that level is lowered.
 */
package com.norlemex.android.utils;

import android.app.Application;

import com.norlemex.device.DevLog;
import com.norlemex.device.impl.SDKLog;
import com.norlemex.statemachine.SmLog;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogConfig {

    public static void init(Application app) {
        java.util.logging.Logger devLog = DevLog.getLogger();
        java.util.logging.Logger sdkLog = SDKLog.getLogger();
        java.util.logging.Logger smLog = SmLog.getLogger();
        // Without this, records would also reach the root logger's handlers and be printed a
        // second time.
        sdkLog.setUseParentHandlers(false);
        devLog.setUseParentHandlers(false);
        smLog.setUseParentHandlers(false);

        devLog.setLevel(Level.OFF);
        sdkLog.setLevel(Level.OFF);
        smLog.setLevel(Level.OFF);

        // Each init call adds another handler, so calling init twice would log every message
        // twice.
        sdkLog.addHandler(new SDKLogHandler());
        devLog.addHandler(new DevHandler());
        smLog.addHandler(new SMLogHandler());
    }

    private static class DevHandler extends Handler {

        @Override
        public void publish(LogRecord record) {
            android.util.Log.i(record.getLoggerName(), "DEV=>" + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    private static class SDKLogHandler extends Handler {

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(LogRecord record) {
            android.util.Log.i(record.getLoggerName(), "SDK=>" + record.getMessage());
        }
    }

    private static class SMLogHandler extends Handler {
        @Override
        public void close() {

        }

        @Override
        public void flush() {

        }

        @Override
        public void publish(LogRecord record) {
            android.util.Log.i(record.getLoggerName(), "SM=>" + record.getMessage());
        }
    }

}
