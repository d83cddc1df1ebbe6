package com.cylalix.common.codec;

public class ByteStringUtil {

	/**
	 * Hex text of the first len bytes of buf.
	 */
	public static String toHex(byte[] buf, int len) {
		return com.cylalix.common.util.ByteStringUtil.bytesToString(buf, len);
	}
}
