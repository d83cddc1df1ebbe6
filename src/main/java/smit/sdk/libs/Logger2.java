/*
 * Static wrappers that pass a tag and message to Android's Log.
 */
package smit.sdk.libs;

import android.util.Log;

public class Logger2 {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
