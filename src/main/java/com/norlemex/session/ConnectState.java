/*
 * Handles messages while a device connection is being made: it starts the connect call, turns each
 * callback result code into a follow-up event, and moves on to keyWriteState, deviceConnectState
 * or disconnectState. A connect request for another device, or an interrupt, queues
 * EVENT_INTERRUPT and switches to disconnectState, with any new target carried as
 * EVENT_PENDING_CONNECT. transitionTo only records the destination, so a message sent from a case
 * is handled by the state in force after this method returns.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.DevInfo;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class ConnectState extends DeviceStates {

    public ConnectState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {

            case Constant.Action.ACTION_CONNECT_DEVICE: {
                // msg.obj must be non-null, since equals is called on it. A request for the device
                // already held returns without any transition.
                if (!msg.obj.equals(machine.getDeviceInfo())) {
                    StateLogger.logInfo("发起了新连接...");
                    // Only the newest target is kept. An older deferred pending connect is dropped
                    // before the new one is queued, and the new one is queued ahead of the
                    // interrupt.
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                    machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
                } else {
                    StateLogger.logInfo("已在连接，别瞎点");
                    return;
                }
            }
            // falls through
            case Constant.Action.ACTION_INTERRUPT:
                if (msg.what == Constant.Action.ACTION_INTERRUPT) {
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                }
                machine.sendWhat(Constant.Event.EVENT_INTERRUPT);
                transitionTo(disconnectState);
                break;
            case Constant.Action.ACTION_RESIGN_IN: {
                // msg.obj must be an Object[] of {workKey, aids, rids}. The values are only stored
                // on the session, and nothing is written or transitioned here.
                Object obj[] = (Object[]) msg.obj;
                String workKey = (String) obj[0];
                String[] aids = (String[]) obj[1];
                String[] rids = (String[]) obj[2];
                getService().getSession().setWorkKey(workKey);
                getService().getSession().setAids(aids);
                getService().getSession().setRids(rids);
                break;
            }
            case Constant.Event.EVENT_CONNECT_FAIL:
                transitionTo(deviceConnectState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_CONNECT_DEV_FAIL);
                machine.dispatchObject(Constant.Notify.NOTIFY_ERROR_MSG, "连接设备失败...");
                break;
            case Constant.Event.EVENT_CONNECT_SUCCESS:
                // keyWriteState receives EVENT_FETCH_DEV_INFO and forwards it to deviceInfoState,
                // which starts the fetch.
                machine.sendWhat(Constant.Event.EVENT_FETCH_DEV_INFO);
                transitionTo(keyWriteState);
                break;
            case Constant.Event.EVENT_CONNECT_DEVICE: {
                final DevInfo param = (DevInfo) msg.obj;
                getService().connectDevice(param, new ResultCallback<Void>() {
                    @Override
                    public void onResult(int requestCode, CallResult<Void> result) {
                        StateLogger.logInfo(result.message);
                        // Codes 1, 0, 22 and 23 each map to one event. Any other code sends
                        // nothing, and the machine stays here.
                        if (result.code == 1) {
                            machine.sendWhat(Constant.Event.EVENT_CONNECT_SUCCESS);
                        } else if (result.code == 0) {
                            machine.sendWhat(Constant.Event.EVENT_CONNECT_FAIL);
                        } else if (result.code == 22) {
                            machine.sendWhat(Constant.Event.EVENT_BURN_TMK_SUCC);
                        } else if (result.code == 23) {
                            machine.sendWhat(Constant.Event.EVENT_BURN_TMK_FAIL);
                        }
                    }
                });
                // Dispatched as soon as the call is started, before its result arrives.
                machine.dispatchEmpty(Constant.Notify.NOTIFY_CONNECTING);
                break;
            }
            case Constant.Event.EVENT_BURN_TMK_SUCC: {
                transitionTo(keyWriteState);
                // keyWriteState maps EVENT_DISCONNECT to disconnectState, so both burn outcomes
                // end with a disconnect.
                machine.sendWhat(Constant.Event.EVENT_DISCONNECT);
                break;
            }
            case Constant.Event.EVENT_BURN_TMK_FAIL:
                transitionTo(keyWriteState);
                machine.sendWhat(Constant.Event.EVENT_DISCONNECT);
                break;
            case Constant.Event.EVENT_PENDING_CONNECT:
                deferMessage(msg);
                break;
        }
    }
}
