/*
 * Callbacks a device scan reports: found devices keyed by string, timeout, finish, failures and
 * state changes.
 */
package com.norlemex.device;

import java.util.HashMap;

public interface OnScanReceiveListener {
	
	void onFindDevReceive(HashMap<String,DevInfo> btDevs);
	void stateTurningOff();
	void onClosedBtooth();
	void startDiscoveryFail();
	void onScanDevTimeout();
	void onFindFinished();
	void onConnectLose(DevInfo info);
}
