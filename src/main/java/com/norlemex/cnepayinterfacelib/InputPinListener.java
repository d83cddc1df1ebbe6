/*
 * Delivers the CardInfo on success, or an error code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface InputPinListener {
	void onSuccess(CardInfo cardInfo);
	void onFailure(int errorCode, String msg);
}
