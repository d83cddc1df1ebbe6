package com.soldania.android.bluetooth;

/**
 * Results of searchDevices: each reader found, the end of the search, and a dropped link.
 */
public interface DeviceSearchListener {
	void discoverOneDevice(DeviceInfo info);

	void discoverComplete();

	void disConnected();
}
