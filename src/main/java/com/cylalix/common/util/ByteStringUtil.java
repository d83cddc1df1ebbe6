package com.cylalix.common.util;

import com.cylalix.util.HexUtils;

public class ByteStringUtil {

	/**
	 * Hex text of the first len bytes of buf.
	 */
	public static String bytesToString(byte[] buf, int len) {
		if (buf == null || len <= 0) {
			return "";
		}
		byte[] part = new byte[Math.min(len, buf.length)];
		System.arraycopy(buf, 0, part, 0, part.length);
		return HexUtils.toHex(part);
	}
}
