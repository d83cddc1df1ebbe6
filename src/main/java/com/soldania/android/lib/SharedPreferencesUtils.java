/*
 * Reads and writes string values in private SharedPreferences files, opening the file named by the
 * caller on each call and using a key within it; the constants can serve as such names and keys.
 */
package com.soldania.android.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	/**
	 * Used to open the preference files, so it must be non-null before either method runs.
	 */
	private Context context;
	
	public SharedPreferencesUtils(Context context){ 
		this.context = context;
	}
	
	public static final String COMFIG = "Config";
	public static final String AISHUAVER = "AISHUAVER";
	
	public static final String SENDSPEED = "SendSpeed";
	public static final String SAMPLEF = "sampleF";
	public static final String HEADLENGTH = "HeadLength";
	public static final String AUDIOMODE = "AudioMode";
	public static final String AUDIOVOLUME = "AudioVolume";
	
	/**
	 * method talk:获取配置字符串
	 * @param name
	 * @param key
	 * @return
	 */
	public String getConfigString(String name, String key){
		SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Returns "0" when the key was never stored, so a stored "0" looks the same as a missing
		// entry.
		return preferences.getString(key, "0");
	}

	/**
	 * method talk:设置配置字符串
	 * @param name
	 * @param key
	 * @param value
	 */
	public void setConfigString(String name, String key, String value){
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes to storage synchronously before returning.
		editor.commit();
	}
}
