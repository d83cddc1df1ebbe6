package com.ixvazo.mpossdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvazo.mpossdk.device.CommandTransport;
import com.ixvazo.mpossdk.util.Log;

/**
 * 管理与刷卡器的唯一一条蓝牙连接：连接在后台线程进行，结果回调 ConnectListener；
 * 已连接的链路断开时回调 ConnectLostListener（主动 disconnect 不回调）。
 */
public class BluetoothManager2 {

    private static final String TAG = "BluetoothManager2";
    private static final BluetoothManager2 instance = new BluetoothManager2();

    private volatile boolean connected;
    private volatile ConnectLostListener lostListener;
    private Handler searchHandler;
    private final Runnable stopSearchTask = new Runnable() {
        @Override
        public void run() {
            stopSearch();
        }
    };

    private BluetoothManager2() {
    }

    public static BluetoothManager2 getInstance() {
        return instance;
    }

    public void connect(Context context, final String address, final ConnectListener listener) {
        new Thread() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                boolean ok = adapter != null && adapter.isEnabled()
                        && address != null && BluetoothAdapter.checkBluetoothAddress(address)
                        && CommandTransport.open(address, new Runnable() {
                            @Override
                            public void run() {
                                onLinkLost();
                            }
                        });
                connected = ok;
                Log.d(TAG, "connect " + address + ": " + ok);
                if (listener != null) {
                    listener.connectStatus(ok);
                }
            }
        }.start();
    }

    /** 开始经典蓝牙扫描，seconds 秒后自动停止 */
    public void startSearch(Context context, int seconds, SearchListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        adapter.startDiscovery();
        if (searchHandler == null) {
            searchHandler = new Handler(Looper.getMainLooper());
        }
        searchHandler.removeCallbacks(stopSearchTask);
        searchHandler.postDelayed(stopSearchTask, seconds * 1000L);
    }

    public void stopSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public void disconnect() {
        connected = false;
        CommandTransport.close();
    }

    public boolean isConnected() {
        return connected && CommandTransport.isOpen();
    }

    public void setLostListener(ConnectLostListener listener) {
        this.lostListener = listener;
    }

    private void onLinkLost() {
        connected = false;
        Log.d(TAG, "connection lost");
        ConnectLostListener l = lostListener;
        if (l != null) {
            l.onConnectLost();
        }
    }
}
