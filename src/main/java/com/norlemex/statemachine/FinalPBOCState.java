/*
 * Performs the final PBOC step. EVENT_FINAL_PBOC calls finalPBOC and turns the reply into a
 * result, cancel or lost-connection event. Both a result and a lost connection return the machine
 * to standbyState, and a lost connection is also pushed to the deferred queue.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.listener.CommandListener;

public class FinalPBOCState extends BaseState {


    public FinalPBOCState(StateMachine sm) {
        super(sm);


    }


    @Override
    public void handle(Message msg) {
        switch (msg.what) {


            case Constant.Event.EVENT_LOSE_CONNECT:
                setTransitionToState(standbyState);
                pushDeferedQueue(msg);
                break;


            case Constant.Event.EVENT_FINAL_PBOC_RESULT:
                setTransitionToState(standbyState);
                break;

            case Constant.Event.EVENT_FINAL_PBOC:
                getDevice().finalPBOC(new CommandListener<Void>() {
                    @Override
                    public void onDevResponse(int reqId, AsyncResult<Void> result) {
                        SmLog.i(result.msg);
                        // Type is checked before code, so type 20 counts as success (arg1 0) even
                        // if code is 1 or 2. Any reply that matches none of the three checks gives
                        // arg1 1.
                        if (20 == result.type) {
                            sm.sendMessage(Constant.Event.EVENT_FINAL_PBOC_RESULT, 0, 0);
                        } else if (2 == result.code) {
                            sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
                        } else if (result.code == 1) {
                            sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
                        } else {

                            sm.sendMessage(Constant.Event.EVENT_FINAL_PBOC_RESULT, 1, 0);
                        }
                    }
                });
                break;


            default:

                break;


        }
    }

}
