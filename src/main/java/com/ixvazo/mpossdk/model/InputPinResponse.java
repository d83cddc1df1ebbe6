package com.ixvazo.mpossdk.model;

/**
 * 密码输入结果：PIN 密文与 KSN
 */
public class InputPinResponse {

    private byte keyID;
    private byte pinLen;
    private String encryptedData;
    private String KSN;

    public void setKeyID(byte keyID) {
        this.keyID = keyID;
    }

    public void setPinLen(byte pinLen) {
        this.pinLen = pinLen;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }
}
