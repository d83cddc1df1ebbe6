/*
 * Runs classic Bluetooth discovery as a single shared instance, driven by system broadcasts and
 * two Handler timers. startSearch resets the stop flag, clears the device map and acts on the
 * adapter state: it enables the adapter, starts discovery or reports that Bluetooth is turning
 * off. startDiscovery arms a 5-second check that DISCOVERY_STARTED must cancel, and that broadcast
 * arms the search timeout instead. Found devices merge into a MAC-keyed map that is copied to the
 * listener on each find. Each DISCOVERY_FINISHED and each stopSearch goes through checkSearchEnd,
 * which restarts discovery until a stop is requested and then reports timeout, failure or finish
 * from the flags the timers set.
 */
package com.norlemex.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ClassicScanner extends DeviceCallback {
    private BluetoothAdapter adapter;
    private BroadcastReceiver receiver;
    private static ClassicScanner instance;
    private ScanCallback2 listener;
    private Context context;
    //搜索超时
    private boolean timedOut;
    //已请求停止搜索
    private boolean stopRequested;
    /**
     * Search timeout in ms, set by startSearch; it is armed only once discovery reports that it
     * started.
     */
    private int timeoutMs;
    //没有收到开始搜索
    private boolean neverStarted;

    /**
     * MAC to DevInfo in first-found order; cleared by startSearch and used both for found updates
     * and for disconnect lookups.
     */
    private HashMap<String, DevInfo> devices = new LinkedHashMap<String, DevInfo>();

    private ClassicScanner(Context context) {
        this.context = context.getApplicationContext();
        // The receiver is registered at construction, so broadcasts are handled from the first
        // getInstance call on.
        registerReceiver();
    }

    /**
     * Created on first call; later calls reuse it and ignore their context.
     */
    public static ClassicScanner getInstance(Context context) {
        if (instance == null) {
            instance = new ClassicScanner(context);
        }
        return instance;
    }

    private void registerReceiver() {
        //注册广播接收者
        receiver = new ClassicReceiver();
        // getDefaultAdapter may return null, in which case startSearch stores its arguments and
        // returns without any callback.
        adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        Intent i = context.registerReceiver(receiver, filter);
        DeviceLog.logInfo("register receiver i = " + i);
    }

    @Override
    public void startSearch(int timeout, ScanCallback2 listener) {
        DeviceLog.logInfo("startSearchBTDev timeout=" + timeout);
        // Clears only stopRequested; timedOut and neverStarted are cleared when checkSearchEnd
        // reports them.
        stopRequested = false;
        this.timeoutMs = timeout;
        devices.clear();
        this.listener = listener;
        if (adapter == null) {
            return;
        }
        DeviceLog.logInfo("adapter state=" + adapter.getState());
        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_OFF:
                // The listener is used without a null check here and in STATE_TURNING_OFF, so it
                // must be non-null. If enable() returns false, the enable request is launched as a
                // new task because the application context is not an Activity, and the search
                // fails at once; if it returns true, the STATE_ON broadcast starts discovery
                // later.
                if (!adapter.enable()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    listener.onSearchFailed();
                }
                break;
            case BluetoothAdapter.STATE_ON:
                startDiscovery();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                listener.onBluetoothTurningOff();
            // Other states, turning on among them, do nothing here; the STATE_ON broadcast starts
            // discovery when it arrives.
            default:
                break;
        }
    }

    private void startDiscovery() {
        DeviceLog.logInfo("startDiscovery");
        // On success only the 5-second start check is armed, and the search timeout waits for
        // DISCOVERY_STARTED. On failure the adapter is disabled and onSearchFailed sent.
        boolean result = adapter.startDiscovery();
        DeviceLog.logInfo("startDiscovery result=" + result);
        if (result)
            scheduleNeverStartCheck();
        else {
            DeviceLog.logSevere("启动扫描失败");
            adapter.disable();
            if (listener != null) listener.onSearchFailed();
        }
    }

    private void scheduleNeverStartCheck() {
        // Arms only if none is pending, so repeated starts do not postpone it: starts at 0 ms and
        // 3000 ms still fire at 5000 ms.
        if (!timeoutHandler.hasMessages(1)) {
            timeoutHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    // what: 0 搜索超时, 1 没有收到开始搜索
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both timers end through stopSearch. The flag they set decides which callback
                // checkSearchEnd sends.
                case 0:
                    DeviceLog.logInfo("SEARCH_TIMEOUT");
                    timedOut = true;
                    stopSearch();
                    break;
                case 1:
                    DeviceLog.logInfo("NEVER_RECEIVE_SEARCH_START");
                    neverStarted = true;
                    stopSearch();
                    break;
                default:
                    break;
            }
        }
    };

    private void cancelTimers() {
        // Removes both timers so neither can fire after stopSearch has reported.
        timeoutHandler.removeMessages(1);
        timeoutHandler.removeMessages(0);
    }

    /**
     * Called from stopSearch and from ACTION_DISCOVERY_FINISHED. After a stop, a timeout takes
     * precedence over a missed start, and each flag is reported once, then cleared.
     */
    private void checkSearchEnd() {
        if (stopRequested) {
            if (timedOut) {  //超时
                timedOut = false;
                if (listener != null) {
                    listener.onSearchTimeout();
                }
            } else if (neverStarted) {  //没有回复开始
                neverStarted = false;
                if (listener != null) {
                    DeviceLog.logSevere("启动扫描失败");
                    adapter.disable();
                    listener.onSearchFailed();
                }
            } else if (listener != null) {
                listener.onSearchFinished();
            }
        } else if (discoveryPending) {
            discoveryPending = false;
            startDiscovery();
        }
    }

    @Override
    public void stopSearch() {
        DeviceLog.logInfo("stopSearch");
        // Set before cancelling, so any DISCOVERY_FINISHED arriving afterwards is treated as an
        // end rather than a cycle to restart. It stays set until the next startSearch, so such a
        // broadcast reaches checkSearchEnd with the flags already cleared and sends
        // onSearchFinished.
        stopRequested = true;
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        cancelTimers();
        checkSearchEnd();
    }

    /**
     * Set on DISCOVERY_STARTED and cleared when checkSearchEnd restarts discovery; a stop leaves
     * it set.
     */
    private boolean discoveryPending = false;

    private class ClassicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = null;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //搜索到结果
                DeviceLog.logInfo("ACTION_FOUND");
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String macAddress = bluetoothDevice.getAddress();
                String btName = bluetoothDevice.getName();
                String extraName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                DevInfo dev = devices.get(macAddress);
                // An empty device name falls back to EXTRA_NAME; if both are missing, the DevInfo
                // keeps a null name until a later broadcast supplies one.
                if (TextUtils.isEmpty(btName)) {
                    btName = extraName;
                    DeviceLog.logInfo("abc BTBroadcastReceiver onReceive" + " 将extraName赋值给btName, btName为:" + btName);
                }
                if (dev == null) {
                    DeviceLog.logInfo("abc BTBroadcastReceiver onReceive" + "   macAddress:" + macAddress + "   btName:" + btName + "   extraName:" + extraName);
                    DevInfo info = new DevInfo(btName, macAddress);
                    devices.put(macAddress, info);
                } else if (btName != null) {
                    dev.setName(btName);
                }
                // Every ACTION_FOUND, a repeated MAC included, sends a fresh shallow copy of the
                // whole map.
                if (listener != null) {
                    listener.onDevicesChanged((HashMap<String, DevInfo>) devices.clone());
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                DeviceLog.logInfo("ACTION_STATE_CHANGED:" + adapter.getState());
                // STATE_ON starts discovery whether or not a search was requested.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState());
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        DeviceLog.logInfo("STATE_ON");
                        startDiscovery();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        DeviceLog.logInfo("STATE_TURNING_OFF");
                        stopSearch();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        DeviceLog.logInfo("STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        DeviceLog.logInfo("STATE_OFF");
                        // stopSearch reports first through checkSearchEnd, so the listener sees
                        // onSearchFinished or a timeout before onBluetoothOff; STATE_TURNING_OFF
                        // has usually run stopSearch already, and this runs it again.
                        stopSearch();
                        if (listener != null) listener.onBluetoothOff();
                        break;
                    default:
                        DeviceLog.logInfo("BT STATE CHANGE: " + state);
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                DeviceLog.logInfo("ACTION_DISCOVERY_FINISHED:");
                checkSearchEnd();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                DeviceLog.logInfo("ACTION_DISCOVERY_STARTED");
                // A real start cancels the 5-second check and arms the search timeout only if none
                // is pending, so with timeoutMs 12000 the search ends 12000 ms after the first
                // start, however many cycles run.
                timeoutHandler.removeMessages(1);
                if (!timeoutHandler.hasMessages(0)) {
                    timeoutHandler.sendEmptyMessageDelayed(0, timeoutMs);
                }
                discoveryPending = true;
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // Only logged; names in the map change only through ACTION_FOUND.
                DeviceLog.logInfo("ACTION_NAME_CHANGED");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //由连接变为断开
                DeviceLog.logInfo(" 连接 丢失 ACTION_ACL_DISCONNECTED");
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String macAddress = bluetoothDevice.getAddress();
                String btName = bluetoothDevice.getName();
                String extraName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                DevInfo info = devices.get(macAddress);
                DeviceLog.logInfo("ACTION_ACL_DISCONNECTED" + " macAddress:" + macAddress + "   btName:" + btName + "   extraName:" + extraName + "   info==null:" + (info == null));

                // Reported whether or not a search is running. Info is null for a MAC not seen
                // since the last startSearch.
                if (listener != null) {
                    listener.onConnectionLost(info);
                }
            } else {
                DeviceLog.logInfo("other action:" + action);
            }
        }
    }
}
