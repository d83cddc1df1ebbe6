package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.DevInfo;
import com.norlemex.device.ScanCallback2;

import java.util.HashMap;

/**
 * Runs a device scan and keeps at most one pending connect (141) and one 9 deferred until the scan
 * ends. Every scan outcome returns to idleState.
 */
public class BluetoothScanState extends DeviceStates {

    public BluetoothScanState(DeviceSession context) {
        super(context);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case 1:
                // A connect request is sent again as 141 so the deduplication below applies.
                machine.sendWhatObj(141, msg.obj);
                break;
            case 141:
                // only the latest connect request is kept; the first one also cancels the scan
                if (hasDeferredWhat(m)) {
                    removeDeferredWhat(m);
                    this.deferMessage(msg);
                    break;
                }
                this.deferMessage(msg);
            case 8:
                // A stop request drops any deferred connect. The what check keeps a 141 that falls
                // through here from removing itself.
                if (m == 8) {
                    removeDeferredWhat(141);
                }
                machine.cancelCommand();
                break;
            case 9:
                // Only the newest 9 stays deferred.
                removeDeferredWhat(m);
                this.deferMessage(msg);
                break;
            case 105:
                // arg1 goes to sendDeviceCommand unchanged. Outcomes 1 and 3 reach case 123 in
                // arg1, while timeout (2) and finished (0) are sent in obj.
                machine.sendDeviceCommand(msg.arg1, new ScanCallback2() {
                    @Override
                    public void onSearchTimeout() {
                        StateLogger.logWarning("蓝牙正在关闭");
                        machine.sendWhatObj(123, Integer.valueOf(2));
                    }

                    @Override
                    public void onSearchFailed() {
                        StateLogger.logWarning("启动扫描失败，可能是驱动问题，也可能是蓝牙被禁止启动");
                        machine.sendWhatArgs(123, 3, 0);
                    }

                    @Override
                    public void onSearchStart() {
                        StateLogger.logInfo("搜索设备超时...");
                        machine.sendWhatArgs(123, 1, 0);
                    }

                    @Override
                    public void onDevicesChanged(HashMap<String, DevInfo> devList) {
                        machine.dispatchObject(500, devList);
                    }

                    @Override
                    public void onSearchFinished() {
                        StateLogger.logInfo("onFindFinished");
                        machine.sendWhatObj(123, Integer.valueOf(0));
                    }

                    @Override
                    public void onBluetoothOff() {
                        machine.sendWhat(138);
                    }

                    @Override
                    public void onDeviceFound(DevInfo dev) {
                        /**
                         * <pre>
                         *     (1)、判断断开蓝牙与当前蓝牙是否一致；
                         *     (2)、若一致，则检查蓝牙设备类型是不是需要特殊处理，是则走断开流程，否则不处理；
                         *     (3)、若不一致，不处理。
                         * </pre>
                         */
                        StateLogger.logInfo("onLoseConnect");
                        if (dev != null) {
                            StateLogger.logInfo("DevInfo  mac:" + dev.getMacAddress() + "   name:" + dev.getName());
                            // 判断断开蓝牙与当前蓝牙一致
                            if (dev.equals(machine.getDeviceInfo())) {
                                StateLogger.logInfo("待断开的蓝牙与当前蓝牙一致");
                                // 若检查成功后，检查当前蓝牙类型，走相应的断开连接回调流程
                                if (machine.getDeviceType() == 6
                                        || machine.getDeviceType() == 8
                                        || machine.getDeviceType() == 9) {
                                    StateLogger.logInfo("是三款需要在广播中处理断开的设备之一");
                                    machine.sendWhat(125);
                                }
                            } else {
                                StateLogger.logInfo("待断开的蓝牙与当前蓝牙不一致，不处理");
                            }
                        }
                    }
                });
                break;

            case 138:
                // 138 reports 518 and then falls through, so a Bluetooth-off also ends in
                // idleState.
                machine.dispatchEmpty(518);
            case 123:
                // Case 123 reads only arg1: 1 reports 510, 3 reports 524, and any other value just
                // moves to idleState.
                if (msg.arg1 == 1) {
                    machine.dispatchEmpty(510);
                } else if (msg.arg1 == 3) {
                    machine.dispatchEmpty(524);
                }

                transitionTo(idleState);
                break;
        }
    }
}
