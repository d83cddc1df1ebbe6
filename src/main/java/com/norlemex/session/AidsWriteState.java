package com.norlemex.session;

import android.os.Message;

import com.norlemex.config.DeviceType;
import com.norlemex.device.CallResult;
import com.norlemex.device.bluetooth.LogUtil;
import com.norlemex.b.listener.ResultCallback;

/**
 * Writes AIDs, then RIDs, to the reader. 110 starts, 140 follows the AID step, and 111 ends by
 * moving to keyWriteState with 112.
 */
public class AidsWriteState extends DeviceStates {
	private boolean aidWritten;
	private boolean ridWritten;

	public AidsWriteState(DeviceSession machine) {
		super(machine);
	}

	@Override
	protected void processDeferred() {
		super.processDeferred();
		// The flags reset each time deferred messages are processed, so 501 reflects only this
		// round.
		aidWritten = false;
		ridWritten = false;
	}

	@Override
	public void processMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// A different device replaces any deferred connect with the new one and then falls to
			// the finish step below. The same device is ignored.
			if (msg.obj == null || !msg.obj.equals(machine.getDeviceInfo())) {
				StateLogger.logInfo("发起了新连接...");
				removeDeferredWhat(141);
				machine.sendWhatObj(141, msg.obj);
				break;
			}
			return;
		case 7:
			break;
		case 14:
			// Keeps only the latest 153.
			removeDeferredWhat(153);
			machine.sendWhatObj(153, msg.obj);
			return;
		case 110:
			if (needsAidWrite()) {
				getService().sendStrings(getService().getSession().getAids(), new ResultCallback<Void>() {
					@Override
					public void onResult(int requestId, CallResult<Void> result) {
						StateLogger.logInfo(result.message);

						// Code 16 means the AIDs were written. Under code 18, status 1 is lost
						// connection, status 2 goes to 130, and others go to 137. Other codes post
						// no event.
						if (16 == result.code) {
							aidWritten = true;
							machine.sendWhat(140);
						} else if (18 == result.code) {
							if (result.status == 1) {
								machine.sendWhat(125);
							} else if (result.status == 2) {
								machine.sendWhat(130);
							} else {
								machine.sendWhat(137);
							}
						}
					}
				});
				return;
			}
			machine.sendWhat(140);
			return;
		case 111:
			if (getService().getSession().isNeedWrite()) {
				getService().getSession().clearRids();
			}
			transitionTo(keyWriteState);
			machine.sendWhat(112);
			// Reports 501 only when both lists were written in this round.
			if (aidWritten && ridWritten) {
				machine.dispatchEmpty(501);
			}
			return;
		case 125:
			// keyWriteState will handle the 125.
			transitionTo(keyWriteState);
			// falls through
		case 141:
		case 153:
			deferMessage(msg);
			return;
		case 130:
			transitionTo(keyWriteState);
			machine.sendWhat(130);
			return;
		case 137:
			machine.dispatchEmpty(517);
			transitionTo(keyWriteState);
			machine.sendWhat(137);
			machine.dispatchObject(530, "写Aid Rid数据失败...");
			return;
		case 140:
			if (getService().getSession().isNeedWrite()) {
				getService().getSession().clearAids();
			}
			if (needsRidWrite()) {
				getService().sendList(getService().getSession().getRids(), new ResultCallback<Void>() {
					@Override
					public void onResult(int requestId, CallResult<Void> result) {
						StateLogger.logInfo(result.message);

						if (17 == result.code) {
							ridWritten = true;
							machine.sendWhat(111);
						} else if (result.status == 1) {
							machine.sendWhat(125);
						} else if (result.status == 2) {
							machine.sendWhat(130);
						} else {
							machine.sendWhat(137);
						}
					}
				});
				return;
			}
			machine.sendWhat(111);
			return;
		default:
			return;
		}
		// Reached only by a new device in event 1 or by event 7. Event 7 also drops the queued
		// connect.
		if (msg.what == 7) {
			removeDeferredWhat(141);
		}
		getService().finish();
		getService().release();
	}

	private boolean needsAidWrite() {
		DeviceType config = getService().getSession();
		// A null config, null AIDs or an empty list skips the write and goes straight to 140.
		boolean needWriteAids = config != null && config.getAids() != null && config.getAids().length != 0 && config.isNeedWrite();
		LogUtil.logInfo("needWriteAids： " + needWriteAids);
		return needWriteAids;
	}

	private boolean needsRidWrite() {
		DeviceType config = getService().getSession();
		return config != null && config.getRids() != null && config.getRids().length != 0 && config.isNeedWrite();
	}
}
