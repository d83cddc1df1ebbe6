package com.soldania.protol.android;

/**
 * BLE设置事件监听接口
 */
public interface BLEF2FStateChangedListener{
	/**
	 * 蓝牙通信错误时触发
	 */
	public void onError(int Code,String message);

	/**
	 * 超时时触发
	 */
	public void onTimeOut();
	
	/**
	 * 设备插入时触发
	 */
	public void onDevicePlugged();
	
	/**
	 * 设备拔出时触发
	 */
	public void onDeviceUnplugged();

}
