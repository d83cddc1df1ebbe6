/*
 * Converts a byte range to an upper-case hex string with two digits per byte.
 */
package com.norlemex.android.util;

import java.util.Locale;

public class HexUtils {
    /**
     * Masking with 0xFF turns a signed byte into 0–255, so byte -5 becomes "fb" and byte 10
     * becomes "a", which is padded to "0a". Upper-casing then gives "FB" and "0A". offset plus len
     * must stay inside data.
     */
    public static String toHexString(byte[] data, int offset, int len) {
        String result = "";
        for (int i = 0; i < len; i++) {
            String st = Integer.toHexString(0x000000FF & data[offset + i]);
            if (st.length() == 1) {
                result = result + "0" + st;
            } else {
                result = result + st;
            }
        }
        return result.toUpperCase(Locale.US);
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }
}
