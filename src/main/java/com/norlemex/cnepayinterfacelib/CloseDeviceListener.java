/*
 * Close-device outcome: success, or failure with code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface CloseDeviceListener {
	void onSuccess();
	void onFailure(int errorCode, String msg);
}
