package smit.manager.impl;

import android.bluetooth.BluetoothDevice;

/**
 * onLoseConnect reason 1 is a close asked for by closeDevice, 2 a lost link.
 */
public interface OpenDeviceListener {
    void openSucc();

    void onError(int errCode, String errMsg);

    void onLoseConnect(int reason, BluetoothDevice device);
}
