/*
 * Drives a Bluetooth device scan and collects the requests that arrive while it runs. A connect
 * action is re-sent as a pending-connect event. That event is deferred and also stops the scan. A
 * change-device request is deferred, with only the latest one kept. Starting a search passes a
 * callback whose reports come back as machine events. Device list changes go to the client at
 * once, and a lost connection to the current device becomes a lose-connect event for three device
 * types. The end of the scan, for any reason, moves the machine to deviceConnectState, which then
 * gets the deferred requests.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.ScanCallback2;
import com.norlemex.statemachine.Constant;

import java.util.HashMap;

/**
 * Runs a device scan and keeps at most one pending connect (141) and one 9 deferred until the scan
 * ends. Every scan outcome returns to deviceConnectState.
 */
public class BluetoothScanState extends DeviceStates {

    public BluetoothScanState(DeviceSession context) {
        super(context);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case Constant.Action.ACTION_CONNECT_DEVICE:
                // The action is not deferred itself; it comes back as the pending-connect event,
                // which the next case handles on a later pass.
                machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
                break;
            case Constant.Event.EVENT_PENDING_CONNECT:
                // only the latest connect request is kept; the first one also cancels the scan
                if (hasDeferredWhat(m)) {
                    removeDeferredWhat(m);
                    this.deferMessage(msg);
                    break;
                }
                this.deferMessage(msg);
            case Constant.Action.ACTION_STOP_SEARCH:
                // The guard stops a pending connect that fell through from being removed right
                // after it was deferred. Only an explicit stop-search drops a deferred connect.
                if (m == Constant.Action.ACTION_STOP_SEARCH) {
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                }
                machine.stopScan();
                break;
            case Constant.Action.ACTION_CHANGE_DEV:
                // Removing any earlier deferred change request first keeps at most one queued.
                removeDeferredWhat(m);
                this.deferMessage(msg);
                break;
            case Constant.Event.EVENT_SEARCH_DEV:
                // arg1 goes to startScan unchanged. Outcomes 1 and 3 reach case 123 in
                // arg1, while Bluetooth turning off (2) and finished (0) are sent in obj.
                machine.startScan(msg.arg1, new ScanCallback2() {
                    @Override
                    public void onBluetoothTurningOff() {
                        StateLogger.logWarning("蓝牙正在关闭");
                        machine.sendWhatObj(Constant.Event.EVENT_SEARCH_FINISHED, Integer.valueOf(2));
                    }

                    @Override
                    public void onSearchFailed() {
                        StateLogger.logWarning("启动扫描失败，可能是驱动问题，也可能是蓝牙被禁止启动");
                        machine.sendWhatArgs(Constant.Event.EVENT_SEARCH_FINISHED, 3, 0);
                    }

                    @Override
                    public void onSearchTimeout() {
                        StateLogger.logInfo("搜索设备超时...");
                        machine.sendWhatArgs(Constant.Event.EVENT_SEARCH_FINISHED, 1, 0);
                    }

                    @Override
                    public void onDevicesChanged(HashMap<String, DevInfo> devList) {
                        // Fires on each change in the found list while the scan goes on. The map
                        // is passed straight to the client notification, and no state change
                        // follows.
                        machine.dispatchObject(Constant.Notify.NOTIFY_FIND_DEVICE, devList);
                    }

                    @Override
                    public void onSearchFinished() {
                        StateLogger.logInfo("onFindFinished");
                        machine.sendWhatObj(Constant.Event.EVENT_SEARCH_FINISHED, Integer.valueOf(0));
                    }

                    @Override
                    public void onBluetoothOff() {
                        // Bluetooth-off has its own event, so the client gets the closed-Bluetooth
                        // notice before the scan state ends.
                        machine.sendWhat(Constant.Event.EVENT_CLOSED_BTOOTH);
                    }

                    @Override
                    public void onConnectionLost(DevInfo dev) {
                        /**
                         * <pre>
                         *     (1)、判断断开蓝牙与当前蓝牙是否一致；
                         *     (2)、若一致，则检查蓝牙设备类型是不是需要特殊处理，是则走断开流程，否则不处理；
                         *     (3)、若不一致，不处理。
                         * </pre>
                         */
                        StateLogger.logInfo("onLoseConnect");
                        // A null device is ignored after the log line.
                        if (dev != null) {
                            StateLogger.logInfo("DevInfo  mac:" + dev.getMacAddress() + "   name:" + dev.getName());
                            // 判断断开蓝牙与当前蓝牙一致
                            if (dev.equals(machine.getDeviceInfo())) {
                                StateLogger.logInfo("待断开的蓝牙与当前蓝牙一致");
                                // 若检查成功后，检查当前蓝牙类型，走相应的断开连接回调流程
                                if (machine.getDeviceType() == DeviceType.DEV_TYPE_DH_A19
                                        || machine.getDeviceType() == DeviceType.DEV_TYPE_TY_63250
                                        || machine.getDeviceType() == DeviceType.DEV_TYPE_TY_71249) {
                                    StateLogger.logInfo("是三款需要在广播中处理断开的设备之一");
                                    // Only the three listed device types turn a loss of the
                                    // current device into a lose-connect event. For any other type
                                    // the loss is only logged.
                                    machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                                }
                            } else {
                                StateLogger.logInfo("待断开的蓝牙与当前蓝牙不一致，不处理");
                            }
                        }
                    }
                });
                break;

            case Constant.Event.EVENT_CLOSED_BTOOTH:
                // 138 reports 518 and then falls through, so a Bluetooth-off also ends in
                // deviceConnectState.
                machine.dispatchEmpty(Constant.Notify.NOTIFY_CLOESED_BTOOTH);
            case Constant.Event.EVENT_SEARCH_FINISHED:
                // Case 123 reads only arg1: 1 reports 510, 3 reports 524, and any other value just
                // moves to deviceConnectState.
                if (msg.arg1 == 1) {
                    machine.dispatchEmpty(Constant.Notify.NOTIFY_SEARCH_TIMEOUT);
                } else if (msg.arg1 == 3) {
                    machine.dispatchEmpty(Constant.Notify.NOTIFY_SEARCH_START_FAILURE);
                }

                // Leaving the scan state lets deviceConnectState take the pending connect or
                // change request deferred above.
                transitionTo(deviceConnectState);
                break;
        }
    }
}
