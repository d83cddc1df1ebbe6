package com.ixvazo.mpossdk.bluetooth;

/**
 * 设备扫描回调（调用方未使用任何回调方法）
 */
public interface SearchListener {
}
