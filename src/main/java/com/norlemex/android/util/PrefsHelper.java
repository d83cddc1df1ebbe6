/*
 * Stores and reads values in one private SharedPreferences file, opened on first use from the
 * MainApp instance, so MainApp.getInstance() must already be set before any call. Plain strings
 * and booleans go straight through; arbitrary objects are turned into Java-serialized bytes
 * encoded as Base64 text by serialize, stored as strings, and rebuilt by deserialize on read. Each
 * write calls commit, so it is written synchronously before the method returns.
 */
package com.norlemex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.norlemex.android.swiper.MainApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PrefsHelper {
    /**
     * Opened lazily on first use; every method shares the "newPref" file in MODE_PRIVATE.
     */
    private static SharedPreferences prefs;

    /**
     * Any IOException, such as from an object that is not Serializable, yields null; putString
     * with a null value removes the key, so a failed putObject clears any earlier value.
     */
    private static String serialize(Object obj) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream out;
        String encoded;
        try {
            out = new ObjectOutputStream(os);
            out.writeObject(obj);
            encoded = new String(Base64.encode(os.toByteArray(), Base64.DEFAULT));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            encoded = null;
        }
        return encoded;
    }

    /**
     * Failures while reading the object, such as a class that can't be found, yield null, so
     * getObject returns null both for a missing key and for unreadable data.
     */
    private static Object deserialize(String encoded) {
        byte[] decodedBytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream is = new ByteArrayInputStream(decodedBytes);
        ObjectInputStream in;
        Object obj;
        try {
            in = new ObjectInputStream(is);
            obj = in.readObject();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public static void putObject(String key, Object obj) {
        if (prefs == null) {
            prefs = MainApp.getInstance().getSharedPreferences("newPref", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, serialize(obj));
        editor.commit();
    }

    public static Object getObject(String key) {
        Object obj = null;
        if (prefs == null) {
            prefs = MainApp.getInstance().getSharedPreferences("newPref", Context.MODE_PRIVATE);
        }
        // Only keys written by putObject hold Base64 serialized text; a plain string stored under
        // the same key would be fed to deserialize.
        String savepref = prefs.getString(key, null);
        if (savepref != null) {
            obj = deserialize(savepref);
        }
        return obj;
    }

    public static void putString(String key, String obj) {
        if (prefs == null) {
            prefs = MainApp.getInstance().getSharedPreferences("newPref", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, obj);
        editor.commit();
    }

    public static String getString(String key, String defaultV) {
        if (prefs == null) {
            prefs = MainApp.getInstance().getSharedPreferences("newPref", Context.MODE_PRIVATE);
        }
        return prefs.getString(key, defaultV);
    }

    public static void putBoolean(String key, boolean obj) {
        if (prefs == null) {
            prefs = MainApp.getInstance().getSharedPreferences("newPref", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, obj);
        editor.commit();
    }

    /**
     * As with any SharedPreferences read, a key stored with another type, such as by putString,
     * makes this throw ClassCastException rather than return d.
     */
    public static boolean getBoolean(String key, boolean d) {
        if (prefs == null) {
            prefs = MainApp.getInstance().getSharedPreferences("newPref", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, d);
    }
}
