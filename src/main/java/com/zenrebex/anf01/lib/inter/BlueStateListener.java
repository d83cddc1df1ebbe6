package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

public interface BlueStateListener {
	public void scanDeviceState(int state, AFBleDevice device);

	public void conDeviceState(int state, AFBleDevice device);

	public void onBluetoothTurningOff();
}
