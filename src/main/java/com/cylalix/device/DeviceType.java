package com.cylalix.device;

/**
 * Transport kinds a device can use: Bluetooth, audio or USB.
 */
public enum DeviceType {
    BT_DEVICE,      //蓝牙设备
    AUDIO_DEVICE,   //音频设备
    USB_DEVICE,     //USB设备
}
