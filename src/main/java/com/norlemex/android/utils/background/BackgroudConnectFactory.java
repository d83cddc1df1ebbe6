/*
 * Holds at most one background connect handler in a static field and picks its kind: Bluetooth,
 * targeted by address, or audio, matched by KSN. createInstance tears down the previous handler
 * before building the new one. The static start, startNow, stop and destory calls forward to the
 * current handler and do nothing when there is none.
 */
package com.norlemex.android.utils.background;

import android.content.Context;

import com.norlemex.android.utils.Logger;

public class BackgroudConnectFactory {
    private static final String TAG = "BackgroudConnectFactory";
    private static IBackgroudConnectHandler connectHandler;
    private static boolean isBT;
    private static String mac;
    private static String ksn;
    private static int devType;
    private static Context context;

    /**
     * Only records the parameters in static fields; it creates and starts nothing.
     */
    public static void initParam(boolean isBT, String address, String ksn, int devType, Context context) {
        BackgroudConnectFactory.isBT = isBT;
        mac = address;
        BackgroudConnectFactory.ksn = ksn;
        BackgroudConnectFactory.devType = devType;
        BackgroudConnectFactory.context = context;
    }

    public static IBackgroudConnectHandler createInstance(boolean isBT, String address, String ksn, int devType, Context context, boolean isFirstLogin) {
        Logger.i(TAG, "createInstance ksn:" + ksn);
        // Destroying first unregisters the old handler's listener, so the old handler stops
        // reacting to manager events before the new one registers.
        destory();
        initParam(isBT, address, ksn, devType, context);
        if (isBT) {
            connectHandler = new BTConnHandlerImpl(address, devType, context, isFirstLogin);
        } else {
            connectHandler = new AudioConnHandlerImpl(ksn, devType, context, isFirstLogin);
        }
        return connectHandler;
    }

    /**
     * Returns null before the first createInstance and after destory.
     */
    public static IBackgroudConnectHandler getInstance() {
        Logger.i(TAG, "connectHandler:" + connectHandler);
        return connectHandler;
    }

    public static void start() {
        if (connectHandler != null)
            connectHandler.start();
    }

    public static void startNow() {
        if (connectHandler != null)
            connectHandler.startNow();
    }

    public static void stop() {
        if (connectHandler != null)
            connectHandler.stop();
    }

    public static void destory() {
        if (connectHandler != null)
            connectHandler.destory();
        connectHandler = null;
    }

}
