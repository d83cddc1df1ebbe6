/*
 * Carries only RespondState's data and success state and does no parsing of its own.
 */
package com.melvelia.oaf.device;

/**
 * 设置PSAM的应答
 */
public class Psam extends RespondState {
    public Psam(byte[] data, byte[] respCode) {
        super(data, respCode);
    }
}
