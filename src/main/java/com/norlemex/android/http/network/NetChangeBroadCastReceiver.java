/*
 * Turns system connectivity broadcasts into NetworkType callbacks for the single listener given to
 * setListener. A broadcast reporting WiFi with no connectivity is held back: a check is scheduled
 * five seconds later on the main looper, and another such broadcast before then reschedules it, so
 * only the last one in a burst reports. Any other connectivity broadcast cancels that pending
 * check, reads the current type at once, and reports it only when it differs from the type stored
 * in networkStatus.
 */
package com.norlemex.android.http.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.norlemex.android.util.NorlemexLog;

public class NetChangeBroadCastReceiver extends BroadcastReceiver {

    public interface NetworkStatusListener {
        void onNetworkChanged(NetworkType networkType);
    }

    /**
     * Last type stored; it is null until the first check, so the first immediate check always
     * notifies.
     */
    private NetworkType networkStatus;
    private NetworkStatusListener listener;
    private Handler handler;
    private Runnable delayedRunnable;

    public void setListener(NetworkStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            int netWorkState = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (netWorkState == ConnectivityManager.TYPE_WIFI && noConnectivity) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                if (delayedRunnable == null) {
                    // Created once and then reused, so it keeps the Context of the broadcast that
                    // created it, not of later ones.
                    delayedRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The delayed check reports whatever type is current, even when it
                            // equals the stored one.
                            networkStatus = NetworkUtil.getNetworkType(context);
                            if (listener != null) {
                                NorlemexLog.info("wjl", "111网络状态切换：NetworkStatus" + networkStatus);
                                listener.onNetworkChanged(networkStatus);
                            }
                        }
                    };
                } else {
                    // Restarting the timer means a burst of loss broadcasts yields one check, five
                    // seconds after the last of them.
                    handler.removeCallbacks(delayedRunnable);
                }
                // 过五秒再检查当前连接状态，防止网络情况还没稳定
                handler.postDelayed(delayedRunnable, 5 * 1000);
            } else {
                // A non-loss broadcast supersedes a pending delayed check, so a stale delayed
                // result cannot arrive after this fresh one.
                if (handler != null && delayedRunnable != null) {
                    handler.removeCallbacks(delayedRunnable);
                }
                NetworkType status = NetworkUtil.getNetworkType(context);
                if (networkStatus != status) {
                    networkStatus = status;
                    if (listener != null) {
                        NorlemexLog.info("wjl", "222网络状态切换：NetworkStatus" + status);
                        listener.onNetworkChanged(NetworkUtil.getNetworkType(context));
                    }
                }
            }
        }
    }
}
