package com.soldania.android.lib;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key diversification and 3DES encryption used for the reader's MACs.
 */
public class SecurityUtils {

	/**
	 * Diversifies a 16-byte key with 8 bytes of data: the left half is the data encrypted under
	 * the key, the right half the inverted data encrypted under the key.
	 */
	public byte[] subKey(byte[] key, byte[] data) {
		byte[] inverted = new byte[8];
		for (int i = 0; i < 8; i++) {
			inverted[i] = (byte) ~data[i];
		}
		byte[] out = new byte[16];
		System.arraycopy(encryptoCBCKey2(data, key), 0, out, 0, 8);
		System.arraycopy(encryptoCBCKey2(inverted, key), 0, out, 8, 8);
		return out;
	}

	/** 3DES (two-key) CBC encryption with a zero IV; data is a multiple of 8 bytes. */
	public byte[] encryptoCBCKey2(byte[] data, byte[] key) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
