/*
 * Searches for one Bluetooth device by MAC address and connects when it shows up. The handler
 * registers `scanCallback` when it is built and starts idle. `start` asks for location
 * permissions, then `startSearchTimer` clears `idle` and `startSearchNow` queues a
 * `PENDING_SEARCH` message. That message runs on the main looper, where `startSearch` begins a
 * device search. Each time the manager returns to state 1, `onChangeState` queues the next search,
 * so searches repeat until `stop`, `destroy` or an interrupt sets `idle` again. `searchStartTime`
 * is the delay shared between these steps.
 */
package com.norlemex.android.connection;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlemex.android.http.SessionKeepAlive;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceManager;
import com.norlemex.device2.DeviceManagerImpl;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.ConfigUtils;

import java.util.Map;

public class BluetoothConnectionHandler implements ConnectionHandler {

    private Context context;
    private long searchDelay;
    private int searchTimeout;
    private int connectTimeout;
    private long searchStartTime;
    private String macAddress;
    private boolean autoConnect;
    private DeviceManager searcher;
    /**
     * While true, onFindDevice and onChangeState ignore results and startSearch does nothing.
     */
    private boolean idle; // 首次启动设置为 true
    /**
     * The handler runs on the main looper, so every queued search and the `searchStartTime` update
     * happen on the UI thread.
     */
    private Handler handler = new SearchHandler();

    /**
     * Registering here means callbacks can arrive before `start`; `idle` being true makes
     * `onFindDevice` and `onChangeState` ignore them until scanning begins.
     */
    BluetoothConnectionHandler(String macAddress, int connectTimeout, Context context, boolean autoConnect) {
        this.context = context;
        searcher = DeviceManagerImpl.getInstance();
        this.macAddress = macAddress;
        this.connectTimeout = connectTimeout;
        this.autoConnect = autoConnect;
        searchDelay = ConfigUtils.getInt("search_delayed", context);
        searchTimeout = ConfigUtils.getInt("search_timeout", context);
        idle = true;
        searcher.registerListener(scanCallback);
    }

    public void startSearchTimer() {
        NorlemexLog.info(TAG, "startTime");
        // An empty MAC address leaves the handler idle, so the handler never searches without a
        // target.
        if (!TextUtils.isEmpty(macAddress) && idle) {
            idle = false;
            startSearchNow();
        }
    }

    @Override
    public void start(Activity activity) {
        checkPermissionAndStart(activity);
    }

    public void checkPermissionAndStart(Activity activity) {
        PermissionUtils.requestPermissionsWithNotice(activity, PermissionUtils.LOCATION_PERMISSIONS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // When `startSearchTimer` already called `startSearchNow`, this second call
                // removes that message and sends it again, so only one `PENDING_SEARCH` is ever
                // queued.
                startSearchTimer();
                startSearchNow();
            }

            @Override
            public void onDenied(String[] deniedPermissions, boolean deniedForever) {
            }
        });
    }

    private void startSearchNow() {
        NorlemexLog.info(TAG, "startSearchNow");
        // Resetting to 0 makes the first re-search after a state change immediate; the handler
        // raises it to `searchDelay` once a queued search runs.
        searchStartTime = 0;
        // A search is only queued while the manager reports state 1; otherwise the next
        // `onChangeState` with `b == 1` queues it.
        if (searcher.isCurrentStateOf(1)) {
            handler.removeMessages(PENDING_SEARCH);
            handler.sendEmptyMessage(PENDING_SEARCH);
        }
    }

    private boolean startSearch() {
        boolean started = false;
        NorlemexLog.info(TAG, "startSearch");
        // idle can become true after the message was queued, from stop or
        // writeAidRidInterruptSuccess. In that case the search is skipped.
        if (!idle) {
            if (searcher.isCurrentStateOf(1)) {
                // `connectTimeout` is the value handed to `changeDeviceType`, and the search
                // itself is bounded by the configured `searchTimeout`.
                searcher.changeDeviceType(connectTimeout);
                searcher.searchDevice(searchTimeout);
                started = true;
            }
        }
        return started;
    }

    @Override
    public void stop() {
        // With no MAC address no search was started, so there is nothing to cancel and `idle` is
        // left unchanged.
        if(!TextUtils.isEmpty(macAddress)) {
            idle = true;
            searcher.stopSearchDevice();
            handler.removeMessages(PENDING_SEARCH);
        }
    }


    @Override
    public void destroy() {
        NorlemexLog.info(TAG, "BTConnHandlerImpl destory");
        stop();
        // The MAC address is cleared before unregistering, so a later `startSearchTimer` call
        // cannot leave idle.
        macAddress = null;
        searcher.unregisterListener(scanCallback);
    }

    private static final String TAG = "BackgroundSearch";

    private static final int PENDING_SEARCH = 1000;


    private DeviceStateListener scanCallback = new DeviceStateListenerAdapter() {
        @Override
        public void onFindDevice(Map<String, DevInfo> devInfoMap) {
            if (idle) {
                // 停止搜索状态
            } else {
                // Only the device whose key equals `macAddress` is used; the search is stopped
                // before connecting to it.
                DevInfo info = devInfoMap.get(macAddress);
                if (info != null) {
                    NorlemexLog.info(TAG, "connectDevice info.getMacAddress() = " + info.getMacAddress());
                    searcher.stopSearchDevice();
                    searcher.connectDevice(info);
                }
            }
        }

        @Override
        public void onChangeState(int a, int b) {
            if (idle) {
                // 停止搜索状态
            } else {
                // Any state change drops the queued search, and a return to state 1 queues the next
                // one.
                handler.removeMessages(PENDING_SEARCH);
                if (b == 1) {
                    // For example, if "search_delayed" were 2000, the return to state 1 before any
                    // queued search ran would search at once, and each later one after 2000 ms.
                    handler.sendEmptyMessageDelayed(PENDING_SEARCH, searchStartTime);
                }
            }
        }

        @Override
        public void writeAidRidInterruptSuccess() {
            // Going idle here stops the repeating cycle until `startSearchTimer` runs again.
            idle = true;
            NorlemexLog.error(TAG, "蓝牙扫描启动失败");
        }

        @Override
        public void onWriteAidRidSuccess(DevInfo info) {
            if (info.getMacAddress().equalsIgnoreCase(macAddress)) {
                // 设备拔出
                SessionKeepAlive.notifyDownloadFinished();
            }
        }

        @Override
        public void onErrorMsg(String message) {
            // Messages are only shown to the user when the handler was not created for automatic
            // connection.
            if (!autoConnect) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private class SearchHandler extends Handler {

        public SearchHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PENDING_SEARCH:
                    NorlemexLog.info(TAG, "PENDING_SEARCH");
                    // The delay is raised before searching so that state changes caused by this
                    // search queue the next one after `searchDelay`.
                    searchStartTime = searchDelay;
                    startSearch();
                    break;
            }
        }

    }

}
