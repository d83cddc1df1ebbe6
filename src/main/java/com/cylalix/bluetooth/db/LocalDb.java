/*
 * Maps each key to a file named localdb_ plus the key in the app's files directory and stores one
 * Java-serialized object there. read and save catch every exception, print its stack trace, and
 * report failure as null or false.
 */
package com.cylalix.bluetooth.db;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Small local store: one serialized object per key in the app's files.
 */
public class LocalDb {

	/**
	 * The key goes into the file name exactly as given, so keys must be valid file-name text.
	 */
	private static File file(Context context, String key) {
		return new File(context.getFilesDir(), "localdb_" + key);
	}

	/** The object saved under key, or null. */
	public static Object read(Context context, String key) {
		File f = file(context, key);
		if (!f.exists()) {
			return null;
		}
		try (FileInputStream fileIn = new FileInputStream(f); ObjectInputStream in = new ObjectInputStream(fileIn)) {
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean save(Context context, Object value, String key) {
		// Saving replaces any earlier value stored under the same key.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, key)))) {
			out.writeObject(value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isAvailable(Context context) {
		File dir = context.getFilesDir();
		// Creates the directory if it is missing; returns true only when it exists and is
		// writable.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}
}
