package com.ixvazo.mpossdk.bluetooth;

/**
 * 蓝牙连接结果
 */
public interface ConnectListener {

    void connectStatus(boolean connected);
}
