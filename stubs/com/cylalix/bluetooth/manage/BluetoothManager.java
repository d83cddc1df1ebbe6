// Stand-in for the TY SDK's classic-Bluetooth transport (an RFCOMM link to the reader). It
// "connects" to the stand-in reader at the MAC address (TyTestReader) and passes APDUs to it.
package com.cylalix.bluetooth.manage;

import android.content.Context;

import com.cylalix.driver.TyTestReader;
import com.cylalix.driver.api.Device;

public class BluetoothManager<T, V, D> implements Device<Boolean, Context, Object> {

    private TyTestReader reader;

    @Override
    public int transceive(byte[] txCmd, int txCmdLen, byte[] rxCmd, long waitSeconds) {
        if (reader == null) {
            return TyTestReader.LINK_DOWN;
        }
        return reader.transceive(txCmd, txCmdLen, rxCmd, waitSeconds);
    }

    /** d: "BlueToothDevice", then the reader's MAC address. */
    @Override
    public Boolean open(Context context, Object... d) {
        if (d == null || d.length < 2 || !(d[1] instanceof String)) {
            return false;
        }
        reader = TyTestReader.at((String) d[1]);
        return reader.connect();
    }

    @Override
    public boolean setCommandFormat(Object obj) {
        return false;
    }

    @Override
    public boolean close() {
        if (reader == null) {
            return false;
        }
        reader.disconnect();
        return true;
    }

    @Override
    public boolean isConnected() {
        return reader != null && reader.isLinked();
    }
}
