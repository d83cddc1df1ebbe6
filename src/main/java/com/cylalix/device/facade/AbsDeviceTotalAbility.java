/*
 * Gives the facade API its reader abilities. The constructor builds one BluetoothScanner on the
 * same command table, and almost every method forwards to it. Card read, PIN block and confirm are
 * left to the subclass. initDevice must run before connectDevice: audio and USB readers are opened
 * there, while a Bluetooth reader only has its type recorded and is opened later by connectDevice.
 * Failed scanner commands return null, false or -1, and their error is broadcast as
 * "INTENT_ERROR".
 */
package com.cylalix.device.facade;

import android.content.Context;

import com.cylalix.command.CommandSet;
import com.cylalix.device.BluetoothScanner;
import com.cylalix.device.DeviceType;
import com.cylalix.transport.DeviceManager;
import com.cylalix.util.HexUtils;

import java.util.HashMap;

/**
 * The facade API's reader abilities. Card read, PIN and confirm are the subclass's; every other
 * command runs through a BluetoothScanner on the same command table.
 */
public abstract class AbsDeviceTotalAbility {

	/**
	 * The command table the scanner was built with, so the subclass and the scanner take their
	 * command headers from the same model.
	 */
	protected CommandSet cmdProvider;

	/**
	 * Owns the transport link; getAndroidDeviceApi hands out that same DeviceManager.
	 */
	private BluetoothScanner scanner;

	public AbsDeviceTotalAbility(CommandSet cmdProvider, Context context) {
		this.cmdProvider = cmdProvider;
		this.scanner = new BluetoothScanner(cmdProvider, context);
	}

	public abstract HashMap<String, String> swipeCard(String amount, String time, byte tradeType,
			byte processType, Object... otherParam);

	public abstract HashMap<String, String> getEncPinblock(String pin, byte encryptMode, Object... otherParam);

	public abstract boolean confirmTransaction(String... msg);

	/**
	 * Sends cmd as given, without the header building and status-word check of the scanner's send.
	 * Returns the reply length, below 2 when no reply came, or -3 on timeout.
	 */
	public int transcommand(byte[] cmd, int cmdLength, byte[] resp, int timeout) {
		return scanner.exchange(cmd, cmdLength, resp, timeout);
	}

	public DeviceType getDeviceType() {
		return scanner.getDeviceType();
	}

	public boolean isConnected() {
		return scanner.isConnected();
	}

	public boolean isDeviceConnected() {
		return scanner.isConnected();
	}

	public void setDebugLevel(boolean sdkLog, boolean debugLog, boolean transportLog) {
		scanner.initialize(sdkLog, debugLog, transportLog);
	}

	public DeviceManager getAndroidDeviceApi() {
		return scanner.getTransport();
	}

	/**
	 * A null type returns false. BT_DEVICE only records the type and returns true.
	 */
	public boolean initDevice(DeviceType type) {
		return scanner.connect(type);
	}

	/**
	 * Fails unless initDevice(BT_DEVICE) came first. With search set, this can block for up to 8
	 * seconds of discovery when the reader is not paired.
	 */
	public boolean connectDevice(String mac, boolean search) {
		return scanner.openDevice(mac, search);
	}

	public boolean disconnectDevice() {
		return scanner.disconnect();
	}

	/** Cancels the card wait or PIN entry in progress. */
	public void cancel() {
		// Both cancel flags are set even with no link; scanner.cancel sends the reader's cancel
		// command only while connected.
		DeviceTotalAbility.isCancel = true;
		scanner.cancel();
	}

	public String tradeResponse(String responseData) {
		return scanner.tradeResponse(responseData);
	}

	public HashMap<String, String> calculateMac(byte[] data, byte flag) {
		return scanner.calculateMac(data, flag);
	}

	public boolean[] updateWorkKeys(String tdk, String pik, String mak) {
		return scanner.updateWorkKeys(tdk, pik, mak);
	}

	public boolean updateMainKey(String key) {
		return scanner.updateMainKey(key);
	}

	public boolean updateAID(String aid) {
		return scanner.updateAid(aid);
	}

	public boolean updateRID(String rid) {
		return scanner.updateRid(rid);
	}

	/**
	 * Must be exactly 23 characters, 15 for the merchant number and 8 for the terminal number, or
	 * false is returned with a parameter-wrong broadcast.
	 */
	public boolean updateMerTerNum(String merTerNum) {
		return scanner.updateMerTerNum(merTerNum);
	}

	public boolean updateBatchFlowNum(String batchFlowNum) {
		return scanner.updateBatchFlowNum(batchFlowNum);
	}

	public boolean queryMainKeyUpdated() {
		return scanner.queryMainKeyUpdated();
	}

	public boolean[] queryWorkKeysUpdated() {
		return scanner.queryWorkKeysUpdated();
	}

	/**
	 * -1 when the command fails or the reply body is empty.
	 */
	public int queryPower() {
		return scanner.queryPower();
	}

	public String getDeviceSN() {
		return scanner.getDeviceSn();
	}

	public String getDeviceCSN() {
		return scanner.getDeviceCsn();
	}

	public String getDevicePN() {
		return scanner.readDevicePn();
	}

	public String getDeviceKSN() {
		return scanner.getDeviceKsn();
	}

	public String getDeviceVersion() {
		return scanner.getDeviceVersion();
	}

	public String getDeviceSubversion() {
		return scanner.getDeviceSubversion();
	}

	/** { isKeyboard } or null. */
	public HashMap getDeviceInfo() {
		return scanner.getKeyboardInfo();
	}

	/** { ksn, factor, cipher } or null. */
	public HashMap getDeviceIdentifyInfo() {
		return scanner.getIdentifyInfo();
	}

	public String getDeviceSubApplicationParams() {
		return scanner.getSubApplicationInfo();
	}

	public boolean setDeviceParams(String params) {
		return scanner.writeDeviceParams(params);
	}

	public String getBatchFlowNum() {
		return scanner.getBatchFlowNum();
	}

	public HashMap getMerTerNum() {
		return scanner.getMerTerNum();
	}


	/** Prints the customer's lines (key: value) on the reader's printer. */
	public boolean printSalesSlip(SalesSlip slip, HashMap content, byte customerCopy) {
		// Lines follow the map's iteration order, each as "key:value\n". slip is not read. A
		// customerCopy of 0 prints the slip; any other value reprints it.
		StringBuilder text = new StringBuilder();
		if (content != null) {
			for (Object key : content.keySet()) {
				text.append(key).append(':').append(content.get(key)).append('\n');
			}
		}
		return scanner.printLines(customerCopy == 0 ? "PRINT_SALES_SLIP" : "REPRINT_SALES_SLIP", text.toString());
	}

	/** Prints a line of text (String) or raw data (byte[]) in the given style. */
	public boolean printCustomSalesSlip(byte style, Object value) {
		// A byte[] is decoded with the platform charset, and anything else goes through
		// String.valueOf, so null prints as "null".
		String text = value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value);
		return scanner.printLines("PRINT_CHARACTERIZED_SALES_SLIP", text);
	}

	/** This model's command table has no firmware download command. */
	public boolean upgradeDevice(byte[] firmware, com.cylalix.device.delegate.UpgradeListener listener) {
		return false;
	}
}
