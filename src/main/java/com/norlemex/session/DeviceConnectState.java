/*
 * Handles requests while no reader connection is active. It starts a device search, switches the
 * driver, and turns connect requests into a move to connectState carrying the device info. Connect
 * requests deferred by other states arrive here as EVENT_PENDING_CONNECT and are acted on only
 * when no newer one is queued.
 */
package com.norlemex.session;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.config.DeviceType;
import com.norlemex.device.DevInfo;
import com.norlemex.statemachine.Constant;

public class DeviceConnectState extends DeviceStates {
	public DeviceConnectState(DeviceSession machine) {
		super(machine);
	}

	@Override
	protected void processDeferred() {
		super.processDeferred();
		// Each time the hook runs, the current KSN is dropped. A target KSN that is still set is
		// only logged, not cleared.
		if (getService() != null) {
			DeviceType config = getService().getSession();

			config.setCurrentKsn(null);

			if (!TextUtils.isEmpty(config.getTargetKsn())) {
				StateLogger.logWarning("Config target KSN not cleared for the next connection");
			}
		}
	}

	@Override
	public void processMessage(Message msg) {
		switch (msg.what) {
		case Constant.Action.ACTION_CONNECT_DEVICE:
			break;
		case Constant.Action.ACTION_START_TRADE:
			machine.dispatchEmpty(Constant.Notify.NOTIFY_BYPASSED);
			return;
		case Constant.Action.ACTION_SEARCH_DEV:
			transitionTo(bluetoothScanState);
			machine.sendWhatArgs(Constant.Event.EVENT_SEARCH_DEV, msg.arg1, 0);
			return;
		case Constant.Action.ACTION_INTERRUPT:
			cancelMessages(Constant.Event.EVENT_PENDING_CONNECT);
			return;
		case Constant.Action.ACTION_CHANGE_DEV:
			machine.openDevice(msg.arg1);
			return;
		case Constant.Action.ACTION_ONLINE_IC_PROCESS:
			machine.dispatchEmpty(Constant.Notify.NOTIFY_PBOC_DATA_FAIL);
			return;
		case Constant.Event.EVENT_CONNECT_FAIL:
			machine.dispatchEmpty(Constant.Notify.NOTIFY_CONNECT_DEV_FAIL);
			return;
		case Constant.Event.EVENT_PENDING_CONNECT:
			// Only the last of several queued pending connects goes on to connect. The earlier
			// ones return here without effect.
			if (!hasPendingMessages(Constant.Event.EVENT_PENDING_CONNECT)) {
				break;
			}
			return;
		case Constant.Event.EVENT_DEV_PLUGGED:
			machine.dispatchEmpty(Constant.Notify.NOTIFY_DEV_PLUGGED);
			return;
		default:
			return;
		}
		// connect to the device carried by the message
		if (getService() == null) {
			machine.dispatchEmpty(Constant.Notify.NOTIFY_UNSELECTED_DEV);
		} else {
			// The transition is requested first, so the connect event, or the failure posted for a
			// null device, is handled by connectState.
			transitionTo(connectState);
			DevInfo deviceInfo = (DevInfo) msg.obj;
			if (deviceInfo != null) {
				machine.setDeviceInfo(deviceInfo);
				machine.sendWhatObj(Constant.Event.EVENT_CONNECT_DEVICE, msg.obj);
			} else {
				StateLogger.logSevere("请使用searchDevice方法获取DevInfo对象进行连接，请先搜索设备...");
				machine.sendWhat(Constant.Event.EVENT_CONNECT_FAIL);
			}
		}
	}
}
