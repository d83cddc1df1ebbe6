package com.landicorp.mpos.reader.model;

/**
 * 工作密钥下载参数: the key cipher (under the master key at masterKeyIndex, optionally followed by
 * a 4-byte check value) and the slot it goes to.
 */
public class LoadKeyParameter {
    private Byte masterKeyIndex; //FF41
    private byte[] key; //FF72
    private byte keyID; //DF24

    public Byte getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte getKeyID() {
        return keyID;
    }

    public void setKeyID(byte keyID) {
        this.keyID = keyID;
    }
}
