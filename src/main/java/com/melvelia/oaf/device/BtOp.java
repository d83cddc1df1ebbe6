/*
 * Immutable holder that returns the state byte as given, without interpreting it.
 */
package com.melvelia.oaf.device;

/**
 * 蓝牙开关指令的结果
 */
public class BtOp {
    private final byte state;

    public BtOp(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }
}
