/*
 * Runs the online IC step of an account query and, whatever its outcome, hands control to
 * finalPbocState. The online-process event passes its NamedData to the service. The callback turns
 * the reader's result into a success event that carries the data, or into a failure event. This
 * state handles that event on a later pass: it notifies the client, switches state and sends the
 * final PBOC event. A lost connection is deferred, not handled.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class AccountQueryState extends DeviceStates {

    AccountQueryState(DeviceSession context) {
        super(context);
    }

    @Override
    protected void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case Constant.Event.EVENT_LOSE_CONNECT:
                // Not acted on here; deferring keeps it for the state this one moves to next.
                deferMessage(msg);
                break;
            case Constant.Event.EVENT_ONLINE_IC_PROCESS:

                NamedData nd = (NamedData) msg.obj;
                // Only result.code decides the outcome. The code argument that onResult receives
                // is not read.
                getService().onLineICProcess(nd, new ResultCallback<NotifyPbocData>() {
                    @Override
                    public void onResult(int code, CallResult<NotifyPbocData> result) {
                        StateLogger.logInfo(result.message);
                        if (10 == result.code) {
                            machine.sendWhatObj(Constant.Event.EVENT_PBOC_DATA_SUCCESS, result.data);
                        } else {
                            machine.sendWhat(Constant.Event.EVENT_PBOC_DATA_FAIL);
                        }
                    }
                });
                break;
            case Constant.Event.EVENT_PBOC_DATA_SUCCESS:
                machine.dispatchObject(Constant.Notify.NOTIFY_PBOC_DATA_SUCCESS,msg.obj);
            case Constant.Event.EVENT_PBOC_DATA_FAIL:
                // Success falls through to this point. The what check keeps the failure notice off
                // the success path.
                if(msg.what == Constant.Event.EVENT_PBOC_DATA_FAIL){
                    machine.dispatchEmpty(Constant.Notify.NOTIFY_PBOC_DATA_FAIL);
                }
                // The transition comes before the send, so finalPbocState receives the final PBOC
                // event.
                transitionTo(finalPbocState);
                machine.sendWhat(Constant.Event.EVENT_FINAL_PBOC);
                break;
        }
    }
}
