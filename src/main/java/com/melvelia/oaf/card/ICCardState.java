/*
 * Holds the IC card state bytes as given, without copying or parsing them.
 */
package com.melvelia.oaf.card;

/**
 * IC卡状态
 */
public class ICCardState {
    private final byte[] data;

    public ICCardState(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
