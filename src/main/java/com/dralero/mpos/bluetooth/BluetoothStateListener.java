package com.dralero.mpos.bluetooth;

/**
 * 蓝牙连接状态监听
 * 
 */
public interface BluetoothStateListener {

	/**
	 * 状态改变
	 * 
	 * @param state
	 */
	public void onStateChange(int state);

}
