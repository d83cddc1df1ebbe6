package com.landicorp.sleeper;

/**
 * Sleeps the calling thread; an interrupt ends the sleep early and stays set on the thread.
 */
public class Sleeper {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
