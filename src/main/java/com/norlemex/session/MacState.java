package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;

public class MacState extends DeviceStates {

    public MacState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 143: // EVENT_CALCULATEMAC_SUCCESS
                transitionTo(transState);
                // The result is dispatched as 519 together with the returned data.
                machine.dispatchObject(519, msg.obj);
                break;
            case 144: // EVENT_CALCULATEMAC_FAIL
                StateLogger.logInfo("计算mac 失败...");
                transitionTo(transState);
                machine.dispatchEmpty(521);
                break;
            case 125: // EVENT_LOSE_CONNECT
                // Replayed to transState once a result moves the machine there.
                deferMessage(msg);
                break;
            case 142:
                // Asynchronous. The callback posts 143 on code 8 and 144 otherwise, and whichever
                // state is current at that time handles it.
                getService().queryString((String) msg.obj, new ResultCallback<String>() {
                    @Override
                    public void onResult(int requestCode, CallResult<String> result) {
                        StateLogger.logInfo(result.message);
                        if (result.code == 8) {
                            machine.sendWhatObj(143, result.data);
                        } else {
                            machine.sendWhat(144);
                        }
                    }
                });
        }
    }
}
