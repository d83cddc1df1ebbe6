package com.cylalix.swing;

import com.cylalix.bluetooth.manage.util.BluetoothState;

/**
 * Clears the link state kept between Bluetooth operations once a link ends, a search ends or
 * the user cancels.
 */
public class SwingUtil {

	public static void reset() {
		BluetoothState.setBusy(false);
		BluetoothState.setLastError(null);
	}
}
