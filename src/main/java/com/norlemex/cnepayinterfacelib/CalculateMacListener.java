/*
 * Receives either computed MAC bytes or an error code with a message.
 */
package com.norlemex.cnepayinterfacelib;

public interface CalculateMacListener {
    void onSuccess(byte[] mac);
    void onError(int code, String msg);
}
