package com.ixvazo.mpossdk.bluetooth;

/**
 * 已建立的蓝牙连接断开
 */
public interface ConnectLostListener {

    void onConnectLost();
}
