/*
 * Maps a reply to OK only when its first byte is 0. Null or empty data gives FAIL.
 */
package com.melvelia.oaf.device;

/**
 * 设备认证结果: 首字节 0 为通过
 */
public class AuthInfo {
    private final Status status;

    public AuthInfo(byte[] data) {
        status = data != null && data.length > 0 && data[0] == 0 ? Status.OK : Status.FAIL;
    }

    public Status getStatus() {
        return status;
    }
}
