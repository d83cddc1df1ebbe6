/*
 * Same shape as ReadCipherListener: CardInfo on success, otherwise code and message.
 */
package com.norlemex.cnepayinterfacelib;

public interface ReadICListener {
    void onSuccess(CardInfo cardInfo);
    void onFailure(int errorCode, String msg);
}
