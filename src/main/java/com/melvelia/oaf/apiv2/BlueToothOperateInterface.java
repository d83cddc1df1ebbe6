/*
 * Requests a Bluetooth connection to a MAC address, or its teardown, with the listener passed to
 * APIProxy.getBlueTooth.
 */
package com.melvelia.oaf.apiv2;

import com.melvelia.org.scf4a.Event;

/**
 * 蓝牙连接请求
 */
public interface BlueToothOperateInterface {
    void requestConnectBlueTooth(Event.ConnectType type, String mac, Event.ConnectMachine machine);

    void requestDisConnectBlueTooth(Event.ConnectType type);
}
