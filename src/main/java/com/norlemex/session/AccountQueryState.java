package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.b.listener.ResultCallback;

/**
 * Sends named data to the reader and reports the reply. Both outcomes then move to finalPbocState
 * and send 151.
 */
public class AccountQueryState extends DeviceStates {

    AccountQueryState(DeviceSession context) {
        super(context);
    }

    @Override
    protected void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case 125:
                deferMessage(msg);
                break;
            case 146:

                NamedData nd = (NamedData) msg.obj;
                getService().readPbocData(nd, new ResultCallback<NotifyPbocData>() {
                    @Override
                    public void onResult(int code, CallResult<NotifyPbocData> result) {
                        StateLogger.logInfo(result.message);
                        if (10 == result.code) {
                            machine.sendWhatObj(147, result.data);
                        } else {
                            machine.sendWhat(148);
                        }
                    }
                });
                break;
            case 147:
                // 147 falls through to 148 so both outcomes share the transition. The what check
                // keeps 523 for the failure case only.
                machine.dispatchObject(522,msg.obj);
            case 148:
                if(msg.what == 148){
                    machine.dispatchEmpty(523);
                }
                transitionTo(finalPbocState);
                machine.sendWhat(151);
                break;
        }
    }
}
