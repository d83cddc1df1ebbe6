package com.ixvazo.mpossdk.util;

/**
 * BCD 转换
 */
public class HexUtil {

    /** 0..99 转一个 BCD 字节，如 45 得 0x45 */
    public static byte ByteToBcd(int n) {
        return (byte) (((n / 10) << 4) | (n % 10));
    }
}
