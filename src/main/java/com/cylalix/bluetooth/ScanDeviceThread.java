/*
 * Records the scanned device in the static ScanState and passes ScanState's current result to the
 * static handler, which a reader's initialize must already have set.
 */
package com.cylalix.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.cylalix.bluetooth.protocol.ScanState;

class ScanDeviceThread extends Thread {
	final ScanCallbackAdapter callback;
	final BluetoothDevice device;

	ScanDeviceThread(ScanCallbackAdapter callback,
			BluetoothDevice device) {
		this.callback = callback;
		this.device = device;
	}

	@Override
	public void run() {
		ScanState.record(this.device);
		BleCcidReader.dataHandler.process(ScanState.result());
	}
}
