/*
 * Turns three Bluetooth broadcasts into updates on a shared BLECommandController. For each found
 * device, it appends the BluetoothDevice to one list. If the device has a name longer than 3
 * characters and a non-empty address, it also records that address in a second list and reports a
 * DeviceInfo to the controller's dsl. At the end of discovery it calls dsl.discoverComplete(). On
 * an ACL disconnect, it compares the lost device's address with controller.currentMac and notifies
 * dsl and listener only when they match. The receiver keeps no state of its own, and a null list
 * or callback on the controller just skips its step.
 */
package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldania.android.bluetooth.DeviceInfo;
import com.soldania.android.bluetooth.DeviceListener;

import java.util.List;

// Receives Bluetooth discovery and disconnect broadcasts
class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * Keeps the controller whose lists, callbacks and currentMac every branch reads and updates.
     */
    BluetoothEventReceiver(BLECommandController controller) {
        this.controller = controller;
    }

    /**
     * Branches on the intent action; any action other than the three tested falls through with no
     * effect.
     */
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            controller.logger.debug("ACTION_FOUND");
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            controller.logger.debug("Dreamer device: " + device);
            // BluetoothDevice.equals compares addresses, so a repeated ACTION_FOUND for the same
            // device adds no second entry to this list.
            if (controller.bluetoothDeviceList != null)
                //更新bluetoothDeviceList
                if (controller.bluetoothDeviceList.indexOf(device) == -1) {
                    controller.bluetoothDeviceList.add(device);
                    if (controller.mBtDeviceSearchListener != null) {
                        DeviceListener searchListener = controller.mBtDeviceSearchListener;
                        List devices = controller.bluetoothDeviceList;
                    }
                }
            //更新bltDevicesList
            if (controller.bltDevicesList != null)
                if (controller.bltDevicesList.indexOf(device.getAddress()) == -1) {
                    // This list holds address strings and is looked up on its own, so a device
                    // already in bluetoothDeviceList can still be reported here once its name
                    // qualifies.
                    controller.logger.debug("找到一个蓝牙设备  " + device.getName() + "--" + device.getAddress());
                    // The address is recorded only once the device passes the name check. A device
                    // first seen with no name, or one of 3 characters or fewer, is checked again when
                    // a later broadcast brings a longer name.
                    if (device.getName() != null && device.getAddress() != null && device.getAddress().length() > 0
                            && device.getName().length() > 3) {
                        // The address is stored before dsl is called, so each qualifying address
                        // reaches discoverOneDevice at most once while the list lives; for
                        // example, a name of "BT" is skipped and a later "BT-01" for the same
                        // address is recorded and reported.
                        controller.bltDevicesList.add(device.getAddress());
                        final DeviceInfo info = new DeviceInfo(device.getName(), device.getAddress());
                        if (controller.dsl != null) {
                            controller.dsl.discoverOneDevice(info);
                        }
                    }
                }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // discoverComplete fires whatever number of devices was found, including none.
            controller.logger.debug("ACTION_DISCOVERY_FINISHED");
            if (controller.mBtDeviceSearchListener != null) {
                DeviceListener searchListener = controller.mBtDeviceSearchListener;
            }
            if (controller.dsl != null)
                controller.dsl.discoverComplete();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            controller.logger.debug("ACTION_ACL_DISCONNECTED");
            if (controller.mBtDeviceSearchListener != null) {
                DeviceListener searchListener = controller.mBtDeviceSearchListener;
            }
            // Called only for a disconnect of the current device.
            BluetoothDevice lost = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // dsl.disConnected() runs only when the broadcast carries a device whose address
            // equals currentMac; a disconnect of any other device, or one arriving while
            // currentMac is null, is ignored here.
            if (controller.dsl != null && lost != null && controller.currentMac != null
                    && controller.currentMac.equals(lost.getAddress()))
                controller.dsl.disConnected();
            // 处理断开连接的信息
            if (controller.listener != null) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                controller.logger.debug("Dreamer 蓝牙设备  " + dev.getName() + "--" + dev.getAddress());
                controller.logger.debug("Dreamer currentMac: " + controller.currentMac);
                // 判断是否是当前连接的设备
                if (controller.currentMac != null && dev.getAddress().equals(controller.currentMac)) {
                    controller.listener.onError(-200, "蓝牙连接断开");
                }
            }
        }
    }

    /**
     * Shared with the code that owns the lists and callbacks; this receiver only reads and mutates
     * them through this reference.
     */
    final BLECommandController controller;

}
