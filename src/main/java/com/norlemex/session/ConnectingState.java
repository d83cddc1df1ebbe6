/*
 * Shows text on the reader and returns to idleState once the display call reports back, deferring
 * any final-PBOC request until then. The display result is posted as EVENT_TEXT_DISPLAY_RESULT,
 * with arg1 0 for success and 1 for failure, but this state moves to idle either way. A cancel
 * result is posted as EVENT_CANCEL_SUCCESS, which this state ignores.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class ConnectingState extends DeviceStates {
    public ConnectingState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
        case Constant.Action.ACTION_FINAL_PBOC:
            deferMessage(msg);
            return;
        case Constant.Event.EVENT_LOSE_CONNECT:
            // On lost connection, drop queued reads and let idleState handle the 125.
            removeDeferredWhat(Constant.Action.ACTION_FINAL_PBOC);
            transitionTo(idleState);
            deferMessage(msg);
            return;
        case Constant.Event.EVENT_DISPLAY:
            // obj holds the text and arg1 the display time. obj must not be null, since toString
            // is called on it.
            getService().display(msg.obj.toString(), msg.arg1, new ResultCallback<Void>() {
                @Override
                public void onResult(int requestId, CallResult<Void> result) {
                    StateLogger.logInfo(result.message);

                    if (18 == result.code) {
                        machine.sendWhatArgs(Constant.Event.EVENT_TEXT_DISPLAY_RESULT, 0, 0);
                    } else if (2 == result.status) {
                        machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                    } else if (result.status == 1) {
                        machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                    } else {
                        machine.sendWhatArgs(Constant.Event.EVENT_TEXT_DISPLAY_RESULT, 1, 0);
                    }
                }
            });
            return;
        case Constant.Event.EVENT_TEXT_DISPLAY_RESULT:
            transitionTo(idleState);
            return;
        default:
            return;
        }
    }
}
