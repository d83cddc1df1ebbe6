package com.dralero.mpos.model;

/**
 * A reader found by a Bluetooth search (BluetoothSearchListener.onSearchDevice). The search in
 * BLECommandController reports none, so nothing of it is read.
 */
public class DeviceInfo {
}
