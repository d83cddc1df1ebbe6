package com.zaldalia.P84.lib.util;

import android.util.Base64;

/**
 * Base64 解码
 */
public class BASE64Code {
	public static byte[] decodeBase64(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
