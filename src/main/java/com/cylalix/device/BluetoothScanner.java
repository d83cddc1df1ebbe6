package com.cylalix.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.cylalix.command.CommandSet;
import com.cylalix.transport.DeviceManager;
import com.cylalix.util.AppLog;
import com.cylalix.util.DebugLog;
import com.cylalix.util.HexUtils;
import com.cylalix.util.TlvItem;
import com.cylalix.util.TlvParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Finds and opens the reader and runs its plain commands (device queries, keys, AID/RID, MAC,
 * trade response). A command is the 5-byte header from the command table (CLA INS P1 P2 Lc)
 * followed by its data; data longer than 255 bytes is sent with Lc 00 and a two-byte length.
 * Each reply ends in the status word, 90 00 meaning success. Failures are broadcast as
 * "INTENT_ERROR" with one extra keyed by the operation.
 */
public class BluetoothScanner {

	/** 取消当前操作（等待刷卡、输入密码） */
	private static final String CMD_CANCEL = "F0CC000000";

	/** Longest time openDevice searches for a reader that is not paired yet. */
	private static final long SEARCH_TIME = 8000;

	protected CommandSet commandSet;

	protected String logTag = BluetoothScanner.class.getSimpleName();

	/** Readers found by the last search, filled by DeviceFoundReceiver. */
	protected List<BluetoothDevice> devices = Collections.synchronizedList(new ArrayList<BluetoothDevice>());

	private Context context;

	private DeviceManager<Boolean, Context, Object> transport = new DeviceManager<Boolean, Context, Object>();

	private DeviceType deviceType = null;

	public BluetoothScanner(CommandSet commandSet, Context context) {
		this.commandSet = commandSet;
		this.context = context;
	}

	/**
	 * Switches the SDK log; debugLog and transportLog are kept for the driver.
	 */
	public void initialize(boolean sdkLog, boolean debugLog, boolean transportLog) {
		AppLog.setEnabled(sdkLog);
	}

	public DeviceManager getTransport() {
		return transport;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Selects the link. Audio and USB readers have no address, so they are opened at once;
	 * a Bluetooth reader is opened later by openDevice.
	 */
	public boolean connect(DeviceType type) {
		deviceType = type;
		if (type == null) {
			return false;
		}
		if (type == DeviceType.AUDIO_DEVICE) {
			return transport.open(context, "AudioDevice");
		} else if (type == DeviceType.USB_DEVICE) {
			return transport.open(context, "USBDevice");
		}
		return true;
	}

	/**
	 * Opens the Bluetooth reader at mac. With search set, a reader that is not paired is first
	 * looked for by discovery.
	 */
	public boolean openDevice(String mac, boolean search) {
		if (mac == null || deviceType != DeviceType.BT_DEVICE) {
			AppLog.error(logTag, "no bluetooth device selected");
			return false;
		}
		if (search) {
			searchDevice(mac);
		}
		boolean opened = transport.open(context, "BlueToothDevice", mac);
		AppLog.info(logTag, "open device " + mac + ":" + opened);
		if (!opened) {
			broadcastError("ERROR_OPENDEVICE", "open device failed");
		}
		return opened;
	}

	private void searchDevice(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery needs the adapter switched on.
		if (adapter == null || !adapter.isEnabled()) {
			return;
		}
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				if (device.getAddress().equalsIgnoreCase(mac)) {
					return;
				}
			}
		}
		devices.clear();
		DeviceFoundReceiver receiver = new DeviceFoundReceiver(this);
		HandlerThread receiverThread = new HandlerThread("DeviceSearch");
		receiverThread.start();
		context.getApplicationContext().registerReceiver(receiver,
				new IntentFilter(BluetoothDevice.ACTION_FOUND), null,
				new Handler(receiverThread.getLooper()));
		try {
			if (!adapter.startDiscovery()) {
				return;
			}
			long end = System.currentTimeMillis() + SEARCH_TIME;
			while (System.currentTimeMillis() < end && !isFound(mac)) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			adapter.cancelDiscovery();
			context.getApplicationContext().unregisterReceiver(receiver);
			receiverThread.quit();
		}
	}

	private boolean isFound(String mac) {
		synchronized (devices) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getAddress().equalsIgnoreCase(mac)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isConnected() {
		return transport.isConnected();
	}

	/**
	 * Returns the reply length, or below 2 when no reply came (-3 timeout).
	 */
	public int exchange(byte[] send, int sendLength, byte[] recv, int timeout) {
		DebugLog.log("d", logTag, "send:" + HexUtils.toHex(send));
		int ret = transport.transceive(send, sendLength, recv, timeout);
		if (ret > 0) {
			byte[] reply = new byte[ret];
			System.arraycopy(recv, 0, reply, 0, ret);
			DebugLog.log("d", logTag, "recv:" + HexUtils.toHex(reply));
		}
		return ret;
	}

	/**
	 * Cancels the command in progress: the card wait or PIN entry ends without a reply, and the
	 * transaction reports a cancel.
	 */
	public void cancel() {
		PinpadTransaction.cancelled = true;
		if (isConnected()) {
			byte[] cmd = HexUtils.fromHex(CMD_CANCEL);
			exchange(cmd, cmd.length, new byte[300], 3000);
		}
	}

	private void broadcastError(String key, String value) {
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends the named command with data and returns the reply body without the status word,
	 * or null on failure (broadcast under errorKey).
	 */
	protected byte[] send(String command, byte[] data, String errorKey) {
		return send(HexUtils.fromHex(commandSet.getCommand(command)), data, errorKey);
	}

	protected byte[] send(byte[] header, byte[] data, String errorKey) {
		if (!isConnected()) {
			AppLog.error(logTag, "no connection avaliable");
			broadcastError(errorKey, "no device connect");
			return null;
		}
		byte[] cmd;
		if (data == null || data.length == 0) {
			cmd = header;
		} else if (data.length <= 0xff) {
			cmd = new byte[5 + data.length];
			System.arraycopy(header, 0, cmd, 0, 5);
			cmd[4] = (byte) data.length;
			System.arraycopy(data, 0, cmd, 5, data.length);
		} else {
			cmd = new byte[7 + data.length];
			System.arraycopy(header, 0, cmd, 0, 5);
			cmd[4] = 0x00;
			cmd[5] = (byte) (data.length >> 8);
			cmd[6] = (byte) data.length;
			System.arraycopy(data, 0, cmd, 7, data.length);
		}
		byte[] recv = new byte[1024];
		int ret = exchange(cmd, cmd.length, recv, 3000);
		if (ret < 2) {
			AppLog.error(logTag, "order interaction failed ret=" + ret);
			if (ret == -3) {
				broadcastError(errorKey, "interaction timeout");
			}
			return null;
		}
		if (recv[ret - 2] != (byte) 0x90 || recv[ret - 1] != 0x00) {
			String sw = HexUtils.toHex(new byte[] { recv[ret - 2], recv[ret - 1] });
			AppLog.warn(logTag, errorKey + " status " + sw);
			broadcastError(errorKey, sw);
			return null;
		}
		byte[] body = new byte[ret - 2];
		System.arraycopy(recv, 0, body, 0, body.length);
		return body;
	}

	/**
	 * Value of the one-byte tag in a device-info reply, as hex, or null.
	 */
	private String queryInfo(String command, byte tag) {
		byte[] body = send(command, null, "ERROR_" + command);
		if (body == null) {
			return null;
		}
		TlvItem[] items = new TlvParser(new byte[] { tag }).parse(body);
		if (items.length == 0) {
			return null;
		}
		return HexUtils.toHex(items[0].getValue());
	}

	/** PN as hex text. */
	public String readDevicePn() {
		return queryInfo("QUERY_DEVICEPN", (byte) 0x03);
	}

	/** Serial number as text. */
	public String getDeviceSn() {
		String sn = queryInfo("QUERY_DEVICESN", (byte) 0x06);
		return sn == null ? null : HexUtils.hexToString(sn.toUpperCase());
	}

	/** KSN as hex text. */
	public String getDeviceKsn() {
		String ksn = queryInfo("QUERY_DEVICEKSN", (byte) 0x09);
		return ksn == null ? null : ksn.toUpperCase();
	}

	/** Firmware version as hex text. */
	public String getDeviceVersion() {
		return queryInfo("QUERY_DEVICEVERSION", (byte) 0x04);
	}

	/** Sub version as text, e.g. "V1.0R6120". */
	public String getDeviceSubversion() {
		byte[] body = send("QUERY_DEVICESUBVERSION", null, "ERROR_QUERY_DEVICESUBVERSION");
		return body == null ? null : new String(body);
	}

	/** Chip serial number (CSN) as hex. */
	public String getDeviceCsn() {
		byte[] body = send("QUERY_DEVICECSN", null, "ERROR_QUERY_DEVICECSN");
		return body == null ? null : HexUtils.toHex(body).toUpperCase();
	}

	/**
	 * { isKeyboard: "1" when the reader has its own PIN pad, else "0" }, or null when the reader
	 * does not tell.
	 */
	public HashMap<String, String> getKeyboardInfo() {
		String info = queryInfo("GET_DEVICE_INFO", (byte) 0x0a);
		if (info == null || info.length() < 2) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("isKeyboard", "01".equals(info.substring(0, 2)) ? "1" : "0");
		return map;
	}

	/**
	 * { ksn, factor, cipher } from the reader's identity record.
	 */
	public HashMap<String, String> getIdentifyInfo() {
		byte[] body = send("GET_KSN_INFO", null, "ERROR_GET_KSN_INFO");
		if (body == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		TlvItem[] items = new TlvParser(new byte[] { 0x01, 0x02, 0x03 }).parse(body);
		for (TlvItem item : items) {
			String value = HexUtils.toHex(item.getValue()).toUpperCase();
			if ("1".equals(item.getTag())) {
				map.put("ksn", value);
			} else if ("2".equals(item.getTag())) {
				map.put("factor", value);
			} else if ("3".equals(item.getTag())) {
				map.put("cipher", value);
			}
		}
		return map;
	}

	/** Sub-application parameters as hex text. */
	public String getSubApplicationInfo() {
		byte[] body = send("QUERY_DEVICESUBAPPPARAMS", null, "ERROR_QUERY_DEVICESUBAPPPARAMS");
		return body == null ? null : HexUtils.toHex(body).toUpperCase();
	}

	public boolean writeDeviceParams(String params) {
		return send("UPDATE_DEVICESUBAPPPARAMS", HexUtils.fromHex(params),
				"ERROR_UPDATE_DEVICESUBAPPPARAMS") != null;
	}

	/**
	 * Loads the track (TDK), PIN (PIK) and MAC (MAK) keys, each 16 bytes under the main key
	 * followed by its 4-byte check value, as hex.
	 */
	public boolean[] updateWorkKeys(String tdk, String pik, String mak) {
		boolean[] status = new boolean[3];
		status[0] = loadKey("UPDATE_TDK", tdk);
		status[1] = loadKey("UPDATE_PIK", pik);
		status[2] = loadKey("UPDATE_MAK", mak);
		return status;
	}

	private boolean loadKey(String command, String key) {
		byte[] data = HexUtils.fromHex(key);
		if (data == null) {
			AppLog.warn(logTag, command + " parameter wrong");
			broadcastError("ERROR_" + command, "parameter wrong");
			return false;
		}
		return send(command, data, "ERROR_" + command) != null;
	}

	/** Main key: 16 bytes under the transport key and its check value, as hex. */
	public boolean updateMainKey(String key) {
		return loadKey("UPDATE_MAINKEY", key);
	}

	/** { main key loaded } */
	public boolean queryMainKeyUpdated() {
		byte[] body = send("QUERY_MAINKEY_UPDATED", null, "ERROR_QUERY_MAINKEY_UPDATED");
		return body != null && body.length > 0 && body[0] == 0x01;
	}

	/** { TDK, PIK, MAK loaded } */
	public boolean[] queryWorkKeysUpdated() {
		boolean[] result = new boolean[3];
		byte[] body = send("QUERY_WORKKEYS_UPDATED", null, "ERROR_QUERY_WORKKEYS_UPDATED");
		for (int i = 0; body != null && i < 3 && i < body.length; i++) {
			result[i] = body[i] == 0x01;
		}
		return result;
	}

	/** Writes one AID record (hex TLV). */
	public boolean updateAid(Object aid) {
		byte[] data = aid instanceof byte[] ? (byte[]) aid : HexUtils.fromHex((String) aid);
		return data != null && send("UPDATE_AID", data, "ERROR_UPDATE_AID") != null;
	}

	/** Writes one RID / CA public key record (hex TLV). */
	public boolean updateRid(String rid) {
		byte[] data = HexUtils.fromHex(rid);
		return data != null && send("UPDATE_RID", data, "ERROR_UPDATE_RID") != null;
	}

	/**
	 * MAC over data with the MAC key. flag 0x80 goes in P1 for data of 256 bytes or more.
	 * Returns { resultMac: hex } or null.
	 */
	public HashMap<String, String> calculateMac(byte[] data, byte flag) {
		byte[] header = HexUtils.fromHex(commandSet.getCommand("CALCULATEMAC"));
		header[2] = flag;
		byte[] body = send(header, data, "ERROR_CALCULATEMAC");
		if (body == null || body.length == 0) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("resultMac", HexUtils.toHex(body).toUpperCase());
		return map;
	}

	/**
	 * Hands the issuer's answer (auth code, tag 91, scripts 71/72, hex) to the card and returns
	 * the card's answer as hex, or null.
	 */
	public String tradeResponse(String responseData) {
		byte[] data = HexUtils.fromHex(responseData);
		if (data == null) {
			broadcastError("ERROR_TRADE_RESPONSE", "parameter wrong");
			return null;
		}
		byte[] body = send("TRADE_RESPONSE", data, "ERROR_TRADE_RESPONSE");
		return body == null ? null : HexUtils.toHex(body).toUpperCase();
	}

	/**
	 * Ends the transaction on the reader (CONFIRM_TRANSACTION), with an optional message.
	 */
	public boolean endTransaction(String[] message) {
		byte[] header = HexUtils.fromHex(commandSet.getCommand("CONFIRM_TRANSACTION"));
		byte[] data = null;
		if (message != null && message.length > 0 && message[0] != null) {
			data = HexUtils.fromHex(HexUtils.stringToHex(message[0]));
			header[3] = 0x01;
		}
		return send(header, data, "ERROR_CONFIRMTRANSACTION") != null;
	}

	/** Battery level in percent, or -1. */
	public int queryPower() {
		byte[] body = send("QUERY_POWER", null, "ERROR_QUERY_POWER");
		return body == null || body.length == 0 ? -1 : body[0] & 0xff;
	}

	/** Batch number and flow number as hex. */
	public String getBatchFlowNum() {
		byte[] body = send("QUERY_BATCHNUM_FLOWNUM", null, "ERROR_QUERY_BATCHNUM_FLOWNUM");
		return body == null ? null : HexUtils.toHex(body).toUpperCase();
	}

	public boolean updateBatchFlowNum(String batchFlowNum) {
		byte[] data = HexUtils.fromHex(batchFlowNum);
		return data != null && send("UPDATE_BATCHFLOWNUM", data, "ERROR_UPDATE_BATCHFLOWNUM") != null;
	}

	/** { merNum, terNum } */
	public HashMap<String, String> getMerTerNum() {
		byte[] body = send("QUERY_MERNUM_TERNUM", null, "ERROR_QUERY_MERNUM_TERNUM");
		if (body == null || body.length < 23) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("merNum", new String(body, 0, 15));
		map.put("terNum", new String(body, 15, 8));
		return map;
	}

	/** Merchant number (15) and terminal number (8) as text. */
	public boolean updateMerTerNum(String merTerNum) {
		if (merTerNum == null || merTerNum.length() != 23) {
			broadcastError("ERROR_UPDATE_TERMERNUM", "parameter wrong");
			return false;
		}
		return send("UPDATE_TERMERNUM", merTerNum.getBytes(), "ERROR_UPDATE_TERMERNUM") != null;
	}

	/** Prints the text lines on the reader's printer. */
	public boolean printLines(String command, String text) {
		return send(command, text == null ? null : HexUtils.fromHex(HexUtils.stringToHex(text)),
				"ERROR_" + command) != null;
	}

	/** Tells the reader to drop the link, then closes it. */
	public boolean disconnect() {
		boolean result = true;
		if (isConnected()) {
			send("DISCONN_DEVICE", null, "ERROR_DISCONN_DEVICE");
			result = transport.close();
		}
		return result;
	}
}
