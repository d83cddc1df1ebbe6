/*
 * Tears down the device link and holds back requests until it is gone. EVENT_DISCONNECT starts the
 * call, and a result code of 6 or a connect failure moves to deviceConnectState. Connect or search
 * requests that arrive meanwhile are deferred, so they are replayed there. A connection that
 * completes while in this state is disconnected again.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class DisconnectState extends DeviceStates {

    public DisconnectState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case Constant.Event.EVENT_DISCONNECT:
                getService().disconnDevice(new ResultCallback<Void>() {
                    @Override
                    public void onResult(int requestCode, CallResult<Void> result) {
                        // Any other code sends nothing, so the machine stays here until another
                        // message arrives.
                        if (result.code == 6) {
                            machine.sendWhat(Constant.Event.EVENT_DISCONNECT_SUCCESS);
                        }
                    }
                });
                break;
            case Constant.Event.EVENT_CONNECT_FAIL:
            case Constant.Event.EVENT_DISCONNECT_SUCCESS:
                // Deferred 141 and 6 messages are replayed to deviceConnectState after this switch.
                transitionTo(deviceConnectState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_DISCONNECT_SUCCESS);
                break;
            case Constant.Event.EVENT_PENDING_CONNECT: {
                // At most one pending connect stays deferred, holding the latest target.
                if (hasDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT)) {
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                }
                deferMessage(msg);
                break;
            }
            case Constant.Event.EVENT_INTERRUPT: {
                // Resets the service without changing state; the disconnect result still decides
                // when to leave.
                removeDeferredWhat(Constant.Event.EVENT_INTERRUPT);
                getService().reset();
                break;
            }
            case Constant.Action.ACTION_SEARCH_DEV:
                deferMessage(msg);
                break;
            case Constant.Event.EVENT_CONNECT_SUCCESS:
                machine.sendWhat(Constant.Event.EVENT_DISCONNECT);
                break;
            case Constant.Action.ACTION_CONNECT_DEVICE:
                StateLogger.logInfo("发起了新连接...");
                // No equality check here: any request replaces the pending target, and the queued
                // EVENT_PENDING_CONNECT is deferred by the case above.
                removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
                break;
            case Constant.Action.ACTION_INTERRUPT:
                // Both the deferred copy and any copy still in the handler queue are removed, so
                // no connect follows the disconnect.
                removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                cancelMessages(Constant.Event.EVENT_PENDING_CONNECT);
                break;
            default:
                break;
        }
    }
}
