/*
 * Every method forwards statically to KeyConfig, so the values read here are whatever KeyConfig
 * currently holds. The swipe-card P2 byte is the only one this class can change.
 */
package com.cylalix.device.facade;

import com.cylalix.device.KeyConfig;

/**
 * The facade API's accessors for the command-format values held in KeyConfig.
 */
public class TYDeviceParams {

	public static byte getSwipeCardP2() {
		return KeyConfig.getSwipeCardP2();
	}

	/**
	 * Writes through to KeyConfig, so later readers of the swipe-card P2 byte see the new value.
	 */
	public static void setSwipeCardP2(byte p2) {
		KeyConfig.setSwipeCardP2(p2);
	}

	public static byte getSwipeCardRandomLen() {
		return KeyConfig.getSwipeCardRandomLen();
	}

	public static byte getSwipeCardDownGradeTransactionLen() {
		return KeyConfig.getSwipeCardDownGradeTransactionLen();
	}

	public static byte getInputPinTimeoutLen() {
		return KeyConfig.getInputPinTimeoutLen();
	}

	public static byte getInputPinRandomLen() {
		return KeyConfig.getInputPinRandomLen();
	}

	public static byte getBatchflowTag() {
		return KeyConfig.getBatchflowTag();
	}

	public static byte getEncTrackType() {
		return KeyConfig.getEncTrackType();
	}
}
