/*
 * Describes a device; equality and hash depend only on the MAC address. Two entries with the same
 * MAC but a different name, KSN or type therefore count as one in sets and maps.
 */
package com.norlemex.cnepayinterfacelib;

//设备信息
public class DevInfo {
	private String name; //设备名

	private String macAddress; //mac地址

	private String ksn;

	private int type; //设备类型

	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof DevInfo)){
			return false;
		}
		if(this == obj)
			return true;

		String macAddr = ((DevInfo) obj).getMacAddress();
		// Two null MAC addresses compare equal.
		if(macAddress == null ? macAddr == null : macAddress.equals(macAddr))
			return true;

		return false;
	}

	@Override
	public int hashCode() {
		return macAddress == null ? 0 : macAddress.hashCode();
	}

	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public String toString() {
		return "DevInfo [name=" + name + ", macAddress=" + macAddress + ", ksn=" + ksn + ", type="
				+ getType() + "]";
	}

	public int getType() {
		return type;
	}
}
