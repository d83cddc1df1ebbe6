/*
 * Reply carrier whose only logic is RespondState's response-code check.
 */
package com.melvelia.oaf.device;

/**
 * 设置蓝牙名称的应答
 */
public class BName extends RespondState {
    public BName(byte[] data, byte[] respCode) {
        super(data, respCode);
    }
}
