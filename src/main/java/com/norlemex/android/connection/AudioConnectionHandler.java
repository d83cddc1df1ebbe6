/*
 * Tracks an audio-jack card reader on behalf of a `ConnectionHandler` caller. `start` asks for the
 * audio permissions, and once they are granted it points the device manager at `audioSource`,
 * registers `searchCallback` and searches with `searchTimeout`. The callback connects the first
 * device found and keeps the connection only when its ksn matches. It also shows or dismisses a
 * loading dialog and reports finished downloads to `SessionKeepAlive`. `destroy` unregisters the
 * same callback instance.
 */
package com.norlemex.android.connection;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norlemex.android.http.SessionKeepAlive;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.views.LoadingDialog2;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceManager;
import com.norlemex.device2.DeviceManagerImpl;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.ConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioConnectionHandler implements ConnectionHandler {

    private int audioSource;
    private Context context;
    private long searchDelay;
    private int searchTimeout;
    private String ksn;
    private boolean autoConnect;
    private DeviceManager searcher;

    /**
     * The search delay and timeout come from the "search_delayed" and "search_timeout" config keys
     * of the given context; `audioSource` is kept for `changeDeviceType` when scanning starts.
     */
    AudioConnectionHandler(String ksn, int audioSource, Context context, boolean autoConnect) {
        searcher = DeviceManagerImpl.getInstance();
        this.audioSource = audioSource;
        this.context = context;
        this.autoConnect = autoConnect;
        this.ksn = ksn;
        searchDelay = ConfigUtils.getInt("search_delayed", context);
        searchTimeout = ConfigUtils.getInt("search_timeout", context);
    }

    @Override
    public void start(Activity activity) {
        NorlemexLog.info(TAG, "startNow");
        checkPermissionAndScan(activity);
    }

    public void checkPermissionAndScan(Activity activity) {
        // A denial does nothing, so no search runs and the listener is never registered.
        PermissionUtils.requestPermissionsWithNotice(activity, PermissionUtils.AUDIO_PERMISSIONS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                NorlemexLog.info(TAG, "获取录音权限成功 开启扫描");
                // The device type is set and the listener registered before `searchDevice`, so
                // results of this search reach `searchCallback`.
                searcher.changeDeviceType(audioSource);
                searcher.registerListener(searchCallback);
                searcher.searchDevice(searchTimeout);
            }

            @Override
            public void onDenied(String[] deniedPermissions, boolean deniedForever) {
            }
        });
    }

    @Override
    public void stop() {
        NorlemexLog.info(TAG, "stop");
    }


    @Override
    public void destroy() {
        NorlemexLog.info(TAG, "AudioConnHandlerImpl destory");
        searcher.unregisterListener(searchCallback);
    }

    private static final String TAG = "AudioConnHandlerImpl";

    /**
     * One listener instance is held in a field so that `destroy` can unregister exactly the object
     * `onGranted` registered.
     */
    private DeviceStateListener searchCallback = new DeviceStateListenerAdapter() {

        @Override
        public void onFindDevice(Map<String, DevInfo> devInfoMap) {
            NorlemexLog.info(TAG, "获取到设备信息");
            // The map values are copied into a list so the first one can be taken by index; which
            // device is first follows the map's iteration order, and an empty map connects
            // nothing.
            List<DevInfo> infoList = new ArrayList<>(devInfoMap.values());
            if (infoList.size() > 0) {
                DevInfo info = infoList.get(0);
                searcher.connectDevice(info);
            }
        }

        @Override
        public void onLoseConnect() {
            NorlemexLog.info(TAG, "onSearchTimeout");
            Toast.makeText(context, "请检查设备是否插入...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDevPlugged() {
            // A newly plugged device starts a fresh search with the same timeout; the listener is
            // already registered.
            searcher.searchDevice(searchTimeout);
        }

        @Override
        public void onConnectDevSuccess(DevInfo info) {
            // ksn must be non-null here. A device with another ksn is disconnected, and the
            // loading dialog shown in onClosedBtooth is dismissed either way.
            if (!ksn.equals(info.getKsn())) {
                searcher.disconnect();
            }
            LoadingDialog2.dismiss();
        }

        @Override
        public void onClosedBtooth() {
            LoadingDialog2.show();
        }

        @Override
        public void onWriteAidRidSuccess(DevInfo info) {
            // Unlike `onConnectDevSuccess`, this ksn check ignores case, and `info.getKsn()` must
            // be non-null.
            if (info.getKsn().equalsIgnoreCase(ksn)) {
                // 设备拔出
                SessionKeepAlive.notifyDownloadFinished();
            }
        }

        @Override
        public void onConnectDevFail(DevInfo info) {

        }

        @Override
        public void onChangeState(int a, int b) {

        }

        @Override
        public void onErrorMsg(String message) {
            // Error messages are always toasted here, whatever `autoConnect` holds.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    };
}
