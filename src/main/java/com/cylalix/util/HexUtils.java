/*
 * Converts between bytes and hex text: toHex and fromHex handle binary data, while stringToHex and
 * hexToString handle text using the platform default charset.
 */
package com.cylalix.util;

import java.io.ByteArrayOutputStream;

/**
 * 将二进制数据转换成16进制格式和将16进制格式的数据转换成二进制
 */
public class HexUtils {
	private static String HEX_CHARS = "0123456789ABCDEF";

	/**
	 * 把二进制数据转换成16进制格式
	 * 
	 * @param b
	 *            二进制数据
	 * @return 16进制格式的字符串
	 */
	public static String toHex(byte[] b) {
		// null gives ""; each byte becomes two lowercase digits, for example 0x0A gives "0a".
		if (b == null)
			return "";
		StringBuffer buf = new StringBuffer();
		for (int i = 0, len = b.length; i < len; i++) {
			if ((b[i] & 0xff) < 0x10)
				buf.append('0');
			buf.append(Integer.toHexString(b[i] & 0xff));
		}
		return buf.toString();
	}

	/**
	 * 将16进制格式的字符串转换成二进制数据
	 * 
	 * @param hexString
	 *            16进制格式的字符串
	 * @return 二进制数据
	 */
	public static byte[] fromHex(String hexString) {
		// null, empty or odd-length input gives null; a non-hex pair throws NumberFormatException.
		if (hexString == null || hexString.length() == 0
				|| hexString.length() % 2 != 0)
			return null;
		byte[] buf = new byte[hexString.length() / 2];
		StringBuffer buff = new StringBuffer(hexString);

		for (int i = 0; i < buff.length() - 1; i += 2) {
			String hex = hexString.substring(i, i + 2);
			buf[i / 2] = (byte) Integer.parseInt(hex, 16);
		}
		return buf;
	}

	/**
	 * Produces uppercase digits, for example "A" gives "41".
	 */
	public static String stringToHex(String s) {
		byte[] bs = s.getBytes();
		StringBuilder buf = new StringBuilder(bs.length * 2);

		for (int i = 0; i < bs.length; i++) {
			buf.append(HEX_CHARS.charAt((bs[i] & 0xF0) >> 4)); // 取字节中高 4 位的数字转换
			buf.append(HEX_CHARS.charAt((bs[i] & 0x0F) >> 0)); // 取字节中低 4 位的数字转换
		}

		return buf.toString();
	}

	public static String hexToString(String s) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length() / 2);

		// Expects the uppercase digits that stringToHex produces, in pairs; an odd length throws
		// when the second character is read.
		for (int i = 0; i < s.length(); i += 2)
			baos.write((HEX_CHARS.indexOf(s.charAt(i)) << 4 | HEX_CHARS
					.indexOf(s.charAt(i + 1))));

		return new String(baos.toByteArray());
	}
}
