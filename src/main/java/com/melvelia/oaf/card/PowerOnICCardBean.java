/*
 * Holds the IC card power-on or power-off reply bytes without parsing them.
 */
package com.melvelia.oaf.card;

/**
 * IC卡上下电的应答
 */
public class PowerOnICCardBean {
    private final byte[] data;

    public PowerOnICCardBean(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
