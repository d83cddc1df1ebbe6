package smit.manager.impl;

import android.bluetooth.BluetoothDevice;

public interface DeviceSearchListener {
    void discoverOneDevice(BluetoothDevice device);

    void discoverComplete();
}
