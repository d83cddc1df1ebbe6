/*
 * Keeps the reply data and success state from RespondState and adds nothing else.
 */
package com.melvelia.oaf.device;

/**
 * 设置蓝牙MAC的应答
 */
public class BMac extends RespondState {
    public BMac(byte[] data, byte[] respCode) {
        super(data, respCode);
    }
}
