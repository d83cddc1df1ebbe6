/*
 * Holds one public flag: whether the device supports RF cards.
 */
package com.landicorp.mpos.reader.model;

/**
 * 设备能力
 */
public class MPosCapability {
    public boolean isSupportRFCard;
}
