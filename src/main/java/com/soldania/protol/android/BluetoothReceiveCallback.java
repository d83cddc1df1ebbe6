/*
 * Bluetooth receive listener that only logs, through the manager's logger, received bytes as hex
 * and send timeouts, and ignores errors.
 */
package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

class BluetoothReceiveCallback implements BluetoothReceiveListener {
	final ITCommunicationManager communicationManager;
	
	BluetoothReceiveCallback(ITCommunicationManager m) {
		communicationManager = m;
	}
	
	@Override
	public void onError(int errorCode, String message) {
	}

	@Override
	public void onReceiveData(byte[] response) {
		// The whole response array is converted to hex, from offset 0 to its length.
		communicationManager.logger.debug("------"+"elvotro Bluetooth onReceive :" + Util.BinToHex(response, 0, response.length));
	}

	@Override
	public void onTimeOut() {
		communicationManager.logger.debug("Bluetooth send timeout");
	}

}
