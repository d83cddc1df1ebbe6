package com.dralero.mpos.util;

/**
 * Packed BCD / hex conversions.
 */
public class HexUtil {

	/**
	 * Digits packed two to a byte ("2812" gives 28 12); an odd length gets a leading 0.
	 */
	public static byte[] toBCD(String digits) {
		return StringUtil.hexStr2Bytes(digits);
	}

	public static byte[] toByte(String hex) {
		return StringUtil.hexStr2Bytes(hex);
	}

	public static String toString(byte[] b) {
		return StringUtil.byte2HexStr(b);
	}
}
