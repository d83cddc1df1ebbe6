/*
 * Keeps the current NetworkType in one process-wide object and passes every change on to
 * registered listeners. register reads the type once. On its first call it also creates a
 * NetChangeBroadCastReceiver, makes it update status and notify every listener, and registers it
 * with the Application for connectivity broadcasts. Before register is called, getStatus returns
 * NETWORK_NONE and no listener is called.
 */
package com.norlemex.android.http.network;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    /**
     * Created lazily by getInstance, with no locking.
     */
    private static NetworkMonitor instance;

    private NetworkType status = NetworkType.NETWORK_NONE;

    private List<NetworkListener> listeners = new ArrayList<>();

    private NetChangeBroadCastReceiver receiver;

    public interface NetworkListener {
        void onNetworkChanged(NetworkType newStatus);
    }

    public void addListener(NetworkListener listener) {
        if (listener != null) {
            // Duplicates by equals are ignored, so a listener added twice is notified once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkListener listener) {
        if (listener != null) {
            for (NetworkListener i : listeners) {
                if (i.equals(listener)) {
                    // Returning right after the removal stops the loop before it advances over the
                    // changed list.
                    listeners.remove(listener);
                    return;
                }
            }
        }
    }

    private void notifyListeners() {
        for (NetworkListener listener : listeners) {
            if (listener != null) {
                listener.onNetworkChanged(status);
            }
        }

    }


    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    /**
     * 记录当前网络状态并注册网络变化广播
     */
    public void register(Application app) {
        status = NetworkUtil.getNetworkType(app);
        // Later calls only refresh status; the receiver is created and registered just once.
        if (receiver == null) {
            receiver = new NetChangeBroadCastReceiver();
            receiver.setListener(new NetChangeBroadCastReceiver.NetworkStatusListener() {
                @Override
                public void onNetworkChanged(NetworkType newStatus) {
                    // Status is set before notifying, so a listener that calls getStatus sees the
                    // new value.
                    status = newStatus;
                    notifyListeners();
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            app.registerReceiver(receiver, intentFilter);
        }
    }

    public NetworkType getStatus() {
        return status;
    }
}
