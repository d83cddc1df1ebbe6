/*
 * Connects the app and the connection layer over EventBus. Requests go out as Connect or
 * DisConnect events. BTConnected and Disconnected events come back and reach the listener on the
 * main thread.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.oaf.apiv2.BlueToothOperateInterface;
import com.melvelia.oaf.apiv2.BlueToothOperateListener;
import com.melvelia.org.scf4a.Event;

import de.greenrobot.event.EventBus;

/**
 * 蓝牙接口: 连接/断开请求交给连接会话, 链路建立和断开告知监听 (主线程)
 */
public class BlueToothAPI implements BlueToothOperateInterface {
    private BlueToothOperateListener listener;

    /**
     * Registering is what delivers the main-thread events below. The check avoids registering the
     * same object twice.
     */
    public BlueToothAPI() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setListener(BlueToothOperateListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestConnectBlueTooth(Event.ConnectType type, String mac, Event.ConnectMachine machine) {
        EventBus.getDefault().post(new Event.Connect(type, mac, machine));
    }

    @Override
    public void requestDisConnectBlueTooth(Event.ConnectType type) {
        EventBus.getDefault().post(new Event.DisConnect(type));
    }

    /**
     * Does nothing when no listener is set, so events that arrive before setListener are lost.
     */
    public void onEventMainThread(Event.BTConnected connected) {
        if (listener != null) {
            listener.onReceiveDeviceConnected();
        }
    }

    public void onEventMainThread(Event.Disconnected disconnected) {
        if (listener != null) {
            listener.onReceiveDeviceDisConnected();
        }
    }
}
