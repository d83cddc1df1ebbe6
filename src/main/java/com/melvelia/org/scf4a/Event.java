/*
 * Event types that the connection layer and the API classes exchange over EventBus. BlueToothAPI
 * posts Connect and DisConnect as requests, and ConnSession handles them. BTConnected and
 * Disconnected report link state back to both. SPPInitOutStream and BLEInit carry the objects a
 * writer needs for each link type. Every event class is immutable.
 */
package com.melvelia.org.scf4a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.OutputStream;

/**
 * 连接层在 EventBus 上传递的事件: 连接请求、链路建立和断开
 */
public class Event {

    /**
     * Selects the link type. ConnSession opens only SPP and fails BLE requests at once.
     */
    public enum ConnectType {
        SPP, BLE
    }

    public enum ConnectMachine {
        M2
    }

    /**
     * Reason carried by Disconnected. ConnSession posts ConnectFail for link types it cannot open.
     */
    public enum ErrorCode {
        /** 连接不上 */
        ConnectFail,
        /** 已连接的链路断开 */
        DeviceDisConnected,
        /** 主动断开 */
        UserDisConnected
    }

    /** 请求连接 */
    public static class Connect {
        private final ConnectType type;
        /**
         * Device address, passed unchanged to the SPP connector.
         */
        private final String mac;
        private final ConnectMachine machine;

        public Connect(ConnectType type, String mac, ConnectMachine machine) {
            this.type = type;
            this.mac = mac;
            this.machine = machine;
        }

        public ConnectType getType() {
            return type;
        }

        public String getMac() {
            return mac;
        }

        public ConnectMachine getMachine() {
            return machine;
        }
    }

    /** 请求断开 */
    public static class DisConnect {
        private final ConnectType type;

        public DisConnect(ConnectType type) {
            this.type = type;
        }

        public ConnectType getType() {
            return type;
        }
    }

    /** SPP 链路建立, 带出写数据用的输出流 */
    public static class SPPInitOutStream {
        /**
         * Stream that a writer uses to send frames on the SPP link.
         */
        private final OutputStream outStream;

        public SPPInitOutStream(OutputStream outStream) {
            this.outStream = outStream;
        }

        public OutputStream getOutStream() {
            return outStream;
        }
    }

    /** BLE 链路建立 */
    public static class BLEInit {
        /**
         * Stored as an int; nothing here maps it to ConnectMachine.
         */
        private final int connectedMachine;
        /**
         * GATT handle of the kind RSSI uses for readRemoteRssi.
         */
        private final BluetoothGatt bluetoothGatt;
        /**
         * Characteristic that BLE frame writes go to.
         */
        private final BluetoothGattCharacteristic writeChara;
        private final BluetoothDevice device;

        public BLEInit(int connectedMachine, BluetoothGatt bluetoothGatt,
                       BluetoothGattCharacteristic writeChara, BluetoothDevice device) {
            this.connectedMachine = connectedMachine;
            this.bluetoothGatt = bluetoothGatt;
            this.writeChara = writeChara;
            this.device = device;
        }

        public int getConnectedMachine() {
            return connectedMachine;
        }

        public BluetoothGatt getBluetoothGatt() {
            return bluetoothGatt;
        }

        public BluetoothGattCharacteristic getWriteChara() {
            return writeChara;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }

    /** 设备已连上 (可收发指令) */
    public static class BTConnected {
        /**
         * Name and address of the connected device, as the poster supplied them.
         */
        private final String name;
        private final String address;

        public BTConnected(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    /** 链路断开或连接失败 */
    public static class Disconnected {
        /**
         * Why the link ended. ConnSession and WriteL1 clear their link state whatever the code is.
         */
        private final ErrorCode errorCode;

        public Disconnected(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }
    }
}
