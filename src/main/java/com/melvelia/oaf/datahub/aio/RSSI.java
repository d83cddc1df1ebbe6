/*
 * Keeps the last BLE signal strength. Each getRSSI call asks the GATT for a new reading but
 * returns the previous one. update stores the new reading when an EventRSSI arrives.
 */
package com.melvelia.oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;

import com.melvelia.org.scf4a.EventRSSI;

/**
 * BLE 信号强度: getRSSI 发起一次读取并返回上次读到的值, 读到的新值经 EventRSSI 更新
 */
public class RSSI {
    private final BluetoothGatt gatt;
    /**
     * Starts at -100 and stays there until the first update.
     */
    private volatile int last = -100;

    public RSSI(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public int getRSSI() {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
        return last;
    }

    public void update(EventRSSI event) {
        last = event.getRssi();
    }
}
