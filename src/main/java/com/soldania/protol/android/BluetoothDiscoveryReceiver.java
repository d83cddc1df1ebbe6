/*
 * Handles Bluetooth discovery broadcasts for an ITCommunicationManager. Each found device that
 * passes the filters is wrapped in a DeviceInfo and passed to the manager's dsl listener. The end
 * of discovery is forwarded to the same listener as discoverComplete. The manager's
 * bltDevicesList, logger and dsl are read here but never changed.
 */
package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldania.android.bluetooth.DeviceInfo;

/**
 * Description: 蓝牙发现广播接收器<br>
 */
class BluetoothDiscoveryReceiver extends BroadcastReceiver {
	final ITCommunicationManager communicationManager;
	
	BluetoothDiscoveryReceiver(ITCommunicationManager m) {
		communicationManager = m;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();        
        
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            //发现一个的蓝牙设备则把名称和地址显示出来
        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	// A device whose address is already in bltDevicesList is dropped before it is logged,
        	// so a repeated ACTION_FOUND for a known device produces no output.
        	if( communicationManager.bltDevicesList.indexOf(device.getAddress()) != -1){//如果已经匹配过列表中了，则不在对其进行处理
				return;
			}
        	communicationManager.logger.debug("找到一个蓝牙设备  " + device.getName() + "--" + device.getAddress());
        	if (device.getName() == null)
        	{
        		return;
        	}
    		if (device.getAddress() == null || device.getAddress().length() <= 0)
    		{
    			return;
    		}
    		// Names of three characters or fewer are dropped: "ABC" is skipped and "ABCD" goes on.
    		if (device.getName().length() <= 3)
    		{
    			return;
    		}
    		
    		DeviceInfo deviceInfo = new DeviceInfo();
    		
    		// Without a dsl listener the device is still filtered and logged but not reported
    		// anywhere.
    		if( communicationManager.dsl != null )
    		{
    			deviceInfo = new com.soldania.android.bluetooth.DeviceInfo(device.getName(), device.getAddress());
    			communicationManager.dsl.discoverOneDevice(deviceInfo);
    		}
        	
            // 搜索完成           
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        	communicationManager.logger.debug("ACTION_DISCOVERY_FINISHED");
         
            if( communicationManager.dsl != null )
    		{
            	communicationManager.dsl.discoverComplete();
    		}
         }
      }
};
