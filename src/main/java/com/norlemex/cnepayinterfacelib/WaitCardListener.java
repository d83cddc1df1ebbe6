/*
 * Gets an int card type per state change, or failure details.
 */
package com.norlemex.cnepayinterfacelib;

public interface WaitCardListener {
	void onStateChanged(int cardType);
	void onFailure(int errorCode, String msg);
}
