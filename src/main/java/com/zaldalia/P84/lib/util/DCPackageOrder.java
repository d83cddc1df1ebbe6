package com.zaldalia.P84.lib.util;

/**
 * 指令组包
 */
public class DCPackageOrder {

	/**
	 * 不带卡号的 PIN 明文块（ISO 9564 格式 0 的 PIN 部分）：'0' + PIN长度 + PIN，右补 F 到 16 位。
	 * "123456" 得 "06123456FFFFFFFF"
	 */
	public static String getPinBlockNoPan(String pin) {
		StringBuilder sb = new StringBuilder();
		sb.append('0').append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (sb.length() < 16) {
			sb.append('F');
		}
		return sb.toString();
	}
}
