/*
 * Keeps searching over Bluetooth for one reader, identified by MAC address, and connects when that
 * reader appears. Searches are queued as PENDING_SEARCH messages on a main-looper handler. The
 * first search runs at once, and each time the state changes back to 1 the next is queued after
 * the configured search_delayed. isStop gates every step: start clears it, while stop, destory and
 * a failed scan start set it, and stop also cancels the search and any queued message. The
 * listener connects on a MAC match and calls Http.ICInitialized when AID/RID writing succeeds for
 * that MAC.
 */
package com.norlemex.android.utils.background;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlemex.android.http.Http;
import com.norlemex.android.utils.Logger;
import com.norlemex.device.DevInfo;
import com.norlemex.manager.DeviceManager;
import com.norlemex.manager.IDeviceManager;
import com.norlemex.manager.NotifyListener;
import com.norlemex.manager.SimpleNotifyListener;
import com.galterix.android.http.Config;

import java.util.Map;

public class BTConnHandlerImpl implements IBackgroudConnectHandler {

    private static final String TAG = "BackgroundSearch";
    private static final int PENDING_SEARCH = 1000;
    private String targetMac;
    private int devType;
    private Context context;
    private long COMMON_DELAYED;
    private IDeviceManager devManager;
    /**
     * Delay for the next queued search: 0 right after startSearchNow, then search_delayed once a
     * queued search has run.
     */
    private long next_delayed;
    private Handler handler = new SearchHandler();
    private boolean isFirstLogin;
    private int TIMEOUT;
    /**
     * True while stopped. start only takes effect from this state, and the listener callbacks
     * ignore events while it is set.
     */
    private boolean isStop;

    BTConnHandlerImpl(String mac, int devType, Context context, boolean isFirstLogin) {
        this.context = context;
        devManager = DeviceManager.getInstance();
        this.targetMac = mac;
        this.devType = devType;
        this.isFirstLogin = isFirstLogin;
        COMMON_DELAYED = Config.getInt("search_delayed", context);
        TIMEOUT = Config.getInt("search_timeout", context);
        // The handler begins stopped, so nothing is searched until start or startNow is called.
        isStop = true;
        devManager.register(listener);
    }

    /**
     * Retargets the handler and puts it back in the stopped state. It reads config from the given
     * context but keeps the context field and isFirstLogin set in the constructor.
     */
    public void init(String mac, int devType, Context context) {
        this.targetMac = mac;
        this.devType = devType;
        COMMON_DELAYED = Config.getInt("search_delayed", context);
        TIMEOUT = Config.getInt("search_timeout", context);
        isStop = true;
        devManager.register(listener);
    }

    @Override
    public void start() {
        Logger.i(TAG, "startTime");
        // An empty or null MAC leaves the handler stopped, so once destory has cleared targetMac,
        // start does nothing.
        if (!TextUtils.isEmpty(targetMac) && isStop) {
            isStop = false;
            startSearchNow();
        }
    }

    @Override
    public void startNow() {
        // If the handler is already running, start returns without effect and this second call
        // forces an immediate search. If it was stopped, this call replaces the message that start
        // just queued.
        start();
        startSearchNow();
    }

    private void startSearchNow() {
        Logger.i(TAG, "startSearchNow");
        next_delayed = 0;
        // Searches are queued only when the manager is in state 1. Otherwise onChangeState queues
        // the next search when the state returns to 1.
        if (devManager.isCurrentStateOf(1)) {
            // Removing before sending keeps at most one PENDING_SEARCH in the queue.
            handler.removeMessages(PENDING_SEARCH);
            handler.sendEmptyMessage(PENDING_SEARCH);
        }
    }

    private boolean startSearch() {
        boolean flag = true;
        Logger.i(TAG, "startSearch");
        if (!isStop && devManager.isCurrentStateOf(1)) {
            // The type is set again before each search because the audio handler also sets a type
            // on this shared manager.
            devManager.changeDevType(devType);
            devManager.searchDevice(TIMEOUT);
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void stop() {
        if (!TextUtils.isEmpty(targetMac)) {
            isStop = true;
            devManager.stopSearchDevice();
            handler.removeMessages(PENDING_SEARCH);
        }
    }

    @Override
    public void destory() {
        Logger.i(TAG, "BTConnHandlerImpl destory");
        stop();
        targetMac = null;
        devManager.unRegister(listener);
    }

    private NotifyListener listener = new SimpleNotifyListener() {

        @Override
        public void onFindDevice(Map<String, DevInfo> devInfos) {
            DevInfo info = null;
            if (!isStop) {
                if ((info = devInfos.get(targetMac)) != null) {
                    Logger.i(TAG, "connectDevice info.getMacAddress() = " + info.getMacAddress());
                    // Only an exact key match with targetMac connects. The running search is
                    // stopped first, then the connection is requested.
                    devManager.stopSearchDevice();
                    devManager.connectDevice(info);
                }
            }
        }

        @Override
        public void onChangeState(int previousState, int currentState) {
            if (!isStop) {
                // While running, any state change cancels a queued search, and a return to state 1
                // queues the next one.
                handler.removeMessages(PENDING_SEARCH);
                if (currentState == 1) {
                    // Example: with search_delayed at 3000, the first search runs immediately, and
                    // each later one runs 3000 ms after the state returns to 1.
                    handler.sendEmptyMessageDelayed(PENDING_SEARCH, next_delayed);
                }
            }
        }

        @Override
        public void onSearchStartFailure() {
            // Marking the handler stopped ends the retry loop, and a later start can begin it
            // again.
            isStop = true;
            Logger.e(TAG, "蓝牙扫描启动失败");
        }

		@Override
		public void onWriteAidRidSuccess(DevInfo info) {
			if (info.getMacAddress().equalsIgnoreCase(targetMac)) {
				Http.ICInitialized();
			}
		}
		
		@Override
		public void onErrorMsg(String errorMsg) {
			// Error toasts are suppressed when the handler was created with isFirstLogin true.
			if (!isFirstLogin) {
		        Toast.makeText( context, errorMsg,
		                        Toast.LENGTH_SHORT ).show();
			}
		}
    };

    private class SearchHandler extends Handler {

        public SearchHandler() {
            // Bound to the main looper, so queued searches and next_delayed updates run on the
            // main thread whatever thread created the handler.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PENDING_SEARCH:
                    Logger.i(TAG, "PENDING_SEARCH");
                    // Set before startSearch so that every search after the first is spaced by
                    // search_delayed.
                    next_delayed = COMMON_DELAYED;
                    startSearch();
                    break;

                default:
                    break;
            }
        }
    }
}
