// Stands in for the merchant server (which can't be had): the crypto it shares with the app.
// Written from the app's RequestSigner/Sha1Utils (signature hash), AesCipher (parameter AES),
// RsaUtils (work-key RSA) and the card-reader keys handed out at /signin.action.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String IV = "A-16-Byte-String";
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    private Crypto() {
    }

    /** SecureHashUtil.hash: SHA-1 of the UTF-8 bytes, lower-case hex. */
    static String hash(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomText(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    static String randomDigits(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return b;
    }

    /** AesCipher.encryptWithKey: AES/CBC/PKCS5Padding, key = UTF-8 of the work key, fixed IV, Base64 NO_WRAP. */
    static String aesEncrypt(String plain, String key) {
        if (plain == null || plain.isEmpty() || key == null) {
            return plain;
        }
        try {
            return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverse of aesEncrypt; null when the text is no AES of this key. */
    static String aesDecrypt(String data, String key) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aes(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /** What RsaUtils.decryptRsa undoes: RSA/ECB/PKCS1Padding in 245-byte chunks, Base64. */
    static String rsaEncrypt(String plain, PublicKey key) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += 245) {
                out.write(c.doFinal(data, i, Math.min(245, data.length - i)));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reader keys (3DES) ----

    static byte[] des3(int mode, byte[] key16, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key16, 0, k, 0, 16);
            System.arraycopy(key16, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key check value: first 4 bytes of the key over 8 zero bytes. */
    static byte[] kcv(byte[] key16) {
        byte[] r = des3(Cipher.ENCRYPT_MODE, key16, new byte[8]);
        byte[] out = new byte[4];
        System.arraycopy(r, 0, out, 0, 4);
        return out;
    }

    /** MacUtils.buildKeyBytes: XOR of the UTF-8 bytes of every value (but checksum) in 8-byte blocks. */
    static byte[] xorBlock(java.util.Map<String, String> params) {
        byte[] buf = new byte[8];
        for (java.util.Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase("checksum")) {
                continue;
            }
            byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i++) {
                buf[i % 8] ^= data[i];
            }
        }
        return buf;
    }

    /** ISO 9564 format 0: PIN field XOR PAN field (12 digits left of the check digit). */
    static byte[] pinBlock(String pin, String pan) {
        String p = "0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF";
        byte[] pinField = unhex(p.substring(0, 16));
        String digits = pan.substring(0, pan.length() - 1);
        String acct = "0000" + ("000000000000" + digits).substring(digits.length());
        byte[] panField = unhex(acct);
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
