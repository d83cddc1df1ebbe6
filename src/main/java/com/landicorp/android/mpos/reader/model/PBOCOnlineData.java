package com.landicorp.android.mpos.reader.model;

/**
 * 联机返回数据: the authorisation response code (8A, two ASCII bytes) and the issuer's TLV data
 * (91, 71, 72).
 */
public class PBOCOnlineData {
    private byte[] authRespCode;
    private byte[] onlineData;

    public byte[] getAuthRespCode() {
        return authRespCode;
    }

    public void setAuthRespCode(byte[] authRespCode) {
        this.authRespCode = authRespCode;
    }

    public byte[] getOnlineData() {
        return onlineData;
    }

    public void setOnlineData(byte[] onlineData) {
        this.onlineData = onlineData;
    }
}
