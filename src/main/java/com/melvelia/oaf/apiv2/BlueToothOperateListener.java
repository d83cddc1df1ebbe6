/*
 * Receives Bluetooth events, each discovered device and then connection and disconnection, once
 * APIProxy.getBlueTooth installs it.
 */
package com.melvelia.oaf.apiv2;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接状态
 */
public interface BlueToothOperateListener {
    void onReceiveDiscoveredDevice(BluetoothDevice device);

    void onReceiveDeviceConnected();

    void onReceiveDeviceDisConnected();
}
