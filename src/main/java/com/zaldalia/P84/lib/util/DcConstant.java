package com.zaldalia.P84.lib.util;

/**
 * 常量
 */
public class DcConstant {
	/**
	 * 刷卡返回的会话 MAC 密钥
	 */
	public static String MACKey = "";
}
