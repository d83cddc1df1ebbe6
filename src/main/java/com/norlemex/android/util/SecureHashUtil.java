package com.norlemex.android.util;

/**
 * The request-signature digest: SHA-1, lower-case hex (Sha1Utils).
 */
public class SecureHashUtil {

    public static String hash(String text) {
        return Sha1Utils.sha1(text);
    }
}
