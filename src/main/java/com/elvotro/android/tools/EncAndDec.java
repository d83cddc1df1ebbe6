/*
 * Provides a byte-wise XOR of two arrays and a loader that reads a text asset into a single
 * string.
 */
package com.elvotro.android.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EncAndDec {
	/**
	 * Output length follows b1, so b2 must be at least as long, and any extra bytes of b2 are
	 * ignored. Example: {0x0F} xor {0xFF} gives {0xF0}.
	 */
	public static byte[] xor(byte[] b1, byte[] b2) {
		byte[] c = new byte[b1.length];
		for (int i = 0; i < b1.length; i++) {
			c[i] = (byte) (b1[i] ^ b2[i]);
		}
		return c;
	}
	
	/**
	 * Joins the asset's lines without separators, decoding with the default charset. An
	 * IOException makes it return null.
	 */
	public static String loadKey(Context c, String fileName) {
		try {
			BufferedReader br = null;
			String res = null;
			InputStream is = c.getAssets().open(fileName);
			br = new BufferedReader(new InputStreamReader(is));
			try {
			StringBuilder sb = new StringBuilder();
			do{
				res = br.readLine();
				if (res == null) {
					break;
				}
				sb.append(res);
			}while(true);
			return sb.toString();	
			} finally {
				br.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}

}
