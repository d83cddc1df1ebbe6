/*
 * Connects to a card reader through the DeviceManager instance and reports the result with toasts.
 * The constructor sets the device type on the manager and registers a listener. startNow starts a
 * search, and a plugged-in event starts another. The listener connects to the first device found,
 * disconnects a reader whose KSN differs from the expected one, and calls Http.ICInitialized when
 * AID/RID writing succeeds for the expected KSN. start and stop only log, so searching is driven
 * by startNow and plug events; destory unregisters the listener.
 */
package com.norlemex.android.utils.background;

import android.content.Context;
import android.widget.Toast;

import com.norlemex.android.http.Http;
import com.norlemex.android.utils.Logger;
import com.norlemex.android.views.ToastDevConn;
import com.norlemex.device.DevInfo;
import com.norlemex.manager.DeviceManager;
import com.norlemex.manager.IDeviceManager;
import com.norlemex.manager.NotifyListener;
import com.norlemex.manager.SimpleNotifyListener;
import com.galterix.android.http.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioConnHandlerImpl implements IBackgroudConnectHandler {
    private static final String TAG = "AudioConnHandlerImpl";

    private long COMMON_DELAYED;
    private int TIMEOUT;
    private int devType;
    private IDeviceManager devManager;
    private Context context;
    private boolean isFirstLogin;
    private String ksn;

    AudioConnHandlerImpl(String ksn, int devType, Context context, boolean isFirstLogin) {
        this.devType = devType;
        this.context = context;
        devManager = DeviceManager.getInstance();
        this.isFirstLogin = isFirstLogin;
        this.ksn = ksn;
        COMMON_DELAYED = Config.getInt("search_delayed", context);
        TIMEOUT = Config.getInt("search_timeout", context);
        // The type is set on the instance returned by DeviceManager.getInstance, which the
        // Bluetooth handler also reconfigures before each of its own searches.
        devManager.changeDevType(devType);
        // Field initializers run before the constructor body, so the listener declared below is
        // already assigned when it is registered here.
        devManager.register(listener);
    }

    /**
     * onChangeState and onConnectDevFail are overridden with empty bodies, so state changes and
     * failed connections give no feedback from this handler.
     */
    private NotifyListener listener = new SimpleNotifyListener() {

        @Override
        public void onSearchTimeout() {
            Logger.i(TAG, "onSearchTimeout");
            Toast.makeText(context, "请检查设备是否插入...",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChangeState(int previousState, int currentState) {
        }

        @Override
        public void onDevPlugged() {
            // A newly plugged reader triggers a fresh search with the configured timeout, without
            // waiting for startNow.
            devManager.searchDevice(TIMEOUT);
        }

        @Override
        public void onErrorMsg(String errorMsg) {
            Toast.makeText(context, errorMsg,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFindDevice(Map<String, DevInfo> devInfos) {
            // The map's values are copied into a list only to take the first one. With several
            // readers found, the choice follows the map's iteration order, and an empty map
            // connects nothing.
            List<DevInfo> devInfoList = new ArrayList<DevInfo>(
                    devInfos.values());
            DevInfo info = null;

            if (devInfoList.size() > 0) {
                info = devInfoList.get(0);
                devManager.connectDevice(info);
            }
        }

        @Override
        public void onConnectDevSuccess(DevInfo info) {
            // ksn must be non-null here. A reader with a different KSN is disconnected, and the
            // connected toast is not shown.
            if (!ksn.equals(info.getKsn())) {
                devManager.disconnect();
                return;
            }
            ToastDevConn.showDevConnected();
        }

        @Override
        public void onConnectDevFail(DevInfo info) {
        }

        @Override
        public void onLoseConntect() {
            ToastDevConn.showDevDisconn();
        }

        @Override
        public void onWriteAidRidSuccess(DevInfo info) {
            // This KSN match ignores case, so an expected ksn of "ab12" accepts a reported "AB12".
            if (info.getKsn().equalsIgnoreCase(ksn)) {
                Http.ICInitialized();
            }
        }
    };

    @Override
    public void start() {
        //不用连接音频口，null
        Logger.i(TAG, "startTime");
    }


    @Override
    public void startNow() {
        Logger.i(TAG, "startNow");
        // The search starts directly, with the timeout read from the Config key search_timeout.
        devManager.searchDevice(TIMEOUT);
    }

    @Override
    public void stop() {
        Logger.i(TAG, "stop");
        //不用连接音频口，null
    }

    @Override
    public void destory() {
        Logger.i(TAG, "AudioConnHandlerImpl destory");
        // After this the handler no longer reacts to manager events, but the device type set in
        // the constructor stays on the manager.
        devManager.unRegister(listener);
    }

}
