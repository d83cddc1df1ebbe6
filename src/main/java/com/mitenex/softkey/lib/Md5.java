/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * or null when the input is null or empty or the digest cannot be made.
 */
package com.mitenex.softkey.lib;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	/**
	 * MD5加密
	 */
	public static String EncoderByMd5(String str) {
		String newstr = null;
		
		// Null and empty input both skip hashing, so the method returns null for them.
		if (str != null && str.length() != 0) {

			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return newstr;
			}
			byte[] md5bytes = null;
			try {
				md5bytes = md5.digest(str.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return newstr;
			}
			StringBuffer hexValue = new StringBuffer("");
			for (int i = 0; i < md5bytes.length; i++) {
				// Java bytes are signed, so masking maps them to 0..255; for example byte -1
				// becomes 255 and prints as "ff".
				int val = ((int) md5bytes[i]) & 0xff;
				// Pads values below 16 so each byte gives exactly two hex digits, e.g. 10 becomes
				// "0a" rather than "a".
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}

			newstr = hexValue.toString();

		} else {
			System.err.println("str is null");

		}

		return newstr;

	}
}
