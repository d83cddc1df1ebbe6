/*
 * Callbacks through which BluetoothLeManager reports scans, connection, service discovery,
 * received data, rssi, write results and disconnects; its Handler invokes every one of them, on
 * that Handler's thread.
 */
package smit.sdk.libs;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Super event listener
 */

public interface BleEventListener {

    void onDeviceFound(List<BluetoothDevice> devices, BluetoothDevice device, int rssi);

    void onScanStopped(List<BluetoothDevice> devices);

    /**
     * Receives null instead of a device when notification setup fails or the connection attempt
     * gives up.
     */
    void onDeviceConnected(BluetoothDevice bluetoothDevice);

    void onServicesDiscovered(boolean found);

    void onDataReceived(String data, BluetoothDevice bluetoothDevice);

    void onRssiRead(BluetoothDevice bluetoothDevice, int rssi);

    void onWriteResult(String writeResult);

    void onDisconnected(BluetoothDevice bluetoothDevice);
}
