/*
 * Wraps an IC card APDU response as the byte array given, held without copying.
 */
package com.melvelia.oaf.card;

/**
 * IC卡APDU的应答
 */
public class ApduResult {
    private final byte[] data;

    public ApduResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
