package com.melvelia.common;

/**
 * 帧校验: M2 协议用异或 LRC, D101 协议用 CRC16-CCITT
 */
public class CRC16 {

    private CRC16() {
    }

    /**
     * data[from] 到 data[to - 1] 的异或值
     */
    public static byte math_getlrc(byte[] data, int from, int to) {
        byte lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /**
     * data[from] 到 data[to - 1] 的 CRC16-CCITT (多项式 0x1021, 初值 0xFFFF), 高字节在前
     */
    public static byte[] Crc16CCITT(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
