/*
 * Delivers a FetchDevInfo on success, or an error code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface FetchDevInfoListener {
	void onSuccess(FetchDevInfo devInfo);
	void onFailure(int errorCode, String msg);
}
