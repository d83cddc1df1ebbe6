/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, and passes ciphertext around
 * as single-line Base64. The string methods turn text and key into UTF-8 bytes and hand them to
 * the byte methods, and both byte methods run through one routine that builds a fresh Cipher on
 * each call. encrypt and decrypt read the shared static key and return null instead of throwing,
 * while the WithKey and Bytes methods pass the checked exceptions to the caller.
 */
package com.norlemex.android.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Every encrypt and decrypt call reads this at call time, so a setKey call changes all later
     * results; its UTF-8 bytes must be 16, 24 or 32 long or the cipher rejects the key.
     */
    public static String key = "YOUR_16_BYTE_KEY";
    /**
     * A null argument is ignored and the current key stays; any other string, even an empty one,
     * replaces it.
     */
    public static void setKey(String k){
        if (k != null) {
            key = k;
        }
    }

    /**
     * Returns null for null or empty input and for each caught failure, after printing the stack
     * trace; other runtime exceptions still propagate.
     */
    public static String encrypt(String data) {
        String encryptStr = null;
        try{
            if(!TextUtils.isEmpty(data)) {
                encryptStr = encryptWithKey(data, key);
            }
        } catch (InvalidKeyException e){
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        } catch (NoSuchPaddingException e){
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e){
            e.printStackTrace();
        } catch (IllegalBlockSizeException e){
            e.printStackTrace();
        } catch (BadPaddingException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        return encryptStr;
    }

    /**
     * Unlike encrypt, this also catches IllegalArgumentException, which Base64.decode throws for
     * malformed text, so bad input gives null.
     */
    public static String decrypt(String data) {
        String decryptStr = null;
        try {
            if(!TextUtils.isEmpty(data)) {
                decryptStr = decryptWithKey(data, key);
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e){
            e.printStackTrace();
        } catch (IllegalBlockSizeException e){
            e.printStackTrace();
        } catch (BadPaddingException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return decryptStr;
    }

    public static String encryptWithKey(String data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte [] encryptedData;
        encryptedData = encryptBytes(data.getBytes("UTF-8"), key.getBytes("UTF-8"));

        // For example, 5 bytes of text pad to one 16-byte block and become 24 Base64 characters,
        // while 16 bytes gain a full padding block and become 44.
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
    }



    public static String decryptWithKey(String data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] dataBytes = Base64.decode(data, Base64.NO_WRAP);

        byte[] decryptedData = decryptBytes(dataBytes, key.getBytes("UTF-8"));
        return new String(decryptedData, "UTF-8");
    }

    public static byte[] encryptBytes(byte[] data, byte[] secretKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return doCipher(data, secretKey, Cipher.ENCRYPT_MODE);
    }

    public static byte[] decryptBytes(byte[] data, byte[] secretKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return doCipher(data, secretKey, Cipher.DECRYPT_MODE);
    }

    private static byte[] doCipher(byte[] data, byte[] secretKey, int opmode) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
        // Both modes build the same IV, so decrypt can reverse encrypt without the IV being stored
        // with the ciphertext; CBC needs exactly 16 IV bytes.
        String iv = "A-16-Byte-String"; // 16 bytes IV
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
        // A wrong key usually fails the padding check in doFinal with BadPaddingException rather
        // than returning garbled bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(opmode, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(data);
    }

}
