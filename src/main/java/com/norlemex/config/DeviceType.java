/*
 * Loads per-model reader settings from bundled properties assets into one shared instance per
 * numeric type code, and lets callers keep session values on that instance. init must run before
 * any lookup, and it reads each asset once into a static map keyed 1 to 16. Lookups through get
 * and its aliases return the same object each time. Arrays, texts and flags set through that
 * object stay visible to every later caller for that code until reset restores them. The named
 * accessors near the end delegate to the generic first and second fields.
 */
package com.norlemex.config;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DeviceType {
	private boolean firstFlag = true;
	private boolean secondFlag = true;
	private int tradeDelay;
	private boolean interruptDefered;
	public static String appendData;
	private boolean isBtDev;
	private boolean isKeyboard;
	private boolean isSupportNFC;
	private String[] firstArray;
	private String[] secondArray;
	private String firstText;
	private String secondText;

	private String thirdText;

	/**
	 * Filled only by init and null until then, so calling get first throws NullPointerException.
	 */
	private static SparseArray<DeviceType> deviceTypes;

	/**
	 * Returns null for a code with no entry, such as 0 or 17.
	 */
	static public DeviceType get(int type) {
		return deviceTypes.get(type);
	}

	/**
	 * fromType, fromCode and fromValue are interchangeable aliases of get.
	 */
	static public DeviceType fromType(int type) {
		return get(type);
	}

	static public DeviceType fromCode(int type) {
		return get(type);
	}

	static public DeviceType fromValue(int type) {
		return get(type);
	}

	/**
	 * Each call replaces the whole map and re-reads every asset, so earlier instances and any
	 * session state held on them are dropped. Keys 13/14 and 15/16 are put out of order, but
	 * SparseArray keeps its keys sorted, so lookups are unaffected.
	 */
	static public void init(Context paramContext) {
		deviceTypes = new SparseArray<DeviceType>();
		deviceTypes.put(1, new DeviceType(paramContext, "m35config"));
		deviceTypes.put(2, new DeviceType(paramContext, "ai15_9config"));
		deviceTypes.put(3, new DeviceType(paramContext, "hz_m20config"));
		deviceTypes.put(4, new DeviceType(paramContext, "elvotro_i21config"));
		deviceTypes.put(5, new DeviceType(paramContext, "i21b_config"));
		deviceTypes.put(6, new DeviceType(paramContext, "dh_a19_config"));
		deviceTypes.put(7, new DeviceType(paramContext, "landi_m18config"));
		deviceTypes.put(8, new DeviceType(paramContext, "ty_63250_config"));
		deviceTypes.put(9, new DeviceType(paramContext, "ty_hestia_config"));
		deviceTypes.put(10, new DeviceType(paramContext, "afv_106_config"));
		deviceTypes.put(11, new DeviceType(paramContext, "afv_205_config"));
		deviceTypes.put(12, new DeviceType(paramContext, "gwv_206_config"));
		deviceTypes.put(14, new DeviceType(paramContext, "acv207_config"));
		deviceTypes.put(13, new DeviceType(paramContext, "xingzhe_208_config"));
		deviceTypes.put(16, new DeviceType(paramContext, "melvelia_209_config"));
		deviceTypes.put(15, new DeviceType(paramContext, "stv211_config"));
	}

	// Reads the device settings from the "<name>.properties" asset.
	private DeviceType(Context paramContext, String paramString) {
		// If the asset cannot be opened, the exception is only printed and the stream stays null.
		// Properties.load then throws NullPointerException, which is not caught here.
		InputStream localInputStream = null;
		try {
			localInputStream = paramContext.getAssets().open(
					paramString + ".properties");
		} catch (IOException localIOException1) {
			localIOException1.printStackTrace();
		}
		Properties localProperties = new Properties();
		try {
			localProperties.load(localInputStream);
			// A missing tradeDelay key gives Integer.valueOf(null), which throws
			// NumberFormatException out of the constructor. Missing boolean keys read as false
			// instead, because Boolean.valueOf returns true only for a case-insensitive "true".
			this.tradeDelay = Integer.valueOf(
					localProperties.getProperty("tradeDelay")).intValue();
			this.interruptDefered = Boolean.valueOf(
					localProperties.getProperty("interruptDefered"))
					.booleanValue();
			this.isBtDev = Boolean.valueOf(
					localProperties.getProperty("isBtDev")).booleanValue();
			this.isKeyboard = Boolean.valueOf(
					localProperties.getProperty("isKeyboard")).booleanValue();
			this.isSupportNFC = Boolean.valueOf(
					localProperties.getProperty("isSupportNFC")).booleanValue();
		} catch (IOException localIOException2) {
			localIOException2.printStackTrace();
		} finally {
			// Closing in finally releases the asset stream whether or not parsing succeeded.
			if (localInputStream != null)
				try {
					localInputStream.close();
				} catch (IOException localIOException3) {
					localIOException3.printStackTrace();
				}
		}
	}

	/**
	 * Sets every session value to null and both flags back to true, their initial values, while
	 * the settings read from the asset stay as they were. This is needed because one instance per
	 * code is shared through the static map.
	 */
	public void reset() {
		clearSecondText();
		clearFirstArray();
		clearSecondArray();
		clearFirstText();
		setFirstFlag(true);
		setSecondFlag(true);
		setThirdText(null);
	}

	public int getTradeDelay() {
		return this.tradeDelay;
	}

	public boolean isBtDev() {
		return this.isBtDev;
	}

	public boolean isInterruptDefered() {
		return this.interruptDefered;
	}

	public boolean isSupportNFC() {
		return this.isSupportNFC;
	}

	public void clearFirstArray() {
		setFirstArray(null);
	}

	public void clearSecondArray() {
		setSecondArray(null);
	}

	public void clearFirstText() {
		setFirstText(null);
	}

	public void clearSecondText() {
		setSecondText(null);
	}

	public String[] getFirstArray() {
		return this.firstArray;
	}

	public void setFirstArray(String[] paramArrayOfString) {
		this.firstArray = paramArrayOfString;
	}

	public String[] getSecondArray() {
		return this.secondArray;
	}

	public void setSecondArray(String[] paramArrayOfString) {
		this.secondArray = paramArrayOfString;
	}

	public String getFirstText() {
		return this.firstText;
	}

	public void setFirstText(String paramString) {
		this.firstText = paramString;
	}

	public String getSecondText() {
		return this.secondText;
	}

	public void setSecondText(String paramString) {
		this.secondText = paramString;
	}

	public boolean isFirstFlag() {
		return this.firstFlag;
	}

	public void setFirstFlag(boolean paramBoolean) {
		this.firstFlag = paramBoolean;
	}

	public boolean isSecondFlag() {
		return this.secondFlag;
	}

	public void setSecondFlag(boolean paramBoolean) {
		this.secondFlag = paramBoolean;
	}

	public void setThirdText(String paramString) {
		this.thirdText = paramString;
	}

	// The names the session states and the app use for the fields above: first/second array are
	// the AIDs and RIDs, first text the work key, second text the target KSN, third text the KSN
	// read from the connected reader, first flag "update the IC keys", second flag "update the
	// work key".
	public String[] getAids() {
		return getFirstArray();
	}

	public void setAids(String[] aids) {
		setFirstArray(aids);
	}

	public void clearAids() {
		clearFirstArray();
	}

	public String[] getRids() {
		return getSecondArray();
	}

	public void setRids(String[] rids) {
		setSecondArray(rids);
	}

	public void clearRids() {
		clearSecondArray();
	}

	public String getWorkKey() {
		return getFirstText();
	}

	public void setWorkKey(String workKey) {
		setFirstText(workKey);
	}

	public void clearWorkKey() {
		clearFirstText();
	}

	public String getTargetKsn() {
		return getSecondText();
	}

	public void setKsn(String ksn) {
		setSecondText(ksn);
	}

	public void setCurrentKsn(String ksn) {
		setThirdText(ksn);
	}

	/**
	 * Both flags are true at construction and again after reset.
	 */
	public boolean isNeedWrite() {
		return isFirstFlag();
	}

	public boolean isNeedUpdateWorkKey() {
		return isSecondFlag();
	}

	/**
	 * These two only rename asset settings: isQuick reports isSupportNFC and supportsKeyBytes
	 * reports isBtDev.
	 */
	public boolean isQuick() {
		return isSupportNFC();
	}

	public boolean supportsKeyBytes() {
		return isBtDev();
	}
}
