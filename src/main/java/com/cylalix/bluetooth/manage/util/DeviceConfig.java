/*
 * Serializable record of one phone model's settings read from an asset XML file: model, factory,
 * device type and connection type, each kept as text. XmlUtil fills it through the setters, and
 * the list it passes to LocalDb.save holds these objects.
 */
package com.cylalix.bluetooth.manage.util;

import java.io.Serializable;

/**
 * 蓝牙智能解析帮助,保存手机配置信息(手机型号以及手机对应的蓝牙)
 * 蓝牙智能解析帮助相关文件内容见assets
 */
public class DeviceConfig implements Serializable
{
	
	/**
	 * Stored copies can be read back only while this value matches the class.
	 */
	private static final long serialVersionUID = -2457127923161651452L;

	private String connType;
	
	public String deviceType;
	
	/**
	 * 生产厂商
	 */
	public String factory;
	
	/**
	 * 手机型号，通过手机型号来进行配置
	 */
	public String model;
	
	public String getConnType() {
		return connType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getFactory() {
		return factory;
	}

	public String getModel() {
		return model;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public void setModel(String model) {
		this.model = model;
	}

	@Override
	public String toString()
	{
		return "BtConfigBean [connType=" + connType + ", deviceType="
				+ deviceType + ", factory=" + factory + ", model=" + model
				+ "]";
	}
	
}
