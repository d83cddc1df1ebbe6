/*
 * Hashes a string with SHA-1 and renders the 20-byte digest as 40 uppercase hex digits, two per
 * byte.
 */
package com.norlemex.device;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * SHA1工具类。
 * <p>
 * 可以把字符串做SHA1运算。
 */
public class Sha1Util {

    /**
     * 使用SHA-1算法进行哈希
     *
     * @param content 原始明文
     * @return 结果（十六进制大写）
     */
    public static String sha1Hex(String content) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // under different defaults.
            digest.update(content.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            return toHex(messageDigest);
        } catch (Exception e) {
            // Any failure, a null content included, is printed and turns into a null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 把byte[]数组转换成十六进制字符串表示形式
     *
     * @param tmp byte[]数组
     * @return 十六进制字符串表示形式
     */
    private static String toHex(byte[] tmp) {
        StringBuffer hexStr = new StringBuffer();
        for (byte aTmp : tmp) {
            String str = byteToHex(aTmp);
            hexStr.append(str);
        }
        return hexStr.toString();
    }

    /**
     * 把byte类型数据转化为16进制字符串表示方式.
     *
     * @param b byte类型数据
     * @return 字节的十六进制字符串表示形式
     */
    private static String byteToHex(byte b) {
        // Widens the signed byte and adds 256 to negatives, giving 0 to 255; for example, -1
        // becomes 255, so d1 = 15 and d2 = 15 give "FF".
        int n = b;
        if (n < 0)
            n = 256 + n;
        int d1 = n / 16;
        int d2 = n % 16;
        // Locale.US keeps the uppercase mapping independent of the default locale.
        return (Integer.toHexString(d1) + Integer.toHexString(d2)).toUpperCase(Locale.US);
    }

}
