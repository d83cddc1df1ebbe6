package com.cylalix.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Readers seen by the current BLE scan, each address once.
 */
public class ScanState {

	private static final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();

	public static synchronized void record(BluetoothDevice device) {
		for (BluetoothDevice d : found) {
			if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
				return;
			}
		}
		found.add(device);
	}

	/** The readers seen so far. */
	public static synchronized List<BluetoothDevice> result() {
		return new ArrayList<BluetoothDevice>(found);
	}

	public static synchronized void reset() {
		found.clear();
	}
}
