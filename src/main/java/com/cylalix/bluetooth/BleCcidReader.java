/*
 * Drives a BLE card reader through the Device interface: open stores the context and resets the
 * static scan and handler state, setCommandFormat connects by MAC address, transceive exchanges
 * commands, and close disconnects. Connection and exchange state lives in package-visible fields
 * shared with the scan and GATT callback adapters, which receive this reader, while the calling
 * thread polls those flags with short sleeps. Each command is framed by ApduFramer and written in
 * chunks of at most 20 bytes, and a reply may span several packets that receiveResponse joins
 * according to header[9]. A connect is needed before transceive, which otherwise fails with a
 * negative code.
 */
package com.cylalix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetooth.config.BleTimeouts;
import com.cylalix.bluetooth.config.BleUuidConfig;
import com.cylalix.bluetooth.protocol.ApduFramer;
import com.cylalix.bluetooth.protocol.BleHex;
import com.cylalix.bluetooth.protocol.ResponseHandler;
import com.cylalix.bluetooth.protocol.ScanState;
import com.cylalix.driver.api.Device;

import java.io.ByteArrayOutputStream;

public class BleCcidReader implements Device<Boolean, Context, Object> {

	private Context context;

	BluetoothGatt gatt;
	BluetoothGattCharacteristic writeChar;
	BluetoothGattCharacteristic readChar;

	/**
	 * Static, so it is shared by every reader; each initialize replaces it, and ScanDeviceThread
	 * hands scan results to whichever handler was set last.
	 */
	static ResponseHandler dataHandler = null;

	/**
	 * These flags are polled by the calling thread while other threads change them, which is why
	 * most are volatile; writePending is set before each chunk write and must clear before the
	 * next chunk goes out.
	 */
	volatile boolean connecting = false;
	boolean busy = false;
	volatile boolean connected = false;
	volatile boolean servicesReady = false;
	volatile boolean connectFailed = false;
	volatile boolean writePending = false;

	/**
	 * transmit stops waiting only once this is true and response is non-null; writeData clears
	 * both before every send.
	 */
	volatile boolean responseReady = false;

	/**
	 * receiveResponse reads byte 9 of this header to decide whether more packets follow; writeData
	 * resets it to null.
	 */
	byte[] header = null;

	int responseOffset = 0;
	/**
	 * Number of bytes of response that transmit copies into the caller's buffer.
	 */
	int responseLength = 0;

	String TAG = BleCcidReader.class.getSimpleName();

	private BluetoothAdapter.LeScanCallback scanCallback = new ScanCallbackAdapter(this);

	private BluetoothGattCallback gattCallback = new GattCallbackAdapter(this);

	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	byte[] response;

	private long now;

	/**
	 * Set by writeData when a send starts, so a single response timeout covers both the chunk
	 * writes and the wait for the reply.
	 */
	long timeoutStart;

	/**
	 * Resets the static state before open is called and writes the UUIDs into the static
	 * BleUuidConfig, so they apply to every reader.
	 */
	public BleCcidReader() {
		initialize();
		configureUuids("49535343-FE7D-4AE5-8FA9-9FAFD205E455",
				"49535343-FE7D-4AE5-8FA9-9FAFD205E455",
				"49535343-1E4D-4BD9-BA61-23C647249616",
				"49535343-8841-43F4-A8D4-ECBE34729BB3",
				"00002902-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Returns the reply length, -1 when the link is not ready, -2 when the write fails or times
	 * out, and -3 when no reply arrives in time; the caller's buffer must hold responseLength
	 * bytes.
	 */
	private int transmit(byte[] cmd, int cmdOffset, byte[] response,
			long timeout, boolean formatCmd) {
		synchronized (this) {
			// Stored statically because writeData and the wait loop below both read it.
			BleTimeouts.setResponseTimeout(timeout);

			// 检测是否连接
			if (!isLinkReady()) {
				Log.d(TAG, "当前无设备连接");
				return -1;
			}

			if (writeData(cmd, cmdOffset)) {
				while (true) {
					if (responseReady && this.response != null)
						break;
					now = SystemClock.elapsedRealtime();
					// Measured from timeoutStart, not from this loop, so with a 3000 ms timeout
					// and 500 ms spent writing, 2500 ms remain for the reply.
					if (now - timeoutStart >= BleTimeouts.getResponseTimeout()) {
						return -3;
					}
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.arraycopy(this.response, 0, response, 0, responseLength);
				return responseLength;
			}
			Log.e(TAG, "发送数据失败");
			return -2;
		}
	}
	
	public boolean isLinkReady(){
		return (servicesReady && connected);
	}

	/**
	 * Second connection phase: it reissues connect on the existing GATT and polls the same flags
	 * as connectToDevice until the timeout in milliseconds has passed.
	 */
	private boolean waitForConnection(float timeout) {
		if (gatt != null) {
			Log.d(TAG,
					"Trying to connect to an existing bluetoothGattServer");
			gatt.connect();
		}
		long start = SystemClock.elapsedRealtime();
		while (true) {
			long elapsed = SystemClock.elapsedRealtime() - start;
			// Past the deadline, the flags get one final check before the link is torn down.
			if (elapsed > timeout) {
				if (servicesReady && connected) {
					return true;
				} else {
					System.out.println("连接失败");
					disconnectGatt();
					return false;
				}
			}
			if (servicesReady && connected) {
				break;
			}
			// A cleared connecting flag means the wait was called off, so it returns without
			// disconnecting.
			if (!connecting) {
				return false;
			}
			if (connectFailed) {
				System.out.println("连接失败");
				disconnectGatt();
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private boolean setTimeout(long timeout) {
		BleTimeouts.setConnectTimeout(timeout);
		return true;
	}

	/**
	 * Returns true at once if any link is already ready, without checking that it is to this
	 * address.
	 */
	private boolean connectToDevice(String address, float timeout) {
		if (bluetoothAdapter == null || address == null) {
			Log.e(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// 检测是否连接
		if (isLinkReady()) {
			Log.d(TAG, "当前有设备连接");
			return true;
		}

		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.d(TAG, "Device not found.  Unable to connect.");
			return false;
		}

		try {

			// Cleared so that characteristics from an earlier link are not written to.
			writeChar = null;
			readChar = null;

			connectFailed = false;

			bluetoothAdapter.stopLeScan(scanCallback);

			connecting = true;

			// The old GATT is closed before a new one is made, so only one client stays open.
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
			gatt = device.connectGatt(context, false, gattCallback);

			Log.d(TAG, "Trying to create a new connection. Gatt: " + gatt);

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			long start = SystemClock.elapsedRealtime();

			while (true) {
				long elapsed = SystemClock.elapsedRealtime() - start;
				if (elapsed > timeout) {
					if (servicesReady && connected) {
						return true;
					} else {
						System.out.println("连接失败");
						disconnectGatt();
						return false;
					}
				}

				if (servicesReady && connected) {
					break;
				}

				if (!connecting) { // stop waiting for a connection

					return false;
				}

				if (connectFailed) { // connect failed

					System.out.println("连接失败");

					disconnectGatt();
					return false;
				}

				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Splits the wait: for a 10000 ms timeout, connectToDevice gets 6000 ms and then
	 * waitForConnection gets 4000 ms; for 4000 ms, only the first phase runs.
	 */
	private synchronized boolean connect(String address, long timeout) {
		if (timeout <= 0) {
			Log.e(TAG, "蓝牙连接超时设置有误");
			return false;
		}
		setTimeout(timeout);
		boolean connected = connectToDevice(address,
				(float) Math.min(getTimeout(), 6000));

		if (!connected && this.getTimeout() > 6000) {
			connected = waitForConnection((float) (getTimeout() - 6000));
		}

		return connected;
	}

	private boolean configureUuids(String serviceUuid, String writeUuid,
			String readUuid, String notifyUuid, String descriptorUuid) {
		try {
			BleUuidConfig.setServiceUuid(serviceUuid);
			BleUuidConfig.setWriteUuid(writeUuid);
			BleUuidConfig.setReadUuid(readUuid);
			BleUuidConfig.setNotifyUuid(notifyUuid);
			BleUuidConfig.setDescriptorUuid(descriptorUuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Clears the previous reply state first, so that a late earlier reply cannot satisfy the new
	 * wait. A null or empty command sends ApduFramer.EMPTY. A framed length of 45 goes out as 20,
	 * 20, then 5 bytes.
	 */
	private boolean writeData(byte[] cmd, int cmdOffset) {
		if (writeChar == null) {
			Log.e(TAG, "未找到可以用来发送数据的characteristic");
			return false;
		}

		timeoutStart = SystemClock.elapsedRealtime();

		header = null;
		responseReady = false;
		response = null;
		responseOffset = 0;
		responseLength = 0;

		byte framedCmd[];

		if (cmd == null || cmd.length == 0) {
			framedCmd = ApduFramer.EMPTY;
		} else {
			framedCmd = ApduFramer.frame(cmd, cmdOffset);
		}

		int cmdLength = framedCmd.length;

		Log.d(TAG,
				"准备发送数据:" + BleHex.toHex(framedCmd) + "   " + "长度:"
						+ cmdLength);

		int offset = 0;
		try {
			while (cmdLength >= 20) {
				byte[] command = new byte[20];
				System.arraycopy(framedCmd, offset, command, 0, 20);

				writeChar.setValue(command);

				// Raised before each write and waited on, so that the characteristic value is not
				// replaced before the previous chunk has been sent.
				writePending = true;

				if (!gatt.writeCharacteristic(writeChar)) {
					return false;
				}

				while (writePending) {
					// The deadline is the shared one from timeoutStart, so slow chunk writes use
					// up the time left for the reply.
					if (SystemClock.elapsedRealtime() - timeoutStart >= BleTimeouts.getResponseTimeout()) {
						return false;
					}
					Thread.sleep(5);
				}

				offset += 20;
				cmdLength -= 20;
			}

			if (cmdLength > 0) {
				byte[] command = new byte[cmdLength];
				System.arraycopy(framedCmd, offset, command, 0, cmdLength);

				writeChar.setValue(command);
				writePending = true;
				if (!gatt.writeCharacteristic(writeChar)) {
					return false;
				}
				while (writePending) {
					if (SystemClock.elapsedRealtime() - timeoutStart >= BleTimeouts.getResponseTimeout()) {
						return false;
					}
					Thread.sleep(5);
				}
			}

			Log.d(TAG, "数据发送完成");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the total byte count of all packets, -4 for bad arguments, -3 for a timeout or any
	 * failed transmit, -6 when header[9] is 16, -7 for other header values, and -1 on an
	 * exception.
	 */
	private synchronized int receiveResponse(byte[] writeBuffer, int offset,
			byte[] respBuffer, long timeout, boolean formatCmd) {
		try {
			BleTimeouts.setResponseTimeout(timeout);

			if (respBuffer == null) {
				Log.d(TAG, "指令接收空间为空");
				return -4;
			}
			// offset may equal the array length but must not exceed it or be negative.
			if (writeBuffer != null && (offset > writeBuffer.length || offset < 0)) {
				Log.d(TAG, "传入的指令长度不对");
				return -4;
			}

			StringBuffer sb = new StringBuffer();
			ByteArrayOutputStream received = new ByteArrayOutputStream();

			long start = SystemClock.elapsedRealtime();
			while (SystemClock.elapsedRealtime() - start < BleTimeouts
					.getResponseTimeout()) {
				int respLen = transmit(writeBuffer, offset, respBuffer,
						BleTimeouts.getResponseTimeout(), false);

				// Later rounds pass null, so transmit sends the empty frame instead of resending
				// the command.
				writeBuffer = null;

				// 接收失败时只对超时打印提示
				if (respLen <= 0) {
					// Every non-positive result, including -1 and -2, is reported as -3.
					if (respLen == -3) {
						Log.d(TAG, "超时");
					}
					return -3;
				}
				byte adBuf[] = new byte[respLen];
				System.arraycopy(respBuffer, 0, adBuf, 0, respLen);
				received.write(adBuf, 0, respLen);

				// When header[9] is 0 or 2 the method returns. When it is 1 or 3 it loops for
				// another packet; respBuffer is overwritten each round and refilled with all packets
				// before returning.
				if (header[9] == 0) {
					Log.d(TAG, "单包数据交互:接收完毕!");
					sb.append(BleHex.toHex(adBuf));
				} else if (header[9] == 1 || header[9] == 3) {
					Log.d(TAG, "多包数据交互:首包/中间包接收完毕!");
					sb.append(BleHex.toHex(adBuf));
					continue;
				} else if (header[9] == 2) {
					Log.d(TAG, "多包数据交互:最后一包接收完毕!");
					sb.append(BleHex.toHex(adBuf));
				} else if (header[9] == 16) {
					Log.d(TAG, "请求获取终端剩余数据");
					return -6;
				} else {
					Log.d(TAG, "CCID头分包参数不对");
					return -7;
				}

				// respBuffer must be large enough for every packet combined. Packets of 10 and 6
				// bytes give 32 hex characters, so the result is 16.
				byte[] all = received.toByteArray();
				System.arraycopy(all, 0, respBuffer, 0, all.length);
				return (sb.toString().length()) / 2;
			}
			Log.d(TAG, "exchange data timeout");
			return -3;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "error occurred.");
			return -1;
		}
	}

	/**
	 * Also clears the static ScanState and handler entries, which affects every reader.
	 */
	private synchronized boolean initialize() {
		dataHandler = new ResponseHandler();
		ScanState.reset();
		ResponseHandler.entries.clear();
		if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(scanCallback);
		return true;
	}

	private long getTimeout() {
		return BleTimeouts.getConnectTimeout();
	}

	/**
	 * Waits up to 8000 ms, polling every 10 ms, for servicesReady to drop, and returns whether it
	 * did; the GATT object is left open for close to release.
	 */
	private synchronized boolean disconnectGatt() {
		if (gatt != null)
			gatt.disconnect();

		long start = SystemClock.elapsedRealtime();
		while (true) {
			long elapsed = SystemClock.elapsedRealtime() - start;

			if (elapsed > 8000) {
				break;
			}
			if (!servicesReady) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return !servicesReady;
	}

	@Override
	public int transceive(byte[] cmd, int cmdOffset, byte[] response,
			long timeout) {
		return receiveResponse(cmd, cmdOffset, response, timeout, false);
	}

	@Override
	public Boolean open(Context context, Object... args) {
		this.context = context;
		return initialize();
	}

	public void logError(String err) {
		if (!BleTimeouts.isLoggingEnabled()) {
			return;
		}
		if (err == null || err.trim().length() == 0) {
			return;
		}
		Log.e(TAG, err);
	}

	/**
	 * The argument is taken as the MAC address, and the connection uses the configured connect
	 * timeout.
	 */
	@Override
	public boolean setCommandFormat(Object mac) {
		if (!(mac instanceof String)) {
			logError("连接失败:连接是传入的mac不是String类型");
			return false;
		}
		return connect((String) mac, getTimeout());
	}

	/**
	 * gatt is set to null so that the next connect creates a new client.
	 */
	@Override
	public synchronized boolean close() {
		boolean result = disconnectGatt();
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		return result;
	}

	/**
	 * Spins for one second while holding the lock, then sends an empty frame. It returns true only
	 * for a 10-byte reply whose first byte formats as "81".
	 */
	@Override
	public boolean isConnected() {
		try {
			synchronized (this) {
				BleTimeouts.setResponseTimeout(0L);
				// 忙等一秒
				long start = SystemClock.elapsedRealtime();
				while (SystemClock.elapsedRealtime() - start <= 1000)
					;
				byte[] buffer = new byte[300];
				int responseLen = receiveResponse(null, 0, buffer, 3000, true);
				if (responseLen > 0) {
					Log.d(TAG,
							"cancel return"
									+ BleHex.toHex(buffer, responseLen));
				}
				if (responseLen == 10
						&& BleHex.toHex(buffer, 1).equals("81")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
}
