/*
 * Static pass-throughs that read named settings from the app's resources through Config with the
 * caller's Context; nothing is cached here, so every call reads again.
 */
package com.network.http.client;

import android.content.Context;

import com.galterix.android.http.Config;

/**
 * Settings read from the app's resources by name.
 */
public class ConfigUtils {

    public static int getInt(String name, Context context) {
        return Config.getInt(name, context);
    }

    public static long getLong(String name, Context context) {
        return Config.getInt(name, context);
    }

    public static String getString(String name, Context context) {
        return Config.getString(name, context);
    }

    public static boolean getBoolean(String name, Context context) {
        return Config.getBool(name, context);
    }
}
