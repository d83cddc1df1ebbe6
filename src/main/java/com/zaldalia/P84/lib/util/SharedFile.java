package com.zaldalia.P84.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储："HTTP"（升级服务器地址）、"SN"、"UPGRADE"、"VERSION"
 */
public class SharedFile {

	private static final String NAME = "dc_swiper_sdk";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getStringData(Context context, String key) {
		return sp(context).getString(key, "");
	}

	public static void putStringData(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	/**
	 * 清除升级缓存；服务器地址 "HTTP" 是设置，保留
	 */
	public static void clear(Context context) {
		sp(context).edit().remove("SN").remove("UPGRADE").remove("VERSION").commit();
	}
}
