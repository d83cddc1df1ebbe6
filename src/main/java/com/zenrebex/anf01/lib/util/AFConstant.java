package com.zenrebex.anf01.lib.util;

/**
 * 常量
 */
public class AFConstant {
	/**
	 * 刷卡返回的会话 MAC 密钥
	 */
	public static String MACKey = "";
}
