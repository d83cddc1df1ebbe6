/*
 * Converts between bytes and the text forms the frame code uses: ASCII strings, big-endian
 * integers, packed hex nibbles and hex dumps. Each packing method ends in str2Bcd, which left-pads
 * odd input, while the printing methods share the lowercase HEX table. The class has only static
 * members, and its private constructor stops instances.
 */
package com.melvelia.common;

import java.nio.charset.Charset;

/**
 * 字节、十六进制串、BCD 与 ASCII 之间的转换
 */
public class ByteUtils {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    /**
     * Lowercase digits; bcd2Ascii upper-cases them, and the two dump methods print them as they
     * are.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtils() {
    }

    public static byte[] string2ASCIIByteArray(String str) {
        return str.getBytes(ASCII);
    }

    public static String asciiByteArray2String(byte[] data) {
        return new String(data, ASCII);
    }

    /**
     * Keeps the low eight bits, e.g. 0x1F4 (500) gives 0xF4.
     */
    public static byte intByte(int i) {
        return (byte) (i & 0xff);
    }

    /**
     * 4 字节, 高位在前
     */
    public static byte[] int2ByteArray(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    /**
     * 2 字节, 高位在前
     */
    public static byte[] intByteArray(int i) {
        // Higher bits are dropped, e.g. 0x12345 gives 23 45.
        return new byte[]{(byte) (i >> 8), (byte) i};
    }

    /**
     * Masks both bytes so negative bytes count as unsigned: 0x01 and 0xF4 give 500.
     */
    public static int byte2int(byte high, byte low) {
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /**
     * 十六进制串压缩为字节, 奇数长度左补 0
     */
    public static byte[] hexString2ByteArray(String hex) {
        return str2Bcd(hex);
    }

    /**
     * 十六进制串左补 0 到至少 4 位偶数长度后压缩, 保证至少 2 字节 (如 "64" -> 00 64)
     */
    public static byte[] hexString2BCDByteArray(String hex) {
        StringBuilder sb = new StringBuilder(hex);
        // Pads until the length is both at least 4 and even: "64" becomes "0064", and "12345"
        // becomes "012345".
        while (sb.length() < 4 || sb.length() % 2 != 0) {
            sb.insert(0, '0');
        }
        return str2Bcd(sb.toString());
    }

    /**
     * 数字/十六进制串按半字节压缩 ("000000001234" -> 00 00 00 00 12 34), 奇数长度左补 0
     */
    public static byte[] str2Bcd(String str) {
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] out = new byte[str.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A character that is not hex gives -1 here, and the mask below turns that into nibble
            // F.
            int hi = Character.digit(str.charAt(2 * i), 16);
            int lo = Character.digit(str.charAt(2 * i + 1), 16);
            out[i] = (byte) (((hi & 0x0f) << 4) | (lo & 0x0f));
        }
        return out;
    }

    /**
     * 每个半字节展开为一个 ASCII 字符
     */
    public static byte[] bcd2Ascii(byte[] bcd) {
        byte[] out = new byte[bcd.length * 2];
        for (int i = 0; i < bcd.length; i++) {
            // Example: byte 0x3A gives the ASCII bytes '3' and 'A'.
            out[2 * i] = (byte) Character.toUpperCase(HEX[(bcd[i] >> 4) & 0x0f]);
            out[2 * i + 1] = (byte) Character.toUpperCase(HEX[bcd[i] & 0x0f]);
        }
        return out;
    }

    /**
     * 小写十六进制串
     */
    public static String byteArray2HexString(byte[] data) {
        if (data == null) {
            // Null gives an empty string instead of an exception.
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    public static String byteArray2HexStringWithSpace(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
