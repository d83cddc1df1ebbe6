/*
 * Wraps the random bytes without copying and returns the stored array, which may be null.
 */
package com.melvelia.oaf.device;

/**
 * 设备产生的随机数
 */
public class DevRandom {
    private final byte[] randomData;

    public DevRandom(byte[] randomData) {
        this.randomData = randomData;
    }

    public byte[] getRandomData() {
        return randomData;
    }
}
