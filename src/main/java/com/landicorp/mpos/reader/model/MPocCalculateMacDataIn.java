/*
 * Holds the inputs for a MAC request: a key index, the data to MAC and a manufacturer code, each
 * stored exactly as set, with no checks.
 */
package com.landicorp.mpos.reader.model;

/**
 * 计算MAC参数
 */
public class MPocCalculateMacDataIn {
    private byte macKeyIndex; //FF43
    private byte[] macDataIn; //FF10
    private byte manufacturerCode; //FF1C

    public byte getMacKeyIndex() {
        return macKeyIndex;
    }

    public void setMacKeyIndex(byte macKeyIndex) {
        this.macKeyIndex = macKeyIndex;
    }

    public byte[] getMacDataIn() {
        return macDataIn;
    }

    /**
     * The setter keeps the caller's array itself, so later changes to that array show here.
     */
    public void setMacDataIn(byte[] macDataIn) {
        this.macDataIn = macDataIn;
    }

    public byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }
}
