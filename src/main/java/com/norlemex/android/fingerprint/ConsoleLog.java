/*
 * Logging entry point whose `log` method discards every message it gets.
 */
package com.norlemex.android.fingerprint;

public class ConsoleLog {

    public static void log(String msg) {
    }
}
