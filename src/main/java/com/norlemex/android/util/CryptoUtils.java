package com.norlemex.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * encrypt/decrypt (and encode, the same): values kept in the local user table (same input, same
 * output, so a stored name can be looked up); encrypt(pwd, key, mode):
 * the card PIN under the PIN key that /signin hands out.
 */
public class CryptoUtils {

    private static final String TAG = "CryptoUtils";
    private static final String LOCAL_KEY = "NorlemexLocalKey";

    public enum Mode {
        RSA, AES;

        /**
         * pinKeyType from the server: "RSA" (or "1") for a public key, anything else for AES.
         */
        public static Mode parse(String value) {
            if (value != null && ("RSA".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()))) {
                return RSA;
            }
            return AES;
        }
    }

    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            return AesCipher.encryptWithKey(value, LOCAL_KEY);
        } catch (Exception e) {
            NorlemexLog.error(TAG, e.toString());
            return null;
        }
    }

    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            return AesCipher.decryptWithKey(value, LOCAL_KEY);
        } catch (Exception e) {
            NorlemexLog.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * The same as encrypt: SessionHelper keeps the user name and token in this form, and the user
     * table is keyed and read with encrypt/decrypt.
     */
    public static String encode(String value) {
        return encrypt(value);
    }

    public static String encrypt(String value, String key, Mode mode) throws UnsupportedEncodingException {
        try {
            if (mode == Mode.RSA) {
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
            }
            return AesCipher.encryptWithKey(value, key);
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (Exception e) {
            NorlemexLog.error(TAG, e.toString());
            return "";
        }
    }
}
