/*
 * Connect outcome: success, or failure with an error code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface ConnectDeviceListener {
	void onSuccess();

	void onFailure(int errorCode, String msg);

}
