package com.cylalix.device;

/**
 * Process-wide static key indexes shared by every command table. They are not synchronized.
 * Defaults are zero except index 6 (0x07) and index 7 (0x01), and they stay in place until a
 * command format is applied.
 */
public class KeyConfig {
	private static byte keyIndex0 = 0x00;
	private static byte keyIndex1 = 0x00;
	private static byte keyIndex2 = 0x00;
	private static byte keyIndex3 = 0x00;
	private static byte keyIndex4 = 0x00;
	private static byte keyIndex5 = 0x00;
	private static byte keyIndex6 = 0x07;
	private static byte keyIndex7 = 0x01;

	public static byte getKeyIndex7() {
		return keyIndex7;
	}

	public static void setKeyIndex7(byte keyIndex7) {
		KeyConfig.keyIndex7 = keyIndex7;
	}

	public static byte getKeyIndex0() {
		return keyIndex0;
	}

	public static void setKeyIndex0(byte keyIndex0) {
		KeyConfig.keyIndex0 = keyIndex0;
	}

	public static byte getKeyIndex1() {
		return keyIndex1;
	}

	public static void setKeyIndex1(byte keyIndex1) {
		KeyConfig.keyIndex1 = keyIndex1;
	}

	public static byte getKeyIndex2() {
		return keyIndex2;
	}

	public static void setKeyIndex2(byte keyIndex2) {
		KeyConfig.keyIndex2 = keyIndex2;
	}

	public static byte getKeyIndex3() {
		return keyIndex3;
	}

	public static void setKeyIndex3(byte keyIndex3) {
		KeyConfig.keyIndex3 = keyIndex3;
	}

	public static byte getKeyIndex4() {
		return keyIndex4;
	}

	public static void setKeyIndex4(byte keyIndex4) {
		KeyConfig.keyIndex4 = keyIndex4;
	}

	public static byte getKeyIndex5() {
		return keyIndex5;
	}

	public static void setKeyIndex5(byte keyIndex5) {
		KeyConfig.keyIndex5 = keyIndex5;
	}

	public static byte getKeyIndex6() {
		return keyIndex6;
	}

	public static void setKeyIndex6(byte keyIndex6) {
		KeyConfig.keyIndex6 = keyIndex6;
	}

}
