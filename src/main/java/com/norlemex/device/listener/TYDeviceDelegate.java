package com.norlemex.device.listener;

import com.cylalix.tymposapi.IDeviceDelegate;

import java.util.HashMap;

/**
 * IDeviceDelegate with empty bodies, so a caller overrides only the callbacks it waits for.
 */
public class TYDeviceDelegate implements IDeviceDelegate {
    public void onReadCard(HashMap outputParams) {}
    public void onReadCardData(HashMap outputCardData) {}
    public void onUpdateWorkingKey(boolean[] updateResults) {}
    public void onGetMacWithMKIndex(byte[] standardMac) {}
    public void onWaitingcard() {}
    public void onHandleError(HashMap errorInfo) {}
    public void onConnectedDevice(boolean blueTooth) {}
    public void onDisconnectedDevice(boolean blueTooth) {}
    public void onDownGradeTransaction(HashMap outputIcData) {}
}
