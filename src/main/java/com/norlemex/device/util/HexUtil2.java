/*
 * Turns a hex string into bytes two characters at a time, high nibble first, after uppercasing.
 */
package com.norlemex.device.util;

public class HexUtil2 {

    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return new byte[0];
        }

        // 保证是偶数，补0
        if (hexStr.length() == 1 || (hexStr.length() % 2 != 0)) {
            // Odd lengths get a leading zero; for example, "ABC" becomes "0ABC", giving bytes 0x0A
            // and 0xBC.
            hexStr = "0" + hexStr;
        }

        hexStr = hexStr.toUpperCase();
        // 一次转换直接用两个字符
        int len = hexStr.length() / 2;
        char[] hexChars = hexStr.toCharArray();
        byte[] bytes = new byte[len];

        for (int j = 0; j < len; j++) {
            int pos = j * 2;
            bytes[j] = (byte) (hexDigitValue(hexChars[pos]) << 4 | hexDigitValue(hexChars[pos + 1]));
        }

        return bytes;

    }

    private static byte hexDigitValue(char c) {
        // Any character outside 0-9 and A-F maps to -1; for example, "G1" yields byte 0xF1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }


}
