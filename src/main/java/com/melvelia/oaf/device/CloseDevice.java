/*
 * No fields of its own. Success is decided by RespondState's response-code check.
 */
package com.melvelia.oaf.device;

/**
 * 关机的应答
 */
public class CloseDevice extends RespondState {
    public CloseDevice(byte[] data, byte[] respCode) {
        super(data, respCode);
    }
}
