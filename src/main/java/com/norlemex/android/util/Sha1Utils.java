/*
 * Returns the SHA-1 of a string as 40 lowercase hex characters, or an empty string if SHA-1 is
 * unavailable.
 */
package com.norlemex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Utils {

    public static String sha1(String str) {
        StringBuffer hexString=new StringBuffer();
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so non-ASCII input hashes by that
            // encoding.
            mdTemp.update(str.getBytes());

            byte[] md = mdTemp.digest();

            for (int i = 0; i < md.length; i++) {
                // Masking with 0xFF stops sign extension; a byte like 0x0A gives "a", padded to
                // "0a" below.
                String shaHex = Integer.toHexString(md[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hexString.toString();
    }


}
