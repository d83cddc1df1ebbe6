/*
 * Scans for Bluetooth LE devices as a single shared instance and reports through a ScanCallback2
 * listener. startSearch stores the listener and timeout, clears the device map and calls
 * startLeScan. startLeScan either asks the adapter to enable itself, leaving the STATE_ON
 * broadcast to call startLeScan again, or arms timer message 0 and starts the LE scan. Scan
 * results merge into a MAC-keyed map, and each newly seen device sends the listener a copy. The
 * timer, Bluetooth turning off and ACL disconnects all go through notifyResult, which maps a
 * numeric code to a callback; stopSearch stops the scan directly and sends onSearchFinished.
 */
package com.norlemex.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BleScanner extends DeviceCallback {
    private BluetoothAdapter adapter;
    private BroadcastReceiver receiver;
    private static BleScanner instance;
    private ScanCallback2 listener;
    private Context context;
    private int timeoutMs = 10000;
    /**
     * MAC address to DevInfo for the current search, in first-seen order. Only startSearch clears
     * it, so disconnect lookups after a scan still find devices from that scan.
     */
    private HashMap<String, DevInfo> devices = new LinkedHashMap<>();
    /**
     * BluetoothDevice objects already reported in the running LE scan, cleared each time a scan
     * actually starts; it decides when onDevicesChanged fires, apart from the name merging in
     * devices.
     */
    private ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * must have one. Message 0 is the only timer.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 搜索超时
                case 0:
                    DeviceLog.logInfo("ScanDeviceAboveApi18 search timeout\t" + adapter.isDiscovering());
                    // A timeout stops the scan and is reported through onSearchTimeout.
                    notifyResult(0, null);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void startSearch(int timeout, ScanCallback2 listener) {
        DeviceLog.logInfo("ScanDeviceAboveApi18 startDevSearch timeout=" + timeout);
        this.listener = listener;
        timeoutMs = timeout;
        devices.clear();
        startLeScan(timeoutMs);
    }

    private void startLeScan(int timeout) {
        // Returns silently when there is no adapter or it already reports discovery, so the
        // listener gets no callback in that case.
        if (adapter == null || adapter.isDiscovering()) {
            return;
        }

        // With Bluetooth off, only enable() is requested here; the STATE_ON broadcast in
        // LeReceiver calls this method again with the stored timeoutMs, and that second pass arms
        // the timer and starts the scan.
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        } else {
            // Removing any pending message first keeps a single timer: a second call 3000 ms in
            // moves the timeout to 3000 ms plus the timeout.
            timeoutHandler.removeMessages(0);
            timeoutHandler.sendEmptyMessageDelayed(0, timeout);
            scanning = true;
            foundDevices.clear();
            adapter.startLeScan(leCallback);
        }
    }

    @Override
    public void stopSearch() {
        DeviceLog.logInfo("ScanDeviceAboveApi18 stopSearch\t" + (adapter != null && adapter.isDiscovering()));
        timeoutHandler.removeMessages(0);
        if (adapter != null) {
            scanning = false;
            adapter.stopLeScan(leCallback);
            // Sends onSearchFinished directly; with a null adapter nothing is reported at all.
            onSearchFinished();
        }
    }

    private BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Each advertisement refreshes the entry: an unknown MAC adds a DevInfo, possibly with
            // a null name, and a later non-null name replaces the stored one.
            String macAddress = device.getAddress();
            String btName = device.getName();

            DevInfo dev = devices.get(macAddress);
            if (dev == null) {
                DevInfo info = new DevInfo(btName, macAddress);
                devices.put(macAddress, info);
            } else if (btName != null) {
                dev.setName(btName);
            }

            // The listener hears only of newly seen devices; a name update for a device already in
            // foundDevices changes the map but sends nothing until the next new device. The map
            // passed is a shallow clone, so its key set stays fixed while the DevInfo objects
            // inside are shared.
            if (!foundDevices.contains(device)) {
                foundDevices.add(device);
                DeviceLog.logInfo("ScanDeviceAboveApi18 device found:\t\tDevice Name :\t" + device.getName() + "\tDevice Mac:\t" + device.getAddress() + "\tisDiscovering:\t" + adapter.isDiscovering());
                if (listener != null) {
                    listener.onDevicesChanged((HashMap<String, DevInfo>) devices.clone());
                }
            }
        }

    };

    /**
     * Set true when startLeScan starts a scan and cleared by stopSearch or by a timeout or
     * Bluetooth-off result; notifyResult reads it to decide whether a disconnect is reported.
     */
    private boolean scanning = false;

    // result: 0 搜索超时, 1 蓝牙关闭, 2 连接断开
    private void notifyResult(int result, DevInfo info) {
        // Every code clears the pending timeout first, code 2 included.
        timeoutHandler.removeMessages(0);
        if (adapter == null) {
            return;
        }
        boolean filter = false;
        // Codes 0 and 1 stop the scan and clear scanning here, so the code 2 checks below see the
        // flag as the scan left it. Example: code 2 during a scan sets filter and the scan
        // continues; code 0 stops it and calls onSearchTimeout.
        switch (result) {
            case 2:
                break;
            default:
                scanning = false;
                adapter.stopLeScan(leCallback);
                break;
        }

        // Outside a scan, a disconnect is reported through onConnectionLost, with null info if the
        // MAC was never scanned.
        if (result == 2 && !scanning) {
            scanning = false;
            adapter.stopLeScan(leCallback);
        } else if (result == 2 && scanning) {
            filter = true;
            DeviceLog.logInfo("ScanDeviceAboveApi18 ignore ACTION_ACL_DISCONNECTED, cause stateMachine is searching now !");
        }

        if (listener != null) {
            switch (result) {
                case 0:
                    listener.onSearchTimeout();
                    break;
                case 1:
                    listener.onBluetoothOff();
                    break;
                case 2:
                    if (!filter)
                        listener.onConnectionLost(info);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created on first call; later calls return the same instance and ignore their context.
     */
    public static BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    private BleScanner(Context context) {
        // Keeps the application context rather than the caller's and registers the broadcast
        // receiver on it.
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        registerReceiver();
    }

    /**
     * The ACL connected and disconnect-requested actions are registered but reach only the final
     * logging branch in LeReceiver.
     */
    private void registerReceiver() {
        DeviceLog.logInfo("ScanDeviceAboveApi18 registerReceiver");
        receiver = new LeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    public void onSearchFinished() {
        if (listener != null) {
            listener.onSearchFinished();
        }
    }

    private class LeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                DeviceLog.logInfo("ScanDeviceAboveApi18 ACTION_STATE_CHANGED:\t" + adapter.getState());
                // Falls back to the adapter's current state if the extra is missing. Any STATE_ON
                // starts scanning with the last timeout, whether or not startLeScan asked for the
                // adapter to be enabled.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState());
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        DeviceLog.logInfo("ScanDeviceAboveApi18 STATE_ON");
                        startLeScan(timeoutMs);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        DeviceLog.logInfo("ScanDeviceAboveApi18 STATE_OFF");
                        notifyResult(1, null);
                        break;
                    default:
                        DeviceLog.logInfo("ScanDeviceAboveApi18 BT STATE CHANGE: " + state);
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                DeviceLog.logInfo("ScanDeviceAboveApi18 ACTION_DISCOVERY_FINISHED");
                // Forwarded as onSearchFinished without stopping the LE scan or removing the
                // timer.
                onSearchFinished();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //由连接变为断开
                DeviceLog.logInfo("ScanDeviceAboveApi18 ACTION_ACL_DISCONNECTED  connect lose ");
                // The device's own name and EXTRA_NAME are read only for the log line; the lookup
                // uses the MAC alone.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String macAddress = bluetoothDevice.getAddress();
                // 获取的是系统内部的蓝牙名称
                String systemBtName = bluetoothDevice.getName();
                String extraName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                DevInfo device = devices.get(macAddress);
                DeviceLog.logInfo("ScanDeviceAboveApi18 ACTION_ACL_DISCONNECTED" + " macAddress:" + macAddress
                        + "   btName:" + systemBtName + "   extraName:" + extraName + "   info==null:" + (device == null));
                notifyResult(2, device);
            } else {
                DeviceLog.logInfo("other action:" + action);
            }
        }

    }
}
