package com.cylalix.device.utils;

import com.cylalix.util.HexUtils;

/**
 * Hex helpers of the facade API; the same conversions as HexUtils.
 */
public class GPMethods {

	/** Upper-case hex of the bytes. */
	public static String bytesToHexString(byte[] data) {
		return HexUtils.toHex(data).toUpperCase();
	}

	public static byte[] str2bytes(String hex) {
		return HexUtils.fromHex(hex);
	}

	/** Hex of the text's bytes, e.g. "00" gives "3030". */
	public static String str2HexStr(String text) {
		return HexUtils.stringToHex(text);
	}
}
