package smit.manager.common;

import android.bluetooth.BluetoothAdapter;

/**
 * Picks the link for a dual-mode or unknown reader by its address.
 */
public class DeviceMac {

    /**
     * True when the reader at this address is to be reached over classic Bluetooth (SPP). The
     * GWV-206 pairs over classic Bluetooth, so every valid address takes it; BLE stays for readers
     * that report themselves as LE only.
     */
    public static boolean getMac(String mac) {
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }
}
