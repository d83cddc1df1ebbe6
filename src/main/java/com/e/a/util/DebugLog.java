/*
 * Writes messages to the Android error log under the tag OkHttp, but only while enabled is true.
 */
package com.e.a.util;

import android.util.Log;

public class DebugLog {
    private static boolean enabled = false;
    public static void log(String p1) {
        if( enabled ) {
            Log.e("OkHttp", p1);
        }
    }


}
