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

	public static String byte2hex(byte[] data, int offset, int len) {
		return Util.BinToHex(data, offset, len);
	}

	/** Two bytes from offset as a big-endian short (a frame's length field). */
	public static short bytesToShortEx(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	/** len bytes from offset read as ASCII text. */
	public static String asciiToString(byte[] data, int offset, int len)
			throws java.io.UnsupportedEncodingException {
		return new String(data, offset, len, "US-ASCII");
	}

	/**
	 * Copies len bytes of src from srcOffset to dest at destOffset, first growing dest by steps of
	 * grow bytes when they don't fit; returns dest or its larger copy.
	 */
	public static byte[] insertEnoughLengthBuffer(byte[] dest, int destOffset, byte[] src, int srcOffset,
			int len, int grow) {
		if (destOffset + len > dest.length) {
			int size = dest.length;
			while (destOffset + len > size) {
				size += grow;
			}
			dest = java.util.Arrays.copyOf(dest, size);
		}
		System.arraycopy(src, srcOffset, dest, destOffset, len);
		return dest;
	}
}
