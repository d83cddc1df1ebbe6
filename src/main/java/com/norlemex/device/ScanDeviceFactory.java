package com.norlemex.device;

import android.content.Context;

import java.util.HashMap;

/**
 * The older state machine's scanner: the scanner ScannerFactory picks, with its ScanCallback2
 * events handed on to OnScanReceiveListener.
 */
public class ScanDeviceFactory {

    public static AbsScanDeviceUtil createInstance(Context context) {
        final DeviceCallback scanner = ScannerFactory.create(context);
        return new AbsScanDeviceUtil() {
            @Override
            public void startDevSearch(int ms, final OnScanReceiveListener listener) {
                scanner.startSearch(ms, new ScanCallback2() {
                    @Override
                    public void onSearchTimeout() {
                        listener.onScanDevTimeout();
                    }

                    @Override
                    public void onBluetoothOff() {
                        listener.onClosedBtooth();
                    }

                    @Override
                    public void onConnectionLost(DevInfo info) {
                        listener.onConnectLose(info);
                    }

                    @Override
                    public void onSearchFailed() {
                        listener.startDiscoveryFail();
                    }

                    @Override
                    public void onDevicesChanged(HashMap<String, DevInfo> devices) {
                        listener.onFindDevReceive(devices);
                    }

                    @Override
                    public void onBluetoothTurningOff() {
                        listener.stateTurningOff();
                    }

                    @Override
                    public void onSearchFinished() {
                        listener.onFindFinished();
                    }
                });
            }

            @Override
            public void stopSearch() {
                scanner.stopSearch();
            }
        };
    }
}
