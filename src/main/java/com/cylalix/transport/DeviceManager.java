/*
 * Chooses one concrete device by the type string in open's first extra argument and forwards
 * transceive, setCommandFormat, close and isConnected to it. Before any successful selection,
 * those calls return -15 or false without reaching a device.
 */
package com.cylalix.transport;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.manager.AudioDeviceManager;
import com.cylalix.audio.manager.IcbcAudioDevice;
import com.cylalix.bluetooth.BleCcidReader;
import com.cylalix.bluetooth.manage.BluetoothManager;
import com.cylalix.driver.api.Device;
import com.cylalix.usb.manager.UsbDevice;

/**
 * 进行设备初始化管理
 *
 */
public class DeviceManager<T,V,D> implements com.cylalix.driver.api.Device<Boolean,Context,Object> {

	/**
	 * Returned by transceive whenever no delegate is held.
	 */
	private static int notConnectedCode = -15;

	private Device<Boolean,Context,Object> device = null;

	private Context context = null;

	@Override
	public int transceive(byte[] txCmd, int txCmdLen, byte[] rxCmd, long waitSeconds) {
		if( device != null ){
			return device.transceive(txCmd,txCmdLen,rxCmd,waitSeconds);
		}else{
			return notConnectedCode;
		}
	}

	@Override
	public Boolean open(Context context, Object ...d) {
		// A previous delegate is closed and dropped first, so an open with no arguments or an
		// unknown type string leaves no device at all.
		if( device != null ){
			device.close();
			device = null;
		}
		this.context = context;

		if( d == null || d.length == 0 ){
			return false;
		}

		if ("AudioDevice".equals(d[0])){
			if( d.length >= 2 ) {
				Object o = d[1];
				if (o != null && o.equals("ICBC_DRIVER")) {
					device = new IcbcAudioDevice();
				}
			}
			if( device == null ){
				device = new AudioDeviceManager<>();
			}
			// Audio and BLE delegates get an empty string as their extra argument, while Bluetooth
			// and USB receive the full argument array including the type string.
			return device.open(context,"");

		}else if("BlueToothDevice".equals(d[0])) {
			device = new BluetoothManager<>();
			return device.open(context,d);

		}else if("BleDevice".equals(d[0])) {

			int sdkVersion = Build.VERSION.SDK_INT;

			String version = Build.VERSION.RELEASE;

			System.out.println("检测到Android SDK版本号:" + sdkVersion
					+ "\n系统版本:" + version);

			// JELLY_BEAN_MR2 is API level 18; below it, false is returned and no delegate is
			// created.
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				System.out.println("当前系统版本不支持BLE");
				return false;
			}

			device = new BleCcidReader();
			return device.open(context, "");

		}else if ("USBDevice".equals(d[0])) {
			device = new UsbDevice<>();
			return device.open(context,d);
		}

		return false;
	}

	public Object getDevice() {
	    return device;
    }

	@Override
	public boolean setCommandFormat(Object d) {
		if( device != null ){
			return device.setCommandFormat(d);
		}else{
			return false;
		}
	}

	@Override
	public boolean close() {
		if( device != null ){
			// close does not clear the delegate, so isConnected and transceive keep going to the
			// closed device until the next open.
			return device.close();
		}else{
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		if( device != null ){
			return device.isConnected();
		}else{
			return false;
		}

	}

}
