/*
 * One no-argument callback, onDeviceLost, with no result or error data.
 */
package com.norlemex.cnepayinterfacelib;

public interface DeviceLoseListener {
	void onDeviceLost();
}
