/*
 * Holds the connection state that BluetoothLeManager works on: adapter, context, target device,
 * open GATT, discovered services, the write and notify characteristics, and the two characteristic
 * UUID strings. All fields are public and are set by the subclass during initialize, connect and
 * service discovery.
 */
package smit.sdk.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;

/**
 * BaseBluetooth
 */

public abstract class BluetoothLeBase {

    /*-------------------------------UUID------------------------------*/
    public final String WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * Compared as a string with UUID.toString(), which yields lower case, so both constants must
     * stay lower case to match.
     */
    public final String NOTIFY_UUID =   "0000ff02-0000-1000-8000-00805f9b34fb";
    /*-------------------------------Gatt-------------------------*/
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public List<BluetoothGattService> services;
    public List<BluetoothGattCharacteristic> characteristics;

    /*-------------------------------Manager------------------------------*/
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice device;
    public Context context;

    /*-------------------------------Devices------------------------------*/
    public List<BluetoothDevice> devices = null;
}
