/*
 * Turns an empty reply into null so that callers only need to test for null.
 */
package com.melvelia.oaf.pinpad;

/**
 * MAC 计算结果, 无应答时为 null
 */
public class PinpadMacData {
    private final byte[] macData;

    public PinpadMacData(byte[] data) {
        macData = data == null || data.length == 0 ? null : data;
    }

    public byte[] getMacData() {
        return macData;
    }
}
