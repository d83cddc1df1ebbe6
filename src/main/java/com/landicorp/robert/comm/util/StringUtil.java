package com.landicorp.robert.comm.util;

/**
 * The comm library's hex helper; the same conversion as com.landicorp.mpos.util.StringUtil.
 */
public class StringUtil {

    public static byte[] hexStr2Bytes(String src) {
        return com.landicorp.mpos.util.StringUtil.hexStringToBytes(src);
    }
}
