/*
 * Runs the final step of a card transaction on the device and reports its outcome. The callback
 * turns the result into EVENT_FINAL_PBOC_RESULT with arg1 0 or 1, a cancel event, or a
 * lost-connection event. The result case then moves to idleState.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class FinalPbocState extends DeviceStates {

    public FinalPbocState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case Constant.Event.EVENT_FINAL_PBOC: {
                getService().finalPBOC(new ResultCallback<Void>() {
                    @Override
                    public void onResult(int requestCode, CallResult<Void> result) {
                        StateLogger.logInfo(result.message);
                        // The code is tested first, then the status: code 20 gives arg1 0, status
                        // 2 a cancel event, status 1 a lost connection, and anything else arg1 1.
                        if (20 == result.code) {
                            machine.sendWhatArgs(Constant.Event.EVENT_FINAL_PBOC_RESULT, 0, 0);
                        } else if (2 == result.status) {
                            machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                        } else if (result.status == 1) {
                            machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                        } else {
                            machine.sendWhatArgs(Constant.Event.EVENT_FINAL_PBOC_RESULT, 1, 0);
                        }
                    }
                });
                break;
            }
            case Constant.Event.EVENT_FINAL_PBOC_RESULT: {
                // The move to idleState takes effect once this method returns.
                transitionTo(idleState);
                // arg1 is 0 or 1 here and goes on in arg1, where the listener dispatch reads it.
                machine.dispatchArgs(533, msg.arg1, 0);
                break;
            }
            case Constant.Event.EVENT_LOSE_CONNECT:
                transitionTo(idleState);
                // idleState replays the 125 after the switch.
                deferMessage(msg);
                break;
            default:
                break;
        }
    }
}
