/*
 * Receives GATT callbacks for one BleCcidReader and writes its results straight into that reader's
 * shared fields. A successful connect starts service discovery, which picks the characteristics
 * and turns on notifications. Incoming notifications are appended to a buffer until a whole frame
 * has arrived; the frame is then published as the reader's response.
 */
package com.cylalix.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.cylalix.bluetooth.config.BleUuidConfig;

/**
 * GATT events of the BLE reader: sets the reader's link flags, finds the write and notify
 * characteristics, and rebuilds each CCID reply (10-byte header, little-endian length, data)
 * from the notifications.
 */
class GattCallbackAdapter extends BluetoothGattCallback {

	private final BleCcidReader reader;
	/**
	 * Bytes of the reply still being assembled, carried across notifications; it is emptied after
	 * each complete frame.
	 */
	private byte[] buffer = new byte[0];

	GattCallbackAdapter(BleCcidReader reader) {
		this.reader = reader;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
			reader.connected = true;
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// A drop before services were ready counts as a failed connect; any drop clears every
			// link flag.
			if (!reader.servicesReady) {
				reader.connectFailed = true;
			}
			reader.connected = false;
			reader.servicesReady = false;
			reader.connecting = false;
			reader.writePending = false;
		} else if (status != BluetoothGatt.GATT_SUCCESS) {
			reader.connectFailed = true;
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = gatt.getService(BleUuidConfig.getServiceUuid());
		if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
			reader.connectFailed = true;
			return;
		}
		// The configured UUIDs are tried first; if either is missing, the first characteristic
		// that can be written and the first that can notify are used instead.
		reader.writeChar = service.getCharacteristic(BleUuidConfig.getWriteUuid());
		reader.readChar = service.getCharacteristic(BleUuidConfig.getReadUuid());
		for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
			int p = c.getProperties();
			if (reader.writeChar == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
				reader.writeChar = c;
			}
			if (reader.readChar == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				reader.readChar = c;
			}
		}
		if (reader.writeChar == null || reader.readChar == null) {
			reader.connectFailed = true;
			return;
		}
		// Notifications are enabled locally, and the descriptor is written only when present;
		// servicesReady is set without waiting for that write to finish.
		gatt.setCharacteristicNotification(reader.readChar, true);
		BluetoothGattDescriptor descriptor = reader.readChar.getDescriptor(BleUuidConfig.getDescriptorUuid());
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
		reader.servicesReady = true;
		reader.connecting = false;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		reader.writePending = false;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		if (value == null || value.length == 0) {
			return;
		}
		synchronized (this) {
			// If the reader has cleared header while the last reply is still marked ready, the
			// leftover bytes are dropped so this notification starts a new frame.
			if (reader.header == null && reader.responseReady) {
				buffer = new byte[0];
			}
			byte[] joined = new byte[buffer.length + value.length];
			System.arraycopy(buffer, 0, joined, 0, buffer.length);
			System.arraycopy(value, 0, joined, buffer.length, value.length);
			buffer = joined;
			if (buffer.length < 10) {
				return;
			}
			// Bytes 1 to 4 hold the data length, little-endian; for example, 6F 02 00 00 00 ...
			// means 2 data bytes, so the frame is complete at 12 bytes.
			int length = (buffer[1] & 0xff) | (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff) << 16
					| (buffer[4] & 0xff) << 24;
			if (buffer.length < 10 + length) {
				return;
			}
			byte[] header = new byte[10];
			System.arraycopy(buffer, 0, header, 0, 10);
			byte[] data;
			if (length == 0) {
				// a status reply: the header itself is the answer
				data = header;
			} else {
				data = new byte[length];
				System.arraycopy(buffer, 10, data, 0, length);
			}
			// Any bytes received past 10 + length are discarded along with the buffer;
			// responseReady is set last, after the header, offset, length and data.
			buffer = new byte[0];
			reader.header = header;
			reader.responseOffset = 0;
			reader.responseLength = data.length;
			reader.response = data;
			reader.responseReady = true;
		}
	}
}
