/*
 * Computes a MAC over the string in msg.obj through the device service and reports it. Code 8
 * yields EVENT_CALCULATEMAC_SUCCESS carrying the result data, any other code yields
 * EVENT_CALCULATEMAC_FAIL, and either one moves to idleState with a notification. A lost
 * connection during the call is held back until then.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class MacState extends DeviceStates {

    public MacState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case Constant.Event.EVENT_CALCULATEMAC_SUCCESS:
                transitionTo(idleState);
                // The MAC from the callback is passed on unchanged in the notification.
                machine.dispatchObject(Constant.Notify.NOTIFY_CALCULATEMAC_SUCCESS, msg.obj);
                break;
            case Constant.Event.EVENT_CALCULATEMAC_FAIL:
                StateLogger.logInfo("计算mac 失败...");
                transitionTo(idleState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_MAC_FAIL);
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                // Replayed to idleState once a result moves the machine there.
                deferMessage(msg);
                break;
            case Constant.Event.EVENT_CALCULATEMAC:
                // msg.obj must be a String. The callback only queues events, so the outcome is
                // handled on the machine's thread.
                getService().calculateMac((String) msg.obj, new ResultCallback<String>() {
                    @Override
                    public void onResult(int requestCode, CallResult<String> result) {
                        StateLogger.logInfo(result.message);
                        if (result.code == 8) {
                            machine.sendWhatObj(Constant.Event.EVENT_CALCULATEMAC_SUCCESS, result.data);
                        } else {
                            machine.sendWhat(Constant.Event.EVENT_CALCULATEMAC_FAIL);
                        }
                    }
                });
        }
    }
}
