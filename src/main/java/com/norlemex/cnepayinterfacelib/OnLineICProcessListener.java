/*
 * Delivers NotifyPBOCData on success, or an error code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface OnLineICProcessListener {
	void onSuccess(NotifyPBOCData data);
	void onFailure(int errorCode, String msg);
}
