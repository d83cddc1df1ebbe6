package com.melvelia.oaf.card;

/**
 * PBOC 二次授权的应答: 状态一字节, 两字节长度 (高位在前) 加 TLV。getData 返回状态加 TLV,
 * 无应答或长度不符时为 null。
 */
public class Result0LLVar {
    private byte[] data;

    public Result0LLVar(byte[] raw) {
        if (raw == null || raw.length < 3) {
            return;
        }
        int len = ((raw[1] & 0xff) << 8) | (raw[2] & 0xff);
        if (3 + len > raw.length) {
            return;
        }
        data = new byte[1 + len];
        data[0] = raw[0];
        System.arraycopy(raw, 3, data, 1, len);
    }

    public byte[] getData() {
        return data;
    }
}
