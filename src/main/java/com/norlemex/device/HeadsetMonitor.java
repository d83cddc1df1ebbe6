/*
 * Watches wired headset plug broadcasts to tell whether the jack device is present, and forwards
 * insertion, removal and timeout events to a single listener. The receiver is registered when the
 * single instance is built and stays registered until release. release also drops the instance, so
 * the next getInstance registers a new receiver. attachListener arms a timeout that fires
 * onTimeout unless an insertion arrives first or the device is already known to be plugged in.
 */
package com.norlemex.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.norlemex.device.bluetooth.LogUtil;

/*
 * Use headset plug events to check whether the device is present
 */

public class HeadsetMonitor {
    private HeadsetListener listener;

    private Context context;
    /**
     * Updated only while a listener is set; events that arrive with no listener are dropped
     * without changing it.
     */
    private boolean pluggedIn;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the monitor.
     */
    private Handler handler = new Handler();
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimeout();
            }
        }
    };

    public interface HeadsetListener {
        public void onRemoved();

        public void onInserted();

        public void onTimeout();
    }


    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //检测插拔和连接状态
            if (listener != null) {
                // A missing state extra reads as 0 and counts as removal; any non-zero value
                // counts as insertion and cancels a pending timeout.
                if (intent.getIntExtra("state", 0) == 0) {
                    LogUtil.logInfo("设备拔出...");
                    pluggedIn = false;
                    listener.onRemoved();
                } else {
                    LogUtil.logInfo("设备插入...");
                    pluggedIn = true;
                    listener.onInserted();
                    handler.removeCallbacks(timeoutTask);
                }
            }
        }
    };


    private static HeadsetMonitor instance;

    /**
     * Get the shared monitor, created on first call
     *
     * @return HeadsetMonitor instance{@link HeadsetMonitor}
     */
    public static HeadsetMonitor getInstance(Context context, HeadsetListener listener) {
        // The arguments are used only on the first call; later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new HeadsetMonitor(context, listener);
        }
        return instance;
    }

    private HeadsetMonitor(Context context, HeadsetListener listener) {
        this.listener = listener;
        this.context = context;
        //注册监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(headsetReceiver, filter);
    }

    public void attachListener(int timeout, HeadsetListener listener) {
        this.listener = listener;
        // Each call posts the timeout again; removeCallbacks later clears every pending post of
        // it.
        handler.postDelayed(timeoutTask, timeout);
        //Invoke callback when a device is already inserted.
        if (pluggedIn && listener != null) {
            listener.onInserted();
            handler.removeCallbacks(timeoutTask);
        }
    }


    public void release() {
        // A pending timeout is not removed here, but it does nothing once listener is null.
        context.unregisterReceiver(headsetReceiver);
        listener = null;
        instance = null;
    }
}
