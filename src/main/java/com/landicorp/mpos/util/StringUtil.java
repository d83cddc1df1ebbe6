package com.landicorp.mpos.util;

/**
 * 十六进制字符串与字节数组的转换
 */
public class StringUtil {

    /**
     * "0A1b" -> {0x0A, 0x1B}. A null string gives null; an odd length gets a trailing 0 nibble
     * dropped, so only whole bytes are read.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Upper-case hex, two characters per byte; null gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
