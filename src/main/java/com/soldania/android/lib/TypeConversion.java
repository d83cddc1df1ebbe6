package com.soldania.android.lib;

import com.soldania.android.ftf.Util;

/**
 * Byte and hex conversions of the reader SDK.
 */
public class TypeConversion {

	public static byte[] hexStringToByte(String hex) {
		return Util.HexToBin(hex);
	}

	public static String byte2hex(byte[] data) {
		return Util.BinToHex(data);
	}

	/** len bytes from offset read as one big-endian unsigned number. */
	public static long bytesToSingleNum(byte[] data, int offset, int len) {
		long value = 0;
		for (int i = offset; i < offset + len; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}
}
