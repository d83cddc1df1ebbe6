/*
 * Pairs a Bluetooth device with the name and address captured when it was found. toString returns
 * the name, which the picker list shows, and setDevice swaps the device while the name and address
 * stay fixed.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothDevice;

public class BtDevice
 {
	 
	private String name = "";
	 
	private String address = "";
	 
	private BluetoothDevice device = null;
	  
	 public BtDevice(String name, String address, BluetoothDevice device)
	 {
		 this.name = name;
		 this.address = address;
		 this.device = device;
	 }
	 
	 public String getName() {
		  return name;  
	  }
	 public void setDevice(BluetoothDevice device)
	 {
		 this.device = device;
	 }
	 public BluetoothDevice getDevice() {
		 return device;
	  }
	 
	 public String getAddress() {
		  return address;  
	  }
	 
	 @Override  
	  public String toString(){
		  return name;  
	  }
	}
