package com.zaldalia.P84.lib.util;

/**
 * 通用工具
 */
public class Global {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String getSDVersion() {
		return "P84-2.0.0";
	}

	/**
	 * 字符串长度转为 len 位十进制数字串（BCD 形式的长度前缀），如 ("00003203HK12",3) 得 "012"
	 */
	public static String strLenToBCDString(String str, int len) {
		int l = str == null ? 0 : str.length();
		String s = String.valueOf(l);
		while (s.length() < len) {
			s = "0" + s;
		}
		return s;
	}
}
