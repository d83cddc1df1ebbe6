// Stands in for the vendor's native library libShahaiEncrypto.so (the JNI side of ShahaiEncrypto),
// which can't be had: the same calls as ShahaiEncrypto's wrappers (initctx_re, encrypt_re,
// destroy_re), written in Java. encrypt_re takes the secure keyboard's key codes (8 characters a key:
// ShaHaiSoftkey.Codes of the key's label with the keyboard's random) and gives back the typed text.
// The vendor's own cipher, which only its server undoes, is not reproduced: the field's value goes
// on to the screens' requests, where the request signing encrypts the password parameters.
package com.Peldator;

import com.mitenex.softkey.lib.ShaHaiConstant;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ShahaiEncryptoLib {

    private String context;

    /** The time stamp (yyyyMMddhhmmss, NUL-terminated) the keyboard encrypts under; -4001 without one. */
    public int initctx_re(byte[] timestr) {
        int n = 0;
        while (timestr != null && n < timestr.length && timestr[n] != 0) {
            n++;
        }
        if (n == 0) {
            return -4001;
        }
        context = new String(timestr, 0, n, StandardCharsets.US_ASCII);
        return 0;
    }

    /**
     * SrcStr: nLenBlock key codes; pcPubAdditive: the keyboard's random. The text goes into pOut;
     * -4001 before initctx_re, -4004 for a block count that doesn't fit, -4002 for a code of no key.
     */
    public int encrypt_re(byte[] SrcStr, int nLenBlock, byte[] pOut, int pOutLen, byte[] pOutHZH, byte[] pcPubRandom,
                          byte[] pcPubAdditive) {
        if (context == null) {
            return -4001;
        }
        String codes = new String(SrcStr, StandardCharsets.US_ASCII);
        if (nLenBlock <= 0 || codes.length() < nLenBlock * 8) {
            return -4004;
        }
        Map<String, String> keys = keyCodes(new String(pcPubAdditive, StandardCharsets.US_ASCII));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < nLenBlock; i++) {
            String key = keys.get(codes.substring(i * 8, i * 8 + 8));
            if (key == null) {
                return -4002;
            }
            text.append(key);
        }
        byte[] out = text.toString().getBytes(StandardCharsets.UTF_8);
        if (out.length >= pOutLen) {
            return -4004;
        }
        System.arraycopy(out, 0, pOut, 0, out.length);
        return 0;
    }

    public int destroy_re() {
        context = null;
        return 0;
    }

    /** Code -> label of every key of the keyboard's pages, for this random. */
    private static Map<String, String> keyCodes(String random) {
        Map<String, String> keys = new HashMap<>();
        for (char[] page : new char[][]{ShaHaiConstant.cLowLetter, ShaHaiConstant.cUpperLetter,
                ShaHaiConstant.cDigit_Number, ShaHaiConstant.cPunc}) {
            for (char c : page) {
                keys.put(ShaHaiSoftkey.Codes(String.valueOf(c), random), String.valueOf(c));
            }
        }
        return keys;
    }
}
