/*
 * Holds eight single-byte settings in private static fields, each read and written only through
 * its own static getter and setter with no range check; CommandTable's format application sets all
 * eight from format bytes 4 to 11.
 */
package com.cylalix.device;

/**
 * Process-wide static command-format values shared by every command table. They are not
 * synchronized. Defaults are zero except batchflowTag (0x07) and encTrackType (0x01), and they stay
 * in place until a command format is applied.
 */
public class KeyConfig {
	/**
	 * Setters take any byte; values parsed from hex above 7F read back negative, so a caller
	 * needing 0 to 255 should mask with 0xFF.
	 */
	private static byte swipeCardP2 = 0x00;
	private static byte swipeCardRandomLen = 0x00;
	private static byte swipeCardDownGradeTransactionLen = 0x00;
	private static byte inputPinTimeoutLen = 0x00;
	private static byte inputPinRandomLen = 0x00;
	/**
	 * Written from format byte 9, hex digits 18 to 19.
	 */
	private static byte keyIndex5 = 0x00;
	/**
	 * Written from format byte 10; a format must carry 07 in that position to keep this default.
	 */
	private static byte batchflowTag = 0x07;
	/**
	 * Written from format byte 11, the last two hex digits of the format.
	 */
	private static byte encTrackType = 0x01;

	public static byte getEncTrackType() {
		return encTrackType;
	}

	public static void setEncTrackType(byte encTrackType) {
		KeyConfig.encTrackType = encTrackType;
	}

	public static byte getSwipeCardP2() {
		return swipeCardP2;
	}

	public static void setSwipeCardP2(byte swipeCardP2) {
		KeyConfig.swipeCardP2 = swipeCardP2;
	}

	public static byte getSwipeCardRandomLen() {
		return swipeCardRandomLen;
	}

	public static void setSwipeCardRandomLen(byte swipeCardRandomLen) {
		KeyConfig.swipeCardRandomLen = swipeCardRandomLen;
	}

	public static byte getSwipeCardDownGradeTransactionLen() {
		return swipeCardDownGradeTransactionLen;
	}

	public static void setSwipeCardDownGradeTransactionLen(byte swipeCardDownGradeTransactionLen) {
		KeyConfig.swipeCardDownGradeTransactionLen = swipeCardDownGradeTransactionLen;
	}

	public static byte getInputPinTimeoutLen() {
		return inputPinTimeoutLen;
	}

	public static void setInputPinTimeoutLen(byte inputPinTimeoutLen) {
		KeyConfig.inputPinTimeoutLen = inputPinTimeoutLen;
	}

	public static byte getInputPinRandomLen() {
		return inputPinRandomLen;
	}

	public static void setInputPinRandomLen(byte inputPinRandomLen) {
		KeyConfig.inputPinRandomLen = inputPinRandomLen;
	}

	public static byte getKeyIndex5() {
		return keyIndex5;
	}

	public static void setKeyIndex5(byte keyIndex5) {
		KeyConfig.keyIndex5 = keyIndex5;
	}

	public static byte getBatchflowTag() {
		return batchflowTag;
	}

	public static void setBatchflowTag(byte batchflowTag) {
		KeyConfig.batchflowTag = batchflowTag;
	}

}
