/*
 * Converts between byte arrays and hex strings and formats an amount in hundredths as a decimal
 * string.
 */
package com.norlemex.device;

public class ByteUtils2 {
    /**
     * 将byte[]转换成十六进制字符串
     */
    public static String toHex(byte[] src) {
        String str = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Each byte becomes two lowercase digits; any exception, such as a null src, is
            // swallowed and null is returned.
            for (int i = 0; i < src.length; i++) {
                stringBuilder.append(String.format("%02x", src[i]));
            }
            str = stringBuilder.toString();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * 将16进制字符串转换为byte[]
     */
    public static byte[] fromHex(String hex) {
        byte[] bytes = null;
        // A null or odd-length string yields null, and a non-hex pair makes Integer.valueOf throw.
        // Example: "0aFF" gives {10, -1}.
        if (hex != null && hex.length() % 2 == 0) {
            bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                String hexString = hex.substring(i * 2, i * 2 + 2);
                bytes[i] = (byte) (Integer.valueOf(hexString, 16).intValue() & 0xff);
            }
        }
        return bytes;
    }

    /**
     * 输入金额(分为单位),返回带小数点的字符串
     */
    public static String formatAmount(long amount) {
        // For non-negative input, 12345 gives "123.45"; 5 gives quotient 0 and remainder "5",
        // padded to "0.05".
        String intPart = String.valueOf(amount / 100);
        String f = String.valueOf(amount % 100);
        String fractionPart = f.length() == 1 ? "0" + f : f;
        return intPart + "." + fractionPart;
    }
}
