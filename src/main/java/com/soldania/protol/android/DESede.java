/*
 * Provides static DES and triple-DES helpers and builds 4-byte MACs from them. The four cipher
 * methods use JCE in ECB mode with no padding, so input length must be a multiple of 8 bytes.
 * Checkmac and calmac pass the data through Util.xor, encrypt the result and keep its first 4
 * bytes; calculateMac and calmac1 instead derive a sub-key with SecurityUtils.subKey from an
 * 8-byte block around 4 random bytes and encrypt with encryptoCBCKey2. The static methods share no
 * state.
 */
package com.soldania.protol.android;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.SecurityUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * @class：DESede
 * @description：数据加密算法
 * 
 */
public class DESede {

	@SuppressWarnings("unused")
	private Logger logger = Logger.getInstance(DESede.class);

	/** 计算MAC（4字节） </> */
	public static byte[] Checkmac(byte[] bytes, byte[] defkey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// The MAC is the first 4 bytes of the single-DES encryption of Util.xor's output under the
		// first 8 key bytes.
		byte[] bytes_5a = Util.xor(bytes);
		byte[] outbuf = encrypt(bytes_5a, defkey);
		byte[] result = new byte[4];
		System.arraycopy(outbuf, 0, result, 0, 4);
		return result;
	}

	/**
	 * 用分散后的Mac密钥计算MAC（4字节）
	 * 
	 * @param check
	 *            要计算mac的数据
	 * @param macKey
	 *            mac密钥
	 * @param psamRandom
	 *            分散用的4字节随机数
	 * @return
	 */
	public static byte[] calculateMac(byte[] check, byte[] macKey,
			byte[] psamRandom) {

		// Diversification block layout: byte 0 is 0xFF, byte 1 is 0x00, bytes 2..5 are
		// psamRandom[0..3], bytes 6..7 are 0xAA and 0x55; psamRandom needs at least 4 bytes or
		// arraycopy throws.
		byte[] mKsnSerialData_26 = new byte[8];
		mKsnSerialData_26[0] = (byte) 0xff;
		mKsnSerialData_26[1] = 0x00;
		System.arraycopy(psamRandom, 0, mKsnSerialData_26, 2, 4);
		mKsnSerialData_26[6] = (byte) 0xAA;
		mKsnSerialData_26[7] = (byte) 0x55;
		SecurityUtils scu = new SecurityUtils();
		byte[] mKsnSerialData = scu.subKey(macKey, mKsnSerialData_26); // 26分散

		byte[] bytes_5a = Util.xor(check);
		byte[] outbuf = scu.encryptoCBCKey2(bytes_5a, mKsnSerialData);
		byte[] result = new byte[4];
		// Only the leading 4 bytes of the CBC output form the MAC, whatever its length.
		System.arraycopy(outbuf, 0, result, 0, 4);

		return result;
	}

	/** 计算MAC并拼接到原来的数据上（4字节） </> */
	public static byte[] calmac(byte[] bytes, byte[] defkey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		byte[] bytes_5a = Util.xor(bytes);
		byte[] outbuf = encrypt(bytes_5a, defkey);
		// Output is the input plus 4 MAC bytes: 8 bytes in give 12 out, with the MAC at indexes
		// 8..11.
		byte[] ret = new byte[bytes.length + 4];
		System.arraycopy(bytes, 0, ret, 0, bytes.length);
		System.arraycopy(outbuf, 0, ret, bytes.length, 4);
		return ret;

	}

	/** 计算MAC并拼接到原来的数据上（4字节MAC + 4字节随机数） </> */
	public static byte[] calmac1(byte[] bytes, byte[] defkey) {

		byte[] mKsnSerialData_26 = new byte[8];
		byte[] psamRandom = new byte[4];
		mKsnSerialData_26[0] = (byte) 0xff;
		mKsnSerialData_26[1] = 0x00;
		Random r = new Random();
		for (int jkl = 0; jkl < psamRandom.length; jkl++) {
			// nextInt(0xff) yields 0..254 and % 0xff leaves that unchanged, so each random byte
			// lies in 0x00..0xFE; each is also written into positions 2..5 of the diversification
			// block.
			psamRandom[jkl] = (byte) (r.nextInt(0xff) % 0xff);
			mKsnSerialData_26[jkl + 2] = psamRandom[jkl];
		}
		mKsnSerialData_26[6] = (byte) 0xAA;
		mKsnSerialData_26[7] = (byte) 0x55;
		SecurityUtils scu = new SecurityUtils();
		mKsnSerialData_26 = scu.subKey(defkey, mKsnSerialData_26); // 26分散

		byte[] bytes_5a = Util.xor(bytes);
		byte[] outbuf = scu.encryptoCBCKey2(bytes_5a, mKsnSerialData_26);
		// Output grows by 8: for 16 input bytes, indexes 16..19 hold the MAC and 20..23 the same 4
		// random bytes used in the diversification block, so the sub-key inputs travel with the
		// message.
		byte[] ret = new byte[bytes.length + 8];
		System.arraycopy(bytes, 0, ret, 0, bytes.length);
		System.arraycopy(outbuf, 0, ret, bytes.length, 4);
		System.arraycopy(psamRandom, 0, ret, bytes.length + 4, psamRandom.length);
		return ret;

	}

	/** 数据解密（16字节密钥） </> */
	public static byte[] decrypt(byte[] inbuf, byte[] deskey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// Only the first 8 key bytes are used, so a 16-byte key decrypts as plain single DES; a
		// deskey shorter than 8 bytes throws.
		byte[] key = new byte[8];
		System.arraycopy(deskey, 0, key, 0, 8);
		SecretKeySpec secretKey = new SecretKeySpec(key, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] outbuf = new byte[cipher.getOutputSize(inbuf.length)];
		int len = cipher.update(inbuf, 0, inbuf.length, outbuf, 0);
		// With NoPadding, an inbuf whose length is not a multiple of 8 makes doFinal throw
		// IllegalBlockSizeException; otherwise output size equals input size.
		cipher.doFinal(outbuf, len);
		return outbuf;
	}

	/** 数据解密（24字节密钥） </> */
	public static byte[] decrypt3(byte[] inbuf, byte[] deskey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		byte[] key = new byte[24];
		// Expands a 16-byte key K1|K2 into the 24-byte K1|K2|K1 that DESede requires; deskey must
		// hold at least 16 bytes.
		System.arraycopy(deskey, 0, key, 0, 16);
		System.arraycopy(deskey, 0, key, 16, 8);
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/NOPADDING");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] outbuf = new byte[cipher.getOutputSize(inbuf.length)];
		int len = cipher.update(inbuf, 0, inbuf.length, outbuf, 0);
		cipher.doFinal(outbuf, len);
		return outbuf;
	}

	/** 数据加密（16字节密钥） </> */
	public static byte[] encrypt(byte[] inbuf, byte[] deskey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		byte[] key = new byte[8];
		// Mirror of decrypt: single DES with the first 8 key bytes and no padding.
		System.arraycopy(deskey, 0, key, 0, 8);
		SecretKeySpec secretKey = new SecretKeySpec(key, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] outbuf = new byte[cipher.getOutputSize(inbuf.length)];
		int len = cipher.update(inbuf, 0, inbuf.length, outbuf, 0);
		cipher.doFinal(outbuf, len);
		return outbuf;
	}

	/** 数据加密（24字节密钥） </> */
	public static byte[] encrypt3(byte[] inbuf, byte[] deskey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		byte[] key = new byte[24];
		// Same K1|K2|K1 expansion as decrypt3, so output of encrypt3 decrypts with decrypt3 under
		// the same key.
		System.arraycopy(deskey, 0, key, 0, 16);
		System.arraycopy(deskey, 0, key, 16, 8);
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] outbuf = new byte[cipher.getOutputSize(inbuf.length)];
		int len = cipher.update(inbuf, 0, inbuf.length, outbuf, 0);
		cipher.doFinal(outbuf, len);
		return outbuf;
	}
}
