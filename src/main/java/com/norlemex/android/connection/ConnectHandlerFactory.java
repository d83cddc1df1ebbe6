/*
 * Keeps at most one live `ConnectionHandler` in static state and routes start, stop and destroy
 * calls to it. `createHandler` destroys the previous handler and records the settings. It then
 * builds a Bluetooth handler keyed by MAC address or an audio handler keyed by ksn.
 */
package com.norlemex.android.connection;

import android.app.Activity;
import android.content.Context;

import com.norlemex.android.util.NorlemexLog;

public class ConnectHandlerFactory {

    private static boolean bluetooth;
    private static String macAddress;
    private static String ksn;
    private static int searchTimeout;
    private static Context context;
    private static ConnectionHandler handler;

    public static void configure(boolean bluetooth, String macAddress, String ksn, int searchTimeout, Context context) {
        ConnectHandlerFactory.bluetooth = bluetooth;
        ConnectHandlerFactory.macAddress = macAddress;
        ConnectHandlerFactory.ksn = ksn;
        ConnectHandlerFactory.searchTimeout = searchTimeout;
        ConnectHandlerFactory.context = context;
    }

    public static ConnectionHandler createHandler(boolean bluetooth, String macAddress, String ksn, int searchTimeout, Context context, boolean autoConnect) {
        NorlemexLog.info(TAG, "createInstance ksn:" + ksn);
        // The old handler is destroyed first so its listener is unregistered before the new
        // handler registers its own.
        destroy();
        configure(bluetooth, macAddress, ksn, searchTimeout, context);
        if (bluetooth) {
            // The `searchTimeout` argument fills the second constructor parameter in both
            // branches: `connectTimeout` here and `audioSource` for audio.
            handler = new BluetoothConnectionHandler(macAddress, searchTimeout, context, autoConnect);
        } else {
            handler = new AudioConnectionHandler(ksn, searchTimeout, context, autoConnect);
        }
        return handler;
    }

    public static void startWithActivity(Activity a) {
        if(handler != null) {
            handler.start(a);
        }
    }

    public static void stop() {
        if(handler != null) {
            handler.stop();
        }
    }

    public static void destroy() {
        if(handler != null) {
            handler.destroy();
        }
        // Clearing the reference turns later `startWithActivity` and `stop` calls into no-ops
        // until `createHandler` runs again.
        handler = null;
    }


    private static final String TAG = "BackgroudConnectFactory";
}
