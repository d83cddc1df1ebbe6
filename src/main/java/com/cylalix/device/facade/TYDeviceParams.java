package com.cylalix.device.facade;

import com.cylalix.device.KeyConfig;

/**
 * The facade API's names for the command-format indexes held in KeyConfig.
 */
public class TYDeviceParams {

	public static byte getSwipeCardP2() {
		return KeyConfig.getKeyIndex0();
	}

	public static void setSwipeCardP2(byte p2) {
		KeyConfig.setKeyIndex0(p2);
	}

	public static byte getSwipeCardRandomLen() {
		return KeyConfig.getKeyIndex1();
	}

	public static byte getSwipeCardDownGradeTransactionLen() {
		return KeyConfig.getKeyIndex2();
	}

	public static byte getInputPinTimeoutLen() {
		return KeyConfig.getKeyIndex3();
	}

	public static byte getInputPinRandomLen() {
		return KeyConfig.getKeyIndex4();
	}

	public static byte getBatchflowTag() {
		return KeyConfig.getKeyIndex6();
	}

	public static byte getEncTrackType() {
		return KeyConfig.getKeyIndex7();
	}
}
