/*
 * Handles Bluetooth discovery broadcasts by adding each found device to the scanner's shared list,
 * keeping one entry per address compared without case.
 */
package com.cylalix.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylalix.util.AppLog;

/**
 * 搜索到蓝牙设备事件回调
 */
class DeviceFoundReceiver extends BroadcastReceiver {
	final BluetoothScanner service;

	DeviceFoundReceiver(BluetoothScanner service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			AppLog.info(service.logTag, "found Device:" + device.getName());
			// When the scanner's list is null, a found device is only logged.
			if (service.devices != null) {

				for (int i = 0; i < service.devices.size(); i++) {
					// 如果列表中存在此设备
					if (service.devices.get(i).getAddress()
							.equalsIgnoreCase(device.getAddress())) {
						String lastname = service.devices.get(i).getName();
						if (lastname == null || lastname.trim().length() == 0) {
							// 已有记录没有名称时用新结果替换
							service.devices.set(i, device);
							return;
						} else {// 否则不处理，退出
							return;
						}
					}
				}
				// Reached only when no listed entry has this address; a matching entry always
				// returns above, whether or not it was replaced.
				service.devices.add(device);
			}
		}
	}

}
