/*
 * Upper-case hex dumps of byte arrays.
 */
package com.cylalix.bluetooth.protocol;

import com.cylalix.util.HexUtils;

public class BleHex {

	public static String toHex(byte[] data) {
		return HexUtils.toHex(data).toUpperCase();
	}

	/** Hex of the first len bytes. */
	public static String toHex(byte[] data, int len) {
		// len is clamped to the array size, so len 8 on 4 bytes gives 8 hex digits.
		byte[] part = new byte[Math.min(len, data.length)];
		System.arraycopy(data, 0, part, 0, part.length);
		return toHex(part);
	}
}
