package com.soldania.android.bluetooth;

/**
 * A reader found by the Bluetooth search: its name and MAC address.
 */
public class DeviceInfo {
	private String name;
	private String address;

	public DeviceInfo() {
	}

	public DeviceInfo(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
