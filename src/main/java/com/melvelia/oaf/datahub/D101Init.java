/*
 * Keeps a D101 link's OTA GATT and its RSSI tracker; setRssi must run before RSSI events, which
 * are dropped while rssi is null.
 */
package com.melvelia.oaf.datahub;

import android.bluetooth.BluetoothGatt;

import com.melvelia.oaf.datahub.aio.RSSI;
import com.melvelia.org.scf4a.Event;
import com.melvelia.org.scf4a.EventRSSI;

/**
 * D101 (BLE) 连接的附加部分: OTA 用的 GATT 和信号强度
 */
public class D101Init {
    private BluetoothGatt otaGatt;
    private RSSI rssi;

    public void initD101ota(BluetoothGatt gatt) {
        otaGatt = gatt;
    }

    public void setRssi(Event.BLEInit init) {
        // Each call builds a new RSSI from the event's GATT, replacing the previous one.
        rssi = new RSSI(init.getBluetoothGatt());
    }

    public RSSI getRssi() {
        return rssi;
    }

    public void onEventBackgroundThread(EventRSSI event) {
        if (rssi != null) {
            rssi.update(event);
        }
    }
}
