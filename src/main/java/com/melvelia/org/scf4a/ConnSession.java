/*
 * Singleton that turns Connect and DisConnect events into calls on the SPP connector. It tracks
 * link state from BTConnected and Disconnected events. connectType is recorded on each Connect so
 * that uninit knows which link to close.
 */
package com.melvelia.org.scf4a;

import com.melvelia.common.LogUtils;
import com.melvelia.libbluetooth.SppConnectMain;

import de.greenrobot.event.EventBus;

/**
 * 连接会话: 把连接/断开请求交给对应的链路, 并记下当前链路是否已连上
 */
public class ConnSession {
    private static ConnSession instance;

    private Event.ConnectType connectType;
    private volatile boolean connected = false;

    private ConnSession() {
    }

    /**
     * Registers on any call that finds the instance unregistered, so getInstance after uninit
     * subscribes the same instance again.
     */
    public static synchronized ConnSession getInstance() {
        if (instance == null) {
            instance = new ConnSession();
        }
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public void onEventBackgroundThread(Event.Connect connect) {
        LogUtils.debug("connect {} {}", connect.getType(), connect.getMac());
        // Stored before the type check, so a BLE request still sets it.
        connectType = connect.getType();
        if (connect.getType() == Event.ConnectType.SPP) {
            SppConnectMain.getInstance().connect(connect.getMac());
        } else {
            // 此版本只有 SPP 链路
            EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.ConnectFail));
        }
    }

    public void onEventBackgroundThread(Event.DisConnect disConnect) {
        if (disConnect.getType() == Event.ConnectType.SPP) {
            SppConnectMain.getInstance().disconnect();
        }
    }

    /**
     * Runs on the posting thread. volatile makes the flag visible to uninit when it is called from
     * another thread.
     */
    public void onEvent(Event.BTConnected connectedEvent) {
        connected = true;
    }

    public void onEvent(Event.Disconnected disconnected) {
        connected = false;
    }

    /**
     * 断开仍连着的链路, 不再接收请求
     */
    public void uninit() {
        // Disconnects only an SPP link that reported BTConnected. The flag is cleared in either
        // case.
        if (connected && connectType == Event.ConnectType.SPP) {
            SppConnectMain.getInstance().disconnect();
        }
        connected = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
