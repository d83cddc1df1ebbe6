/*
 * Holds a fingerprint `CryptoObject` with its cipher and key store for API 23 and later. The shown
 * code only reads the crypto object, and `clear` sets every field back to null.
 */
package com.norlemex.android.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;

import java.security.KeyStore;

import javax.crypto.Cipher;

@TargetApi(23)
public class FingerprintCryptoHolder {

    private FingerprintManager.CryptoObject cryptoObject;
    private Cipher cipher;
    private KeyStore keyStore;

    public FingerprintManager.CryptoObject getCryptoObject() {
        return cryptoObject;
    }

    public void clear() {
        cipher = null;
        cryptoObject = null;
        cipher = null;
        keyStore = null;
    }
}
