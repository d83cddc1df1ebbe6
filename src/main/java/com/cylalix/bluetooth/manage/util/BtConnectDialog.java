/*
 * Drives the device-picker dialog. The constructor registers a BlueToothReceiver for discovery,
 * ACL and adapter broadcasts, resets the shared device list and the connected flag, then builds
 * the dialog. Found devices reach the list through updateDeviceList, and showDevices opens the
 * dialog only when BluetoothState.isMode is true. Picking an entry stores it as selectedDevice.
 * The confirm button calls the DeviceConnector on a background thread, waits up to 8 seconds for
 * the receiver to set the static connected flag, and reports the result to the Handler as message
 * 2 or 3. unregisterReceiver undoes the constructor's registration.
 */
package com.cylalix.bluetooth.manage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ArrayAdapter;

import com.cylalix.swing.SwingUtil;

import java.util.ArrayList;
import java.util.Map;

public class BtConnectDialog
{
	
	private BroadcastReceiver receiver = null;
	
	private Context context = null;
	
	private com.cylalix.bluetooth.manage.DeviceConnector<Boolean, Context, Object> connector=null;
	
	public static Dialog alertDialog=null;  
	
	public static ProgressDialog progressDialog = null;
	
	/**
	 * Volatile because the receiver writes it on the main thread while the waiting thread reads it
	 * in a loop.
	 */
	public static volatile boolean connected = false;
	
	private Handler handler = null;
	
	/**
	 * Static and backing the ArrayAdapter, so additions or clearing show in the dialog once
	 * notifyDataSetChanged runs. Each constructor call replaces it.
	 */
	public static ArrayList<BtDevice> devices = null; 
	
    private BluetoothDevice selectedDevice;
     
	/**
	 * Linear search by address; the -1 result tells updateDeviceList the device is new.
	 */
	private int indexOfAddress(String address, ArrayList<BtDevice> list)
	{  
		for(int i=0; i<list.size(); i++)
		{  
			if(list.get(i).getAddress().equals(address))
			{  
				return i; 
			}  
		}  
		return -1;  //not found  
	}  
	
	/**
	 * Any exception from dismiss is discarded so the caller carries on.
	 */
	private void dismissDialog(final Dialog dialog,boolean isForce){
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	public static ArrayAdapter<BtDevice> deviceAdapter = null;
	
	private void buildDialog(Context context)
	{
		// The adapter renders each BtDevice through toString, which returns the device name.
		deviceAdapter 
		= new ArrayAdapter<BtDevice>(context, android.R.layout.select_dialog_singlechoice, devices);
		alertDialog = new AlertDialog.Builder(context )
		.setTitle( "请选择蓝牙设备" )  
		.setSingleChoiceItems(deviceAdapter, -1, new DialogInterface.OnClickListener()
		{  
			public void onClick(DialogInterface dialog, int whichButton)
			{  
				// Picking an entry stops the scan, so the list stops growing. whichButton indexes
				// devices in the adapter's order.
				BluetoothState.cancelDiscovery();
				System.out.println("whichButton:"+whichButton);
				System.out.println("keys[whichButton]:"+devices.get(whichButton).getName());
				selectedDevice=devices.get(whichButton).getDevice();
				System.out.println("reader"+selectedDevice);
			}  
		})  
		.setPositiveButton( "重新扫描", new DialogInterface.OnClickListener()
		{  
			public void onClick(DialogInterface dialog, int whichButton)
			{  
				// Rescan drops the selection, closes the dialog and empties the list before a new
				// discovery. startDiscovery also clears its own map, so both start empty.
				BtConnectDialog.this.selectedDevice=null;
				SwingUtil.reset();
				BluetoothState.cancelDiscovery();
				
				BtConnectDialog.this.dismissDialog(alertDialog, false);
				devices.clear();
				deviceAdapter.notifyDataSetChanged();
				BluetoothState.startDiscovery();
			}  
		})
		.setNegativeButton( "确定连接", new DialogInterface.OnClickListener()
		{  
			public void onClick(DialogInterface dialog, int whichButton)
			{  
				BluetoothState.cancelDiscovery();
				new Thread()
				{
					public void run()
					{
						
						// Confirming with nothing selected only closes the dialog.
						if (null != selectedDevice)
						{
							if(BluetoothState.isMode())
							{
								// 消息6: 正在连接
								handler.obtainMessage(6).sendToTarget();
							}
							
							// A true result from connect is not yet taken as connected; the inner
							// thread still waits for the receiver to set connected.
							if (connector.connect(selectedDevice))
							{
								new Thread(){
									public void run() {
										// 最多等待8秒，等待连接广播
										boolean isConnected = false;
										long currentTime = SystemClock.elapsedRealtime();
										// Loops until connected turns true or more than 8000 ms of
										// elapsedRealtime pass. For example, a wait started at
										// 100000 ms gives up on the first check past 108000. Using
										// elapsedRealtime means wall-clock changes do not alter
										// the wait.
										while (true){
											long time = SystemClock.elapsedRealtime()-currentTime;
											if (time>8000)
											{
												handler.obtainMessage(3, "蓝牙连接失败").sendToTarget();
												break;
											}
											if (connected) {
												isConnected = true;
												break;
											}
										}
										if (isConnected)
										{
											// The dialog closes only on success; on timeout it
											// stays open and only message 3 is sent.
											dismissDialog(alertDialog,true);
											handler.obtainMessage(2, "蓝牙连接成功").sendToTarget();
										}
									};
								}.start();
							}
							else
							{
								handler.obtainMessage(3, "蓝牙设备连接失败").sendToTarget();
							}
						} 
						else{
							dismissDialog(alertDialog,false);
						}
						
					};
				}.start();
			}  
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				BluetoothState.cancelDiscovery();	
			}
		})
		
		.create();
	}
	
	public static boolean cancelDiscovery()
	{
		return BluetoothState.cancelDiscovery();
	}
	
	public BtConnectDialog(com.cylalix.bluetooth.manage.DeviceConnector connector, Context context, Handler handler)
	{
		this.context = context;
		this.connector = connector;
		this.handler = handler;
		receiver = new BlueToothReceiver(handler);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);  
		
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		 
		context.registerReceiver(receiver, filter);
		
		devices = new ArrayList<BtDevice>(); 
		
		connected = false;
		
		buildDialog(context);
	}
	
	public void unregisterReceiver()
	{
		try
		{
			context.unregisterReceiver(receiver);
		}
		catch (Exception e)
		{
		} 
	}
	
	public void showDevices(Context oper, Map<String, BluetoothDevice> devices, final Handler handler)
	{
		// Both branches refresh the list, but the dialog is shown only in mode 1, and show is
		// skipped when it is already showing.
		if(BluetoothState.isMode())
		{
			updateDeviceList(devices);
			if(!alertDialog.isShowing())
			{
				alertDialog.show();
			}
		}
		else
		{
			updateDeviceList(devices);
		}
	}
	
	public void showProgress(String text)
	{
		// Each call stores a new dialog in the static field, so dismissProgress closes only the
		// most recent one.
		progressDialog = new ProgressDialog(context);//构建一个ProgressDialog 
		progressDialog.setTitle("提示");
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setCancelable(false);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
	    progressDialog.setMessage(text);
	    progressDialog.show();  
	}
	
	/**  
	 * 更新列表框中的设备名的信息
	 * @param discovereds 扫描到的蓝牙设备集合
	 */
	public void updateDeviceList(Map<String, BluetoothDevice> discovereds)
	{
		// Keys are copied to an array first, so the loop walks a snapshot of the map.
		String[] keys = discovereds.keySet().toArray(new String[0]);
		for (String address : keys)
		{
			BluetoothDevice device = discovereds.get(address);
			if (null != device)
			{
				String name = device.getName();
				String btAddress = device.getAddress();
				BtDevice btDevice = new BtDevice(name, btAddress, device);
				// Devices with no name are skipped. A known address keeps its list position and
				// only its BluetoothDevice is replaced, so a device reported twice appears once.
				if (null != name && null != btAddress && null != device)
				{
					int indxe  = indexOfAddress(btAddress, devices);
					
					if(indxe < 0)
					{
						devices.add(btDevice);
					}
					else
					{
						devices.get(indxe).setDevice(device);
					}
				}
			}
		}
		
		// The adapter is refreshed only in the mode where the dialog is shown.
		if(BluetoothState.isMode() && null != deviceAdapter)
		{
			deviceAdapter.notifyDataSetChanged();
		}
	}

	public void onDiscoveryFinished()
	{
		
		if(BluetoothState.isMode())
		{
			// 消息7: 扫描结束
			handler.obtainMessage(7).sendToTarget();
		}
		
		// Runs whether or not message 7 was sent.
		SwingUtil.reset();
	}
	
	public void dismissProgress()
	{
		if (null != progressDialog)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
}
