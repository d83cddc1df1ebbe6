package com.dralero.mpos.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth pairing through BluetoothDevice's own methods, called reflectively.
 */
public class ClsUtils {

	/**
	 * Sets the PIN the pairing answers with and starts bonding with the device at mac; returns
	 * whether bonding started. A device already bonded returns true at once.
	 */
	public static boolean pair(String mac, String pin) throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			return true;
		}
		Method setPin = BluetoothDevice.class.getMethod("setPin", byte[].class);
		setPin.invoke(device, (Object) pin.getBytes());
		Method createBond = BluetoothDevice.class.getMethod("createBond");
		return (Boolean) createBond.invoke(device);
	}
}
