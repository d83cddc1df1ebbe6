// Stand-in for the obfuscated config store of the TY audio-jack SDK: keeps the phone's audio
// configuration list under a key for the life of the process.
package com.cylalix.audio.manager.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ConfigStorage {

    private static final Map<String, Object> store = new HashMap<String, Object>();

    public static synchronized Object a(Context context, String key) {
        return store.get(key);
    }

    /** Whether the store can be written. */
    public static boolean a(Context context) {
        return context != null;
    }

    public static synchronized void a(Context context, Object value, String key) {
        store.put(key, value);
    }
}
