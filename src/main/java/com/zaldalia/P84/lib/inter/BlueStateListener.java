/*
 * Callbacks that report scan and connection state codes for a device, plus a no-connection signal.
 */
package com.zaldalia.P84.lib.inter;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

public interface BlueStateListener {

	public void scanDeviceState(int state, DcBleDevice device);
	
	public void conDeviceState(int state, DcBleDevice device);
	
	public void deviceNoConnect();

}
