package com.soldania.protol.android;

/**
 * 蓝牙SDK底层接收接口，旨在降低APP对蓝牙指令通信协议的理解和灵活使用
 */
public interface BluetoothReceiveListener {

	/**
	 * 蓝牙接收数据
	 * 
	 * @param mData
	 */
	public void onReceiveData(byte[] mData);

	/**
	 * 蓝牙通信错误时触发
	 */
	public void onError(int Code, String message);

	/**
	 * 超时时触发
	 */
	public void onTimeOut();
}
