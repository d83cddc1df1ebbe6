package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;

public class ConnectingState extends DeviceStates {
    public ConnectingState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
        // IC reads wait until the connection settles.
        case 13:
            deferMessage(msg);
            return;
        case 125:
            // On lost connection, drop queued reads and let transState handle the 125.
            removeDeferredWhat(13);
            transitionTo(transState);
            deferMessage(msg);
            return;
        case 149:
            // Result code 18 posts 150 with arg1 0. Status 2 posts 129 and status 1 posts 125.
            // Anything else posts 150 with arg1 1.
            getService().setAmount(msg.obj.toString(), msg.arg1, new ResultCallback<Void>() {
                @Override
                public void onResult(int requestId, CallResult<Void> result) {
                    StateLogger.logInfo(result.message);

                    if (18 == result.code) {
                        machine.sendWhatArgs(150, 0, 0);
                    } else if (2 == result.status) {
                        machine.sendWhat(129);
                    } else if (result.status == 1) {
                        machine.sendWhat(125);
                    } else {
                        machine.sendWhatArgs(150, 1, 0);
                    }
                }
            });
            return;
        case 150:
            transitionTo(transState);
            return;
        default:
            return;
        }
    }
}
