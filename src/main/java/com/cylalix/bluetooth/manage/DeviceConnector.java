package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothDevice;

import com.cylalix.driver.api.Device;

/**
 * A link that can be opened to a Bluetooth device chosen by the user.
 */
public interface DeviceConnector<B, C, O> extends Device<B, C, O> {

	boolean connect(BluetoothDevice device);
}
