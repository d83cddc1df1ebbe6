/*
 * Process-wide static holder for the Bluetooth adapter, the target device address, the enabled
 * flag and the devices found in the current scan. Found devices are keyed by address in insertion
 * order, so a repeat report of one device replaces its entry without moving it. startDiscovery
 * empties the map before each new scan.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 目标终端蓝牙适配器状态，保存了蓝牙适配器信息，发现到的蓝牙设备和连接的蓝牙设备
 */
public class BluetoothState
{

	private static int mode = 0;
	
	private static int scanMode = 1;
	
	private static int connectionMode = 1;
	
	private static boolean busy = false;
	
	private static String lastError = null;
	
	public static boolean enabled = false;
	
	public static String currentAddress = null;
	
	private static Map<String, BluetoothDevice> discoveredDevices = new LinkedHashMap<String, BluetoothDevice>();
	
	/**
	 * Read once when the class loads. It is null on hardware without Bluetooth, and
	 * cancelDiscovery and startDiscovery both check for that.
	 */
	public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	public static void setMode(int mode)
	{
		BluetoothState.mode = mode;
	}
	
	public static void addDiscoveredDevice(BluetoothDevice device)
	{
		discoveredDevices.put(device.getAddress(), device);
	}
	
	public static void setLastError(String lastError)
	{
		BluetoothState.lastError = lastError;
	}
	
	public static void setBusy(boolean busy)
	{
		BluetoothState.busy = busy;
	}
	
	public static boolean cancelDiscovery()
	{
		return adapter == null ? false : adapter.cancelDiscovery();
	}
	
	public static void setScanMode(int scanMode)
	{
		BluetoothState.scanMode = scanMode;
	}
	
	public static boolean startDiscovery()
	{
		
		// The map is emptied even when the adapter is missing or off and the method returns false.
		discoveredDevices.clear();
		
		// 判断蓝牙适配器是否为空并且已经被打开，然后开始扫描
		if (adapter != null && adapter.isEnabled())
		{
			// 开始扫描
			return adapter.startDiscovery();
		}
		
		return false;
	}
	
	public static Map<String, BluetoothDevice> getDiscoveredDevices()
	{
		// Returns the live map, so callers see entries added after the call.
		return discoveredDevices;
	}
	
	public static void setConnectionMode(int connectionMode)
	{
		BluetoothState.connectionMode = connectionMode;
	}
	
	/**
	 * True only when the stored mode equals 1; mode starts at 0.
	 */
	public static boolean isMode()
	{
		return mode == 1;
	}

	public static boolean isScanMode()
	{
		
		return scanMode == 1;
	}

	public static boolean isBusy()
	{
		return busy;
	}

	public static int getConnectionMode()
	{
		
		return connectionMode;
	}

}
