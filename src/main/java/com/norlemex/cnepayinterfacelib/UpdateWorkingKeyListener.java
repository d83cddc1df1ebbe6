/*
 * No-data success, or failure with an error code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface UpdateWorkingKeyListener {
	void onSuccess();
	void onFailure(int errorCode, String msg);
}
