/*
 * Splits a PIN reply into a status byte and the bytes that remain.
 */
package com.melvelia.oaf.pinpad;

/**
 * 输密应答: 状态 (0 完成, 1 用户取消, 2 超时, 3 未输入即确认) 和 8 字节 PIN 块。无应答按超时。
 */
public class PinBlock {
    private final int pininputstatus;
    private final byte[] pinblockdata;

    public PinBlock(byte[] data, byte[] respCode) {
        // A missing reply becomes status 2 with a null block. A single byte gives its status with
        // an empty block.
        if (data == null || data.length == 0) {
            pininputstatus = 2;
            pinblockdata = null;
        } else {
            // The status is read as unsigned. The block length is whatever remains and is not
            // forced to 8.
            pininputstatus = data[0] & 0xff;
            pinblockdata = new byte[data.length - 1];
            System.arraycopy(data, 1, pinblockdata, 0, pinblockdata.length);
        }
    }

    public int getpininputstatus() {
        return pininputstatus;
    }

    public byte[] getpinblockdata() {
        return pinblockdata;
    }
}
