package com.cylalix.bluetooth.connect;

import android.util.Log;

/**
 * After a failed audio connection, reports the phone to the configuration server as not
 * supported for the product, off the caller's thread.
 */
final class ConnectionRetryThread extends Thread {

	private final String productCode;

	ConnectionRetryThread(String productCode) {
		this.productCode = productCode;
	}

	@Override
	public void run() {
		String answer = BluetoothConnector.uploadUnsupportPhone("1", productCode, null);
		Log.d(BluetoothConnector.TAG, "upload unsupport phone:" + answer);
	}
}
