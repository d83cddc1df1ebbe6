package com.soldania.protol.android;

/**
 * 音频和蓝牙都有的不同回调接口
 * 
 * 
 */
public interface AudioAndBluetoothListener extends CommandStateChangedListener,
		CommunicationListener {

}
