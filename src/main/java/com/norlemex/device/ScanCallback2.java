package com.norlemex.device;

import java.util.HashMap;

/**
 * 搜索设备回调
 */
public interface ScanCallback2 {
    /**
     * 搜索超时
     */
    void onSearchTimeout();

    /**
     * BT关闭
     */
    void onBluetoothOff();

    /**
     * 设备连接断开
     */
    void onConnectionLost(DevInfo info);

    /**
     * 启动搜索失败
     */
    void onSearchFailed();

    /**
     * 获取设备集合
     */
    void onDevicesChanged(HashMap<String, DevInfo> devices);

    /**
     * 开始搜索时蓝牙正在关闭
     */
    void onBluetoothTurningOff();

    /**
     * 搜索结束
     */
    void onSearchFinished();
}
