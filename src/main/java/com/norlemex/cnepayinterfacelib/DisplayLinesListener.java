/*
 * Answers IMposDevice.displayLines: success, or onError with the driver's code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface DisplayLinesListener {
	void success();

	void onError(int code, String msg);
}
