/*
 * Writes to the Android log at debug, error or info level chosen by the type letter, only while
 * the static flag is true; it starts false. Appending "" turns null arguments into "null".
 */
package com.cylalix.util;

import android.util.Log;

public class DebugLog {
    private static boolean enabled = false;

    public static void log(String type, String key, String value) {
        if (isEnabled()) {
            if (type.equalsIgnoreCase("d")) {
                Log.d(key + "", value + "");
            } else if (type.equalsIgnoreCase("e")) {
                Log.e(key + "", value + "");
            } else {
                Log.i(key + "", value + "");
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
