/*
 * Builds inputs for request checksums. buildKeyBytes folds all parameter values into a
 * fixed-length byte array by XOR through xorInto. buildV1MacData joins selected request fields
 * with a supplied mac string.
 */
package com.norlemex.android.util;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MacUtils {

	/**
	 *  XORs the UTF-8 bytes of every request parameter value except checksum,
	 *  block by block, into a buffer of keyLength bytes.
	 * 	@param rawMap current request parameters
	 * 	@param keyLength length of the resulting byte array
	 */
    public static byte[] buildKeyBytes(Map<String, String> rawMap, int keyLength) {
        // XOR does not depend on order, so the map's iteration order does not change the result.
        // keyLength must be positive: zero makes the block count below divide by zero.
        byte[] buf = new byte[keyLength];
        for (String key : rawMap.keySet()) {
            if (key.equalsIgnoreCase("checksum")) {
                continue;
            }
            Object value = rawMap.get(key);
            // Null values fail this check and are skipped.
            if (value instanceof String) {
                try {
                    byte[] data = value.toString().getBytes("UTF-8");
                    // Ceiling division: a 10-byte value with keyLength 8 gives (9/8)+1 = 2 blocks,
                    // the second covering only bytes 8 and 9; an empty value gives 1 block that
                    // changes nothing.
                    int loopTimes = (data.length - 1) / keyLength + 1;
                    for (int i = 0; i < loopTimes; i++) {
                        buf = MacUtils.xorInto(buf, data, i * keyLength);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf;
    }
    
    /**
     * XORs data from offset onward into destination in place, stops at whichever runs out first,
     * and returns destination itself.
     */
    public static byte[] xorInto(byte[] destination, byte[] data, int offset) {
        for (int i=0; (i<destination.length && i<data.length-offset); i++) {
            destination[i] ^= data[i+offset];
        }
        return destination;
    }
    
    public static String buildV1MacData(Map<String, String> map,String mac) {
        // reqTime, reqNo, amount and position must be present, or toString throws
        // NullPointerException; the two trade flags default to empty.
        String reqTime = map.get("reqTime").toString();
        String reqNo = map.get("reqNo").toString();
        String amount = map.get("amount").toString();
        
        String position = map.get("position").toString();
        Object tradeFlagObj = map.get("tradeFlag");
        Object tradeSecFlagObj = map.get("tradeSecFlag");
        String tradeFlag = "";
        String tradeSecFlag = "";
        if (tradeFlagObj != null) {
        	tradeFlag = tradeFlagObj.toString();
        }
        if (tradeSecFlagObj != null) {
        	tradeSecFlag = tradeSecFlagObj.toString();
        }
        
        String orig = "";
        if (mac != null) {
            // mac needs at least 8 characters. Everything after its first eight is appended again
            // after "#". A null mac gives an empty string.
            String _tail_ = mac.substring(8);
            orig = reqTime + reqNo + amount + mac + position + tradeFlag + tradeSecFlag;
            NorlemexLog.error("4testCheckSum", "Mac.class-------   processForV1   building mac data");
            orig += "#" + _tail_;
            NorlemexLog.error("4testCheckSum", "Mac.class-------   processForV1   mac data built");
        } 
        return orig;
    }
}
