/*
 * Carries the settings for a magnetic track read as plain mutable fields, each with a getter and
 * setter and no checks on the values stored.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读磁道参数
 */
public class MPosTrackParameter {
    private byte panCache;
    private byte timeout; //FF06
    private byte trackKeyIndex; //FF44
    /**
     * Boxed, unlike the other fields, so it stays null until setManufacturerCode is called, and
     * the getter then returns null; unboxing that null throws.
     */
    private Byte manufacturerCode; //FF1C

    public byte getPanCache() {
        return panCache;
    }

    public void setPanCache(byte panCache) {
        this.panCache = panCache;
    }

    public byte getTimeout() {
        return timeout;
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public byte getTrackKeyIndex() {
        return trackKeyIndex;
    }

    public void setTrackKeyIndex(byte trackKeyIndex) {
        this.trackKeyIndex = trackKeyIndex;
    }

    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }
}
