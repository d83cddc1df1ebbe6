/*
 * Adds each BluetoothDevice in a result list to the shared static entries list at most once, using
 * equals; other element types and non-list results are ignored.
 */
package com.cylalix.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the scan results and keeps the readers found (entries).
 */
public class ResponseHandler {

	public static final List<BluetoothDevice> entries = new ArrayList<BluetoothDevice>();

	public void process(Object result) {
		if (!(result instanceof List)) {
			return;
		}
		// Holding the lock on entries keeps concurrent calls from adding the same device twice.
		synchronized (entries) {
			for (Object o : (List<?>) result) {
				if (o instanceof BluetoothDevice && !entries.contains(o)) {
					entries.add((BluetoothDevice) o);
				}
			}
		}
	}
}
