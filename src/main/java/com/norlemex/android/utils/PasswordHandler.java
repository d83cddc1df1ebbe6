/*
 * Keeps a PIN public key and method name, set by loadPINPublicKey, and encrypts passwords with
 * them through CryptoUtils, so loading must happen before encode.
 */
package com.norlemex.android.utils;

import com.norlemex.android.util.CryptoUtils;

import java.io.UnsupportedEncodingException;

/**PIN加密封装
 */
public class PasswordHandler {

    private static final String TAG = "PasswordHandler";

    //Public key for pin encode
    private static String PIKb64Key;
    private static String PIKMethod;

    public static void loadPINPublicKey(String b64Key, String method){
        PIKb64Key = b64Key;
        PIKMethod = method;
    }

    /**
     * Empty input returns "" without encrypting, and an encoding failure is logged and also
     * returns "", so callers cannot tell the two apart; a null password throws.
     */
    public static String encode(String password){

        String encodeStr = "";
        if(password.length()>0){
            try {
                encodeStr = CryptoUtils.encrypt(password, PIKb64Key, CryptoUtils.Mode.parse(PIKMethod));
            } catch (UnsupportedEncodingException e) {
                Logger.e(TAG, e.toString());
                encodeStr = "";
            }
        }

        return encodeStr;
    }
}
