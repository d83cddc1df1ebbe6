/*
 * Reads the connected device's information and decides whether setup continues: a fetched KSN
 * accepted against the session's target leads to the work-key write. Any failure, mismatch or lost
 * link is handed to keyWriteState to report and disconnect. Each outcome is first turned into an
 * event by the fetch callback and then handled on the machine's thread. An interrupt or new
 * connect request arriving mid-fetch is deferred rather than acted on, so it is replayed once the
 * fetch result moves the machine on.
 */
package com.norlemex.session;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.device.CallResult;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class DeviceInfoState extends DeviceStates {

    public DeviceInfoState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(final Message msg) {
        switch (msg.what) {
            case Constant.Event.EVENT_FETCH_DEV_INFO: {
                getService().fetchDeviceInfo(new ResultCallback<FetchDevInfo2>() {
                    @Override
                    public void onResult(int requestCode,
                                         CallResult<FetchDevInfo2> result) {
                        StateLogger.logInfo(result.message);
                        // The code is tested before the status, so a result with code 3 counts as
                        // success whatever its status.
                        if (3 == result.code) {
                            machine.sendWhatObj(Constant.Event.EVENT_FETCH_DEV_INFO_SUCCESS, result.data);
                        } else if (result.status == 1) {
                            machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                        } else {
                            machine.sendWhat(Constant.Event.EVENT_FETCH_DEV_INFO_FAIL);
                        }
                    }
                });
                break;
            }
            case Constant.Event.EVENT_FETCH_DEV_INFO_SUCCESS: {
                FetchDevInfo2 data = (FetchDevInfo2) msg.obj;
                // The target KSN is read, and the device's KSN is recorded as the current one even
                // when the two differ.
                String ksn = getService().getSession().getTargetKsn();
                getService().getSession().setCurrentKsn(data.getKsn());
                StateLogger.logInfo("config=" + ksn + "  info=" + data.getKsn());
                // An empty target KSN accepts any device. A match continues with 113 in
                // keyWriteState. A mismatch sends 136 there, which reports 509 and disconnects.
                if (TextUtils.isEmpty(ksn) || ksn.equals(data.getKsn())) {
                    // A null name keeps the name already held. The KSN is copied even when null,
                    // which can happen only when the target is empty.
                    if (data.getName() != null)
                        machine.getDeviceInfo().setName(data.getName());
                    machine.getDeviceInfo().setKsn(data.getKsn());
                    transitionTo(keyWriteState);
                    machine.sendWhat(Constant.Event.EVENT_WRITE_WORK_KEY);
                } else {
                    // A mismatch dispatches two error messages, where a plain fetch failure
                    // dispatches one.
                    machine.dispatchObject(Constant.Notify.NOTIFY_ERROR_MSG, "已连接设备与目标设备ksn不匹配");
                    machine.dispatchObject(Constant.Notify.NOTIFY_ERROR_MSG, "获取设备信息失败...");
                    transitionTo(keyWriteState);
                    machine.sendWhat(Constant.Event.EVENT_FETCH_DEV_INFO_FAIL);
                }
                break;
            }
            case Constant.Event.EVENT_PENDING_CONNECT: {
                deferMessage(msg);
                break;
            }
            case Constant.Event.EVENT_FETCH_DEV_INFO_FAIL: {
                // The same event is re-sent after the transition so that keyWriteState reports the
                // connect failure and disconnects.
                machine.dispatchObject(Constant.Notify.NOTIFY_ERROR_MSG, "获取设备信息失败...");
                transitionTo(keyWriteState);
                machine.sendWhat(Constant.Event.EVENT_FETCH_DEV_INFO_FAIL);
                break;
            }
            case Constant.Action.ACTION_CONNECT_DEVICE: {
                // Same as in ConnectState, except that a repeat request for the current device
                // returns silently, and the fall-through below does not change state.
                if (!msg.obj.equals(machine.getDeviceInfo())) {
                    StateLogger.logInfo("发起了新连接...");
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                    machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
                } else {
                    return;
                }
            }
            // falls through
            case Constant.Action.ACTION_INTERRUPT:
                if (msg.what == Constant.Action.ACTION_INTERRUPT) {
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                }
                // No transition here: the interrupt comes back to this state, whose
                // EVENT_INTERRUPT case defers it until the fetch finishes.
                machine.sendWhat(Constant.Event.EVENT_INTERRUPT);
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                // keyWriteState replays the 125, returning to deviceConnectState with 516.
                transitionTo(keyWriteState);
                deferMessage(msg);
                break;
            case Constant.Event.EVENT_INTERRUPT:
                // Deferred at most once, and replayed when a later result moves to keyWriteState,
                // which disconnects. The fetch is cancelled at once unless the reader type defers
                // interrupts.
                if (!hasDeferredWhat(msg.what)) {
                    if (!getService().getSession().isInterruptDefered()) {
                        getService().cancel();
                    }
                    // Replay puts deferred messages at the front of the queue. After a successful
                    // fetch, this interrupt is therefore handled in keyWriteState before the
                    // queued EVENT_WRITE_WORK_KEY, which then reaches disconnectState and is
                    // ignored.
                    deferMessage(msg);
                }
            default:
                break;
        }
    }
}
