package com.dralero.mpos.util;

/**
 * Byte array helpers.
 */
public class ByteUtil {

	/**
	 * A copy of len bytes from off; throws when the source is shorter.
	 */
	public static byte[] cut(byte[] src, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, off, out, 0, len);
		return out;
	}

	/**
	 * The low 16 bits, big-endian.
	 */
	public static byte[] intTo2Bytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}
}
