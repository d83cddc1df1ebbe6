/*
 * Exposes one shared IDeviceManager that forwards each device command to a single StateMachine
 * built from an Android Context. createInstance must run before getInstance returns anything but
 * null. Its first call builds the manager and loads DevConfig; later calls return that same object
 * and ignore the Context they pass. Each command method logs under TAG, then passes its arguments
 * unchanged to the state machine. The two-argument startTrade is the exception: it skips the log
 * and supplies a card mode of 3. Listeners given to register are handed on to the state machine in
 * the same way.
 */
package com.norlemex.manager;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import com.norlemex.config.DevConfig;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.statemachine.StateMachine;

/**
 * 设备调用管理器
 */
public class DeviceManager implements IDeviceManager {
	public static final String TAG = "DeviceManager";

	/**
	 * Process-wide instance, null until the first createInstance call.
	 */
	private static IDeviceManager manager;
	/**
	 * Assigned once in the constructor and never replaced, so every command goes to the same
	 * StateMachine.
	 */
	private StateMachine stateMachine;

	private DeviceManager(Context context) {
		stateMachine = new StateMachine(context);
	}

	public static IDeviceManager createInstance(Context context) {
		if (manager == null) {
			manager = new DeviceManager(context);
			// Inside the null check, so configuration is loaded only once, right after the first
			// StateMachine is built.
			DevConfig.initAllConfig(context);
		}
		return manager;
	}

	/**
	 * Does not create anything: before createInstance this returns null, and a caller that uses
	 * the result would then throw NullPointerException.
	 */
	public static IDeviceManager getInstance() {
		return manager;
	}

	@Override
	public void changeDevType(int type) {
		Log.e(TAG, "changeDevType type:" + type);
		stateMachine.changeDevType(type);
	}

	@Override
	public void searchDevice(int timeout) {
		Log.e(TAG, "searchDevice timeout:" + timeout);
		stateMachine.searchDevice(timeout);
	}

	@Override
	public void connectDevice(DevInfo info) {
		Log.e(TAG, "connectDevice info:" + info);
		stateMachine.connectDevice(info);
	}

	@Override
	public void startTrade(int timeout, String amount) {
		// Calls the state machine directly rather than the three-argument overload, so this path
		// writes no log line.
		stateMachine.startTrade(timeout,amount,3);
	}

	@Override
	public void startTrade(int timeout, String amount, int type) {
		Log.e(TAG, "startTrade timeout:" + timeout + "   amount:" + amount + "type:\t" + type);
		stateMachine.startTrade(timeout, amount, type);
	}

	@Override
	public void disconnect() {
		Log.e(TAG, "disconnect");
		stateMachine.disconnect();
	}

	@Override
	public void interrupt() {
		Log.e(TAG, "interrupt");
		stateMachine.interrupt();
	}

	@Override
	public void calculateMac(String data) {
		Log.e(TAG, "calculateMac");
		stateMachine.calculateMac(data);
	}

	@Override
	public void showText(String text, int timeout) {
		Log.e(TAG, "showText text:" + text + "   timeout:" + timeout);
		stateMachine.showText(text, timeout);
	}

	@Override
	public void finalPBOC() {
		Log.e(TAG, "finalPBOC");
		stateMachine.finalPBOC();
	}

	@Override
	public void onLineICProcess(String code, String data) {
		Log.e(TAG, "onLineICProcess code:" + code);
		stateMachine.onLineICProcess(code, data);
	}

	@Override
	public void stopSearchDevice() {
		Log.e(TAG, "stopSearchDevice");
		stateMachine.stopSearchDevice();
	}

	@Override
	public void register(NotifyListener listener) {
		Log.e(TAG, "register");
		stateMachine.register(listener);
	}

	@Override
	public void unRegister(NotifyListener listener) {
		Log.e(TAG, "unRegister");
		stateMachine.unRegister(listener);
	}

	@Override
	public boolean isCurrentStateOf(int stateMask) {
		Log.e(TAG, "isCurrentStateOf stateMask:" + stateMask);
		// Masks from NotifyListener.State can combine bits, e.g. MASK_CONNECTED is IDLE (8) |
		// WORKING (32) = 40.
		return stateMachine.isCurrentStateOf(stateMask);
	}

	@Override
	public String getCurrKsn() {
		Log.e(TAG, "getCurrKsn");
		// Only stateMachine is null-checked; the device and config along the chain are
		// dereferenced as returned.
		return stateMachine != null ? stateMachine.getDevice().getCurrentConfig().getCurrentKsn() : null;
	}

	@Override
	public void reSignIn(String workKey, String[] aids, String[] rids) {
		// Arrays.toString prints null arrays as "null", so this log line cannot throw; the work
		// key itself is left out of the log.
		Log.e(TAG, "reSignIn aids:" + Arrays.toString(aids) + "  rids:" + Arrays.toString(rids));
		stateMachine.reSignIn(workKey, aids, rids);
	}

	@Override
	public void setPassword(CardInfo info) {
		Log.e(TAG, "setPassword");
		stateMachine.setPassword(info);
	}

	@Override
	public void inputPasswordFail() {
		Log.e(TAG, "inputPasswordFail");
		stateMachine.inputPasswordFail();
	}
}
