/*
 * Delivers the CardInfo read, or an error code and message.
 */
package com.norlemex.cnepayinterfacelib;

//读取加密卡信息接口
public interface ReadCipherListener {
	void onSuccess(CardInfo cardInfo);
	void onFailure(int errorCode, String msg);
}
