/*
 * Reads integer, boolean and string values from the app's resources by name, looking up each
 * resource identifier at run time in the calling context's own package.
 */
package com.galterix.android.http;

import android.content.Context;

public class Config
{
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists, and the lookup by id
	 * 0 then throws Resources.NotFoundException.
	 */
	public static int getInt(String name, Context context) {
		return context.getResources().getInteger(
				context.getResources().getIdentifier(name, "integer",
						context.getPackageName()));
	}

	public static boolean getBool(String name, Context context) {
		return context.getResources().getBoolean(
				context.getResources().getIdentifier(name, "bool",
						context.getPackageName()));
	}

	public static String getString(String name, Context context) {
		return context.getResources().getString(
				context.getResources().getIdentifier(name, "string",
						context.getPackageName()));
	}
}
