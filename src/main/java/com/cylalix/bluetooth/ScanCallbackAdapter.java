/*
 * Starts a new ScanDeviceThread for each LE scan result, so the callback returns at once and the
 * per-device work runs on another thread.
 */
package com.cylalix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {
	final BleCcidReader outer;

	ScanCallbackAdapter(BleCcidReader reader) {
		this.outer = reader;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		new ScanDeviceThread(this, device).start();
	}
}
