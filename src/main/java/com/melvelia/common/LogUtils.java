package com.melvelia.common;

import android.util.Log;

public class LogUtils {

    static String className;
    static String methodName;
    static int lineNumber;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LogUtils() {

    }

    /**
     * Every log method checks this first. It always returns true, so each call logs.
     */
    public static boolean isDebuggable() {
        return true;
    }

    private static String createLog(String log) {

        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("[").append(className).append(":").append(lineNumber).append("] - ").append(log);
        return textBuilder.toString();
    }

    /**
     * Index 0 is the logging method that created the Throwable, so index 1 is its caller. The
     * Throwable must be created directly in the public method, or an extra frame shifts this
     * lookup. The stored "class" name is the caller's file name.
     */
    private static void getMethodNames(StackTraceElement[] sElements) {
        className = sElements[1].getFileName();

        methodName = sElements[1].getMethodName();
        lineNumber = sElements[1].getLineNumber();
    }

    public static synchronized void error(String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.e(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    /**
     * The className argument shadows the static field, so it sets only the tag. The bracketed
     * prefix still shows the caller's file name.
     */
    public static synchronized void error(String className, String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.e(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void info(String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.i(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void info(String className, String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.i(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void trace(String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.v(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void trace(String className, String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.v(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void debug(String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.d(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void debug(String className, String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.d(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void warn(String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.w(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

    public static synchronized void warn(String className, String message, Object... args) {
        if (isDebuggable()) {
            getMethodNames(new Throwable().getStackTrace());

            // Formats a String with an array of arguments
            Log.w(className, createLog(MessageFormatter.arrayFormat(message, args)));
        }
    }

}
