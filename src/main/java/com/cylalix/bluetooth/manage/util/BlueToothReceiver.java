/*
 * Turns Bluetooth system broadcasts into Handler messages and updates the shared static connection
 * state. A found device goes out as message 1 with the device as payload. An ACL connect for the
 * address in BluetoothState.currentAddress sets BtConnectDialog.connected, which the connecting
 * thread in BtConnectDialog polls. A matching ACL disconnect clears that flag and the address,
 * sends message 4 and calls SwingUtil.reset. When the adapter turns off, the same state is cleared
 * but no message is sent.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cylalix.swing.SwingUtil;

/**
 * 蓝牙广播接收处理类，用于接收发现设备、连接、断开及适配器状态变化的action
 * 监听蓝牙扫描，通知发现的设备
 * 监听蓝牙连接，更新连接状态
 * 监听蓝牙断开，通知断开并清除当前连接地址
 */
public class BlueToothReceiver extends BroadcastReceiver
{

	/**
	 * Target of what-codes 1 and 4 from onReceive; it is set once by the constructor.
	 */
	private Handler handler = null;
	
	public BlueToothReceiver(Handler handler)
	{
		this.handler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 从Intent中获取设备对象
		BluetoothDevice device = null;
		String action = intent.getAction();
		
		Bundle bundle=intent.getExtras(); 
		// Each extra is logged with its own key as the log tag, which shows the fields every
		// broadcast carries.
		Object[]  keys=bundle.keySet().toArray();
		for(int i=0;i<keys.length;i++)
		{
			String key=keys[i].toString();
			Log.d(key, bundle.get(key)+"");
		}
		if(BluetoothDevice.ACTION_FOUND.equals(action))
		{
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// 消息1: 发现设备
			handler.obtainMessage(1, device).sendToTarget();
		}
		//监听设备连接情况
		else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
		{
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(null != device)
			{
				String btAddress = device.getAddress();
				String btName = device.getName();
				System.out.println("connect:btName = " + btName + "  btAddress = "  + btAddress);
				// Only the device stored as the current target counts; ACL events from any other
				// device are just logged.
				if(null != BluetoothState.currentAddress 
						&& BluetoothState.currentAddress.equals(btAddress))
				{
					BtConnectDialog.connected  = true;
				}
				else
				{
					System.out.println("receive connected broadcast from other device");
					System.out.println("currentBtAddress = " + BluetoothState.currentAddress + " btAddress = "  + btAddress);
				}
				
			}
			
		}
		//监听设备断开
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		{
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(null != device)
			{
				String btAddress = device.getAddress();
				String btName = device.getName();
				System.out.println("disconnect:btName = " + btName + "  btAddress = "  + btAddress);
				if(null != BluetoothState.currentAddress 
						&& BluetoothState.currentAddress.equals(btAddress))
				{
					
					BtConnectDialog.connected  = false;
					// 消息4: 设备已断开
					handler.obtainMessage(4).sendToTarget();
					// Once the address is cleared, a later broadcast for the same device no longer
					// matches and is ignored.
					BluetoothState.currentAddress = null;
					SwingUtil.reset();
				}
				else
				{
					System.out.println("receive disconnected broadcast from other device");
					System.out.println("currentBtAddress = " + BluetoothState.currentAddress + " btAddress = "  + btAddress);
				}
				
			}
			
		}
		else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			// The state is read back from the default adapter, not from the intent extras, and
			// only STATE_OFF triggers a reset.
			int state = BluetoothAdapter.getDefaultAdapter().getState();
			if (state == BluetoothAdapter.STATE_OFF)
			{
				BtConnectDialog.connected  = false;
				BluetoothState.enabled = false;
				BluetoothState.currentAddress = null;
				SwingUtil.reset();
			}
		}
	}
}
