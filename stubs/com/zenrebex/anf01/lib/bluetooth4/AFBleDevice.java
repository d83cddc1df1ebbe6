// Stand-in for the zenrebex AF SDK's Bluetooth device record (closed vendor library): a reader found by a
// scan or the one connected.
package com.zenrebex.anf01.lib.bluetooth4;

public class AFBleDevice {
    private final String name;
    private final String address;
    private final int rssi;

    public AFBleDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }
}
