/*
 * Decrypts data in 256-byte RSA blocks with PKCS#1 v1.5 padding using one cipher and joins the
 * plain blocks as UTF-8 text.
 */
package com.norlemex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtils {

    public static String decryptRsa(PrivateKey privateKey, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipherRc2 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Each 256-byte block yields at most 245 bytes, as PKCS#1 v1.5 padding takes at least 11;
        // for 512 input bytes the buffer starts at 490.
        int outputSize = (data.length / 256) * 245;
        ByteArrayOutputStream output = new ByteArrayOutputStream(outputSize);

        cipherRc2.init(Cipher.DECRYPT_MODE, privateKey);
        for (int i = 0; i < data.length; i += 256) {
            // The last block may be shorter than 256 when the length is not a multiple of 256.
            int len = data.length - i;
            if (len > 256) {
                len = 256;
            }
            byte[] chunk = cipherRc2.doFinal(data, i, len);
            output.write(chunk);
        }
        output.flush();
        output.close();
        return new String(output.toByteArray(), "utf-8");
    }

}
