package com.dralero.mpos.bluetooth;

import com.dralero.mpos.model.DeviceInfo;

/**
 * 蓝牙搜索结果监听
 * 
 */
public interface BluetoothSearchListener {

	/**
	 * 搜索过程中返回的设备
	 * 
	 * @param device
	 */
	public void onSearchDevice(DeviceInfo device);

	/**
	 * 搜索结束
	 */
	public void onStopSearch();

}
