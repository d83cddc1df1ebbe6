// Stand-in for the zaldalia P84 SDK's BLE device record (closed vendor library): a reader found by a scan
// or the one connected.
package com.zaldalia.P84.lib.bluetooth4;

public class DcBleDevice {
    private final String name;
    private final String address;
    private final int rssi;

    public DcBleDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }
}
