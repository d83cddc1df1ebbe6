/*
 * Declares callbacks for device events: connection, advertisements with their rssi and raw scan
 * record, listed devices, connection status with scanning and location flags, incoming bytes, rssi
 * readings, command results and lost devices.
 */
package smit.sdk.libs;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Event listener
 */

public interface BleDeviceListener {


    void onDeviceConnected(BluetoothDevice bluetoothDevice);

    void onAdvertisementFound(List<BluetoothDevice> bluetoothDevice, BluetoothDevice curBluetoothDevice, int rssi, byte[] scanRecord);

    void onDevicesListed(List<BluetoothDevice> devices);

    void onConnectionInfo(int code,boolean isScanning,boolean isLocationAvailable, List<BluetoothDevice> devices);

    void onDataFromDevice(byte[] message, BluetoothDevice bluetoothDevice);



    void onDeviceRssi(BluetoothDevice bluetoothDevice, short rssi);

    void onCommandResult(int Status,String message);

    void onDeviceLost(BluetoothDevice bluetoothDevice);
}
