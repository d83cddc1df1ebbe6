/*
 * Carries three one-byte settings for reading the card number, each with a plain getter and setter
 * and no range checks.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读卡号参数
 */
public class PANParameter {
    /**
     * Primitive, so it reads as 0 until set, whereas the boxed field in MPosTrackParameter reads
     * as null.
     */
    private byte manufacturerCode; //FF1C
    private byte forceSwipe; //FF1A
    private byte dataKeyIndex; //FF45

    public byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public byte getForceSwipe() {
        return forceSwipe;
    }

    public void setForceSwipe(byte forceSwipe) {
        this.forceSwipe = forceSwipe;
    }

    public byte getDataKeyIndex() {
        return dataKeyIndex;
    }

    public void setDataKeyIndex(byte dataKeyIndex) {
        this.dataKeyIndex = dataKeyIndex;
    }
}
