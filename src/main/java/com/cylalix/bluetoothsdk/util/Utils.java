package com.cylalix.bluetoothsdk.util;

import com.cylalix.common.util.ByteStringUtil;

public class Utils {

	/** Hex of the first len bytes. */
	public static String bytesToHexString(byte[] buf, int len) {
		return ByteStringUtil.bytesToString(buf, len);
	}
}
