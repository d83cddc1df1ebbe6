/*
 * Holds one received signal strength reading, in dBm, fixed at construction.
 */
package com.melvelia.org.scf4a;

/**
 * 读到的信号强度 (dBm)
 */
public class EventRSSI {
    private final int rssi;

    public EventRSSI(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
