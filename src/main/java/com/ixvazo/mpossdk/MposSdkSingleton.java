/*
 * Holds one instance created eagerly in a static initializer; its private constructor fetches the
 * shared device command core through DeviceCommand.getInstance(), and getInstance() returns that
 * instance.
 */
package com.ixvazo.mpossdk;

import com.ixvazo.mpossdk.device.DeviceCommand;

/**
 * 销貨sdk实体类，持有设备通信核心实例
 */
public class MposSdkSingleton implements MposSdkApi {
    private DeviceCommand core = null;

    private MposSdkSingleton(){
        core = DeviceCommand.getInstance();
    }

    private static MposSdkApi instance = null;
    static{
        instance = new MposSdkSingleton();
    }

    public static MposSdkApi getInstance(){
        return instance;
    }
}
