/*
 * Writes the session's AID list and then its RID list to the reader, one asynchronous device call
 * at a time, then hands control to keyWriteState. EVENT_WRITE_AID_RID starts the AID step. Its
 * callback, or the skip path when there is nothing to write, posts EVENT_WRITE_AID_SUCCESS, which
 * starts the RID step. The RID callback posts EVENT_WRITE_AID_RID_SUCCESS. Lost connection,
 * interrupt and failure results are posted as separate events, and each of those also moves to
 * keyWriteState. Connect and re-sign-in requests that arrive during a write are deferred rather
 * than acted on at once.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.config.DeviceType;
import com.norlemex.device.CallResult;
import com.norlemex.device.bluetooth.LogUtil;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class AidsWriteState extends DeviceStates {
	/**
	 * Set only when the device reports a successful write. Together with ridWritten it decides
	 * whether listeners hear NOTIFY_WRITE_AID_RID_SUCCESS.
	 */
	private boolean aidWritten;
	private boolean ridWritten;

	public AidsWriteState(DeviceSession machine) {
		super(machine);
	}

	@Override
	protected void processDeferred() {
		super.processDeferred();
		aidWritten = false;
		ridWritten = false;
	}

	@Override
	public void processMessage(Message msg) {
		switch (msg.what) {
		case Constant.Action.ACTION_CONNECT_DEVICE:
			// A null device, or one that differs from the connected device, queues a new connect
			// request and then breaks out of the switch to finish and release the service. A
			// repeat request for the same device is ignored.
			if (msg.obj == null || !msg.obj.equals(machine.getDeviceInfo())) {
				StateLogger.logInfo("发起了新连接...");
				// Removing before posting leaves at most one deferred connect request, the newest
				// one.
				removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
				machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
				break;
			}
			return;
		// Interrupt also breaks out of the switch, so it drops any deferred connect request and
		// then finishes and releases the service.
		case Constant.Action.ACTION_INTERRUPT:
			break;
		case Constant.Action.ACTION_RESIGN_IN:
			removeDeferredWhat(Constant.Event.EVENT_RESIGN_IN);
			machine.sendWhatObj(Constant.Event.EVENT_RESIGN_IN, msg.obj);
			return;
		case Constant.Event.EVENT_WRITE_AID_RID:
			if (needsAidWrite()) {
				getService().writeAid(getService().getSession().getAids(), new ResultCallback<Void>() {
					@Override
					public void onResult(int requestId, CallResult<Void> result) {
						StateLogger.logInfo(result.message);

						// Code 16 means the AIDs were written. Code 18 is split by status into
						// lost connection (1), interrupt (2) and failure. Any other code posts
						// nothing.
						if (16 == result.code) {
							aidWritten = true;
							machine.sendWhat(Constant.Event.EVENT_WRITE_AID_SUCCESS);
						} else if (18 == result.code) {
							if (result.status == 1) {
								machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
							} else if (result.status == 2) {
								machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT);
							} else {
								machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_FAIL);
							}
						}
					}
				});
				return;
			}
			// With no AIDs to write, the AID step counts as done without a device call, and
			// aidWritten stays false.
			machine.sendWhat(Constant.Event.EVENT_WRITE_AID_SUCCESS);
			return;
		case Constant.Event.EVENT_WRITE_AID_RID_SUCCESS:
			if (getService().getSession().isNeedWrite()) {
				getService().getSession().clearRids();
			}
			transitionTo(keyWriteState);
			machine.sendWhat(Constant.Event.EVENT_TRANS_STANDBY_STATE);
			// Listeners hear success only when both lists were written in this pass. If either
			// step was skipped, the handover to keyWriteState still happens, but with no notice.
			if (aidWritten && ridWritten) {
				machine.dispatchEmpty(Constant.Notify.NOTIFY_WRITE_AID_RID_SUCCESS);
			}
			return;
		// The transition is requested before deferring, so the deferred message is handed on to
		// keyWriteState.
		case Constant.Event.EVENT_LOSE_CONNECT:
			transitionTo(keyWriteState);
			// falls through
		case Constant.Event.EVENT_PENDING_CONNECT:
		case Constant.Event.EVENT_RESIGN_IN:
			deferMessage(msg);
			return;
		case Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT:
			transitionTo(keyWriteState);
			machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT);
			return;
		case Constant.Event.EVENT_WRITE_AID_RID_FAIL:
			machine.dispatchEmpty(Constant.Notify.NOTIFY_WRITE_AID_RID_FAIL);
			transitionTo(keyWriteState);
			machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_FAIL);
			machine.dispatchObject(Constant.Notify.NOTIFY_ERROR_MSG, "写Aid Rid数据失败...");
			return;
		case Constant.Event.EVENT_WRITE_AID_SUCCESS:
			// Only the AID list is cleared here, so needsRidWrite below still sees the RID list.
			if (getService().getSession().isNeedWrite()) {
				getService().getSession().clearAids();
			}
			if (needsRidWrite()) {
				getService().writeRid(getService().getSession().getRids(), new ResultCallback<Void>() {
					@Override
					public void onResult(int requestId, CallResult<Void> result) {
						StateLogger.logInfo(result.message);

						if (17 == result.code) {
							ridWritten = true;
							machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_SUCCESS);
						} else if (result.status == 1) {
							machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
						} else if (result.status == 2) {
							machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT);
						} else {
							machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_FAIL);
						}
					}
				});
				return;
			}
			machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID_SUCCESS);
			return;
		default:
			return;
		}
		if (msg.what == Constant.Action.ACTION_INTERRUPT) {
			removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
		}
		getService().finish();
		getService().release();
	}

	private boolean needsAidWrite() {
		DeviceType config = getService().getSession();
		// All four conditions must hold: a session exists, its AID array is non-null and
		// non-empty, and isNeedWrite is set. An empty array skips the write.
		boolean needWriteAids = config != null && config.getAids() != null && config.getAids().length != 0 && config.isNeedWrite();
		LogUtil.logInfo("needWriteAids： " + needWriteAids);
		return needWriteAids;
	}

	private boolean needsRidWrite() {
		DeviceType config = getService().getSession();
		return config != null && config.getRids() != null && config.getRids().length != 0 && config.isNeedWrite();
	}
}
