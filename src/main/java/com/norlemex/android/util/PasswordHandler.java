/*
 * Holds a static key and mode set by setKeys, which transform passes to CryptoUtils to encrypt a
 * password; transform uses whatever setKeys last stored.
 */
package com.norlemex.android.util;

import java.io.UnsupportedEncodingException;

public class PasswordHandler {

    private final static String TAG = "PasswordHandler";

    private static String key;
    private static String mode;


    public static void setKeys(String key, String mode) {
        PasswordHandler.key = key;
        PasswordHandler.mode = mode;
    }

    public static String transform(String passWord) {
        try {
            // A null password throws NullPointerException here; an empty one returns "" without
            // calling CryptoUtils.
            if(passWord.length() > 0){
                return CryptoUtils.encrypt(
                        passWord,
                        key,
                        CryptoUtils.Mode.parse(mode)
                );
            }else {
                return "";
            }
        } catch (UnsupportedEncodingException e) {
            NorlemexLog.error(TAG, e.toString());
            // An encoding failure also returns "", so callers cannot tell it apart from an empty
            // password.
            return "";
        }
    }


}
