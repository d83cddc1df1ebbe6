/*
 * Writes each byte block to the GATT write characteristic; setBluetoothGatt and setWriteChara must
 * both be called first, or every write throws.
 */
package com.melvelia.oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;

/**
 * BLE: 写到 GATT 写特征值 (分包由 WriteL2 负责)
 */
public class BluetoothGattWriteL0 extends WriteL0 {
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeChara;
    /**
     * Read only in the failure message.
     */
    private int isD101Connect;

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public void setWriteChara(BluetoothGattCharacteristic writeChara) {
        this.writeChara = writeChara;
    }

    public void setIsD101Connect(int isD101Connect) {
        this.isD101Connect = isD101Connect;
    }

    /**
     * Synchronized because the value is set and then written; two threads interleaving here could
     * send the other thread's bytes.
     */
    @Override
    public synchronized void write(byte[] data) throws IOException {
        if (bluetoothGatt == null || writeChara == null) {
            throw new IOException("gatt not connected");
        }
        writeChara.setValue(data);
        // A false return, meaning the write was not started, becomes an IOException.
        if (!bluetoothGatt.writeCharacteristic(writeChara)) {
            throw new IOException("writeCharacteristic failed, machine " + isD101Connect);
        }
    }
}
