/*
 * Static helpers converting between bytes, hex strings, ASCII and amount strings.
 */
package com.norlemex.device;

import java.io.UnsupportedEncodingException;

public class IsoUtil {

	/**
	 * Writes two lowercase digits per byte, so {0x0a, (byte)0xff} gives "0aff"; a null array
	 * returns null.
	 */
	public static String Byte2Hex(byte[] hex) {

		try {
			
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < hex.length; i++)
				sb.append(String.format("%02x", hex[i]));

			return sb.toString();
		} catch (Exception ex) {

			return null;
		}
	}
	
	/**
	 * Null or odd-length input returns null; "1aff" gives {0x1a, (byte)0xff}.
	 */
	public static byte[] Hex2Byte(String str){
		
		if(str == null || str.length() % 2 != 0){
			
			return null;
		}
		
		int len = str.length() / 2;
		byte[] out = new byte[len];
		
		for(int i = 0;i < len;i++){
			
			out[i] = (byte) (Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16) & 0xFF);
		}
		
		return out;
	}
	
	/**
	 * Left-pads with zeros to 12 characters, so "1234" gives "000000001234"; a string of 12 or
	 * more characters is returned unchanged.
	 */
	public static String Str2Amount(String str){
		
		int len = str.length();
		StringBuilder sb = new StringBuilder();
		
		for(int i = len;i < 12;i++){
			
			sb.append("0");
		}

		sb.append(str);
		
		return sb.toString();
	}
	
	public static final byte[] getBytes(String txt) {

		try {
			return txt.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[] {};
		}
	}

	/**
	 * Splits a value in hundredths: 12345 gives "123.45" and 5 gives "0.05".
	 */
	public static String getHumanReadableCash(long amount) {
		String fen = (amount / 100) + "";
		String jiao = (amount % 100) + "";
		
		if(jiao.length() == 1){
			jiao = "0"+jiao;
		}
		
		return fen+"."+jiao;
	}
}
