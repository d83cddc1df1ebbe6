/*
 * Mutable holder for an int type code and a result byte array kept by reference; toString prints
 * the bytes as signed decimals.
 */
package com.norlemex.device;

import java.util.Arrays;

public class NotifyPbocData {
    private int type;
    private byte[] result;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "NotifyPBOCData [type=" + type + ", result=" + Arrays.toString(result) + "]";
    }
}
