package com.norlemex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.norlemex.android.swiper.MainApp;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * encrypt/decrypt (and encode, the same): values kept in the local user table (same input, same
 * output, so a stored name can be looked up), under this install's own key; encrypt(pwd, key, mode):
 * the card PIN under the PIN key that /signin hands out.
 */
public class CryptoUtils {

    private static final String TAG = "CryptoUtils";
    private static final String LOCAL_KEY_FILE = "local_key";

    /**
     * This install's key for the local values: made at random on first use and kept in the app's
     * private storage, so each phone has its own.
     */
    private static synchronized String localKey() {
        SharedPreferences prefs = MainApp.getInstance().getSharedPreferences(LOCAL_KEY_FILE, Context.MODE_PRIVATE);
        String key = prefs.getString("key", null);
        if (key == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            key = Base64.encodeToString(random, Base64.NO_WRAP);
            prefs.edit().putString("key", key).commit();
        }
        return key;
    }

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
            return AesCipher.encryptWithKey(value, localKey());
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
            return AesCipher.decryptWithKey(value, localKey());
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
