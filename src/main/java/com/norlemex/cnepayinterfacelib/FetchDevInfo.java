/*
 * Public-field record of device identity strings. Its toString wraps each value in quotes, so a
 * null field prints as 'null'.
 */
package com.norlemex.cnepayinterfacelib;

public class FetchDevInfo {
	public String ksn;
	public String name;
	public String deviceType;
	public String deviceModel;
	public String hardwareVer;
	public String mac;

	@Override
	public String toString() {
		return "FetchDevInfo{" +
				"ksn='" + ksn + '\'' +
				", name='" + name + '\'' +
				", deviceType='" + deviceType + '\'' +
				", deviceModel='" + deviceModel + '\'' +
				", hardwareVer='" + hardwareVer + '\'' +
				", mac='" + mac + '\'' +
				'}';
	}
}
