/*
 * Callback methods, registered on an IDeviceApi through setDelegate, that receive card data,
 * working key results, MAC values, waiting-card and error notices, connection changes and
 * downgraded transactions.
 */
package com.cylalix.tymposapi;

import java.util.HashMap;

public interface IDeviceDelegate {
	public void onReadCard(HashMap outputParams);
	public void onReadCardData(HashMap outputCardData);
	public void onUpdateWorkingKey(boolean[] updateResults);
	public void onGetMacWithMKIndex(byte[] standardMac);
	
	public void onWaitingcard();
	public void onHandleError(HashMap errorInfo);
	public void onConnectedDevice(boolean blueTooth);
	public void onDisconnectedDevice(boolean blueTooth);
	public void onDownGradeTransaction(HashMap outputIcData);
}
