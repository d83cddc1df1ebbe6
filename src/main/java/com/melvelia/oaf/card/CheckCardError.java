/*
 * Carries a single error byte from a failed card check or read.
 */
package com.melvelia.oaf.card;

/**
 * 寻卡/读卡出错
 */
public class CheckCardError {
    private final byte error;

    public CheckCardError(byte error) {
        this.error = error;
    }

    public byte getError() {
        return error;
    }
}
