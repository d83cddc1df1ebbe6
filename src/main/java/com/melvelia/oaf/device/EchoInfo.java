/*
 * Keeps the echoed bytes by reference and returns that same array.
 */
package com.melvelia.oaf.device;

/**
 * Echo 指令回送的数据
 */
public class EchoInfo {
    private final byte[] data;

    public EchoInfo(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
