package com.norlemex.session;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.config.DeviceType;
import com.norlemex.device.DevInfo;

public class DeviceConnectState extends DeviceStates {
	public DeviceConnectState(DeviceSession machine) {
		super(machine);
	}

	@Override
	protected void processDeferred() {
		super.processDeferred();
		if (getService() != null) {
			DeviceType config = getService().getSession();

			config.setConfigKsn(null);

			if (!TextUtils.isEmpty(config.getTargetKsn())) {
				StateLogger.logWarning("Config target KSN not cleared for the next connection");
			}
		}
	}

	@Override
	public void processMessage(Message msg) {
		// Events 1 and 141 fall through to the connect step below; every other event returns.
		switch (msg.what) {
		case 1:
			break;
		case 4:
			machine.dispatchEmpty(508);
			return;
		case 6:
			transitionTo(waitingCardState);
			// The connect timeout is forwarded in arg1.
			machine.sendWhatArgs(105, msg.arg1, 0);
			return;
		case 7:
			// Cancels a queued connect.
			cancelMessages(141);
			return;
		case 9:
			machine.openDevice(msg.arg1);
			return;
		case 11:
			machine.dispatchEmpty(523);
			return;
		case 103:
			machine.dispatchEmpty(509);
			return;
		case 141:
			// While another 141 is still queued, this one is skipped, so only the last one
			// connects.
			if (!hasPendingMessages(141)) {
				break;
			}
			return;
		case 154:
			machine.dispatchEmpty(526);
			return;
		default:
			return;
		}
		// connect to the device carried by the message
		if (getService() == null) {
			// Without a deferred service there is nothing to connect to, so 515 is reported.
			machine.dispatchEmpty(515);
		} else {
			transitionTo(connectState);
			// msg.obj must be a DevInfo. A null one reports 103 instead of connecting.
			DevInfo deviceInfo = (DevInfo) msg.obj;
			if (deviceInfo != null) {
				machine.setDeviceInfo(deviceInfo);
				machine.sendWhatObj(101, msg.obj);
			} else {
				StateLogger.logSevere("请使用searchDevice方法获取DevInfo对象进行连接，请先搜索设备...");
				machine.sendWhat(103);
			}
		}
	}
}
