/*
 * Stand-in for com.landicorp.bluetooth.Bluetooth of Landi's closed communication library
 * (andcomlib): a classic Bluetooth RFCOMM (SPP) link, here written on Android's Bluetooth API.
 * Only the members the andcomlib test screen calls.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Bluetooth {
    private static final String TAG = "landi_tag_Bluetooth";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long BOND_WAIT_MS = 30000;

    private final Context context;
    private final BluetoothAdapter adapter;

    public Bluetooth(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Logs bond state changes and dropped links.
     */
    public void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, intent.getAction() + " " + (device == null ? "" : device.getAddress()));
            }
        }, filter);
    }

    /**
     * Connects an insecure RFCOMM socket to the SPP service of mac; null when it fails or does
     * not connect within timeout ms.
     */
    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(String mac, int timeout) {
        if (adapter == null) {
            return null;
        }
        final BluetoothSocket socket;
        try {
            socket = adapter.getRemoteDevice(mac).createInsecureRfcommSocketToServiceRecord(SPP);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "create socket", e);
            return null;
        }
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                closeBluetoothSocket(socket);
            }
        }, timeout);
        try {
            adapter.cancelDiscovery();
            socket.connect();
            return socket;
        } catch (IOException e) {
            Log.e(TAG, "connect " + mac, e);
            closeBluetoothSocket(socket);
            return null;
        } finally {
            timer.cancel();
        }
    }

    public void closeBluetoothSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }

    public boolean send(BluetoothSocket socket, byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "send", e);
            return false;
        }
    }

    /**
     * Bytes read into buf, or -1 when the link is closed or broken.
     */
    public int read(BluetoothSocket socket, byte[] buf) {
        try {
            return socket.getInputStream().read(buf);
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "read", e);
            return -1;
        }
    }

    /**
     * Starts pairing with mac; with wait, blocks until bonded or 30 s have passed.
     */
    public boolean bondDevice(String mac, boolean wait) {
        if (adapter == null) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        if (!device.createBond()) {
            return false;
        }
        long end = System.currentTimeMillis() + BOND_WAIT_MS;
        while (wait && device.getBondState() != BluetoothDevice.BOND_BONDED && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !wait || device.getBondState() == BluetoothDevice.BOND_BONDED;
    }
}
