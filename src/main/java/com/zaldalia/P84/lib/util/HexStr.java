package com.zaldalia.P84.lib.util;

/**
 * BCD（压缩十六进制）与字符串互转
 */
public class HexStr {

	public static String bcd2Str(byte[] bytes) {
		return DCCharUtils.showResult16Str(bytes);
	}

	public static byte[] str2Bcd(String s) {
		if (s.length() % 2 != 0) {
			s = "0" + s;
		}
		return DCCharUtils.hexString2ByteArray(s);
	}
}
