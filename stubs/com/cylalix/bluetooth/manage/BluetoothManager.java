// Stand-in for the TY SDK's classic-Bluetooth transport (an RFCOMM link to the reader). It
// "connects" to the stand-in reader at the MAC address (TyTestReader) and passes APDUs to it.
// Like the phone's Bluetooth stack it marks the address being connected (BluetoothState) and
// announces the link with ACTION_ACL_CONNECTED / ACTION_ACL_DISCONNECTED (the latter only for a
// link that stays down). A link opened through setCommandFormat uses the connection mode in
// BluetoothState.connectionMode; modes the phone cannot use are listed in failingModes.
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cylalix.bluetooth.manage.util.BluetoothState;
import com.cylalix.driver.TyTestReader;

import java.util.HashSet;
import java.util.Set;

public class BluetoothManager<T, V, D> implements DeviceConnector<Boolean, Context, Object> {

    /** Connection modes (BluetoothState.connectionMode) that do not work on this phone. */
    public static final Set<Integer> failingModes = new HashSet<Integer>();

    private TyTestReader reader;
    private Context context;
    private BluetoothDevice device;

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
        this.context = context;
        if (d == null || d.length < 2 || !(d[1] instanceof String)) {
            return false;
        }
        return link((String) d[1]);
    }

    private boolean link(String mac) {
        BluetoothState.currentAddress = mac;
        reader = TyTestReader.at(mac);
        boolean ok = reader.connect();
        announce(BluetoothDevice.ACTION_ACL_CONNECTED, mac);
        return ok;
    }

    private void announce(String action, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (context == null || adapter == null) {
            return;
        }
        device = adapter.getRemoteDevice(mac);
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        return setCommandFormat(device);
    }

    /** Opens the link to a BluetoothDevice (or MAC text) with the current connection mode. */
    @Override
    public boolean setCommandFormat(Object target) {
        String mac = target instanceof BluetoothDevice ? ((BluetoothDevice) target).getAddress()
                : target instanceof String ? (String) target : null;
        if (mac == null || failingModes.contains(BluetoothState.getConnectionMode())) {
            return false;
        }
        return link(mac);
    }

    @Override
    public boolean close() {
        if (reader == null) {
            return false;
        }
        reader.disconnect();
        if (device != null) {
            // like the phone's stack: the link is announced down only if it stays down, not when the
            // same reader is opened again at once (a new open closes the link before it)
            final TyTestReader closed = reader;
            final String mac = device.getAddress();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!closed.isLinked()) {
                        announce(BluetoothDevice.ACTION_ACL_DISCONNECTED, mac);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return reader != null && reader.isLinked();
    }
}
