package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;

public class DisconnectState extends DeviceStates {

    public DisconnectState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 132: // EVENT_DISCONNECT
                // Only result code 6 posts 104. Other codes post nothing, and the machine stays
                // here until 103 or 104 arrives.
                getService().confirm(new ResultCallback<Void>() {
                    @Override
                    public void onResult(int requestCode, CallResult<Void> result) {
                        if (result.code == 6) {
                            machine.sendWhat(104);
                        }
                    }
                });
                break;
            case 103: // EVENT_CONNECT_FAIL
            case 104: // EVENT_DISCONNECT_SUCCESS
                // Deferred 141 and 6 messages are replayed to idleState after this switch.
                transitionTo(idleState);
                machine.dispatchEmpty(503);
                break;
            case 141: { // EVENT_PENDING_CONNECT
                // Only the latest pending connect is kept.
                if (hasDeferredWhat(141)) {
                    removeDeferredWhat(141);
                }
                deferMessage(msg);
                break;
            }
            case 145: { // EVENT_INTERRUPT
                // Drops any 145 that deviceInfoState deferred and that was replayed here, then
                // resets the device.
                removeDeferredWhat(145);
                getService().reset();
                break;
            }
            case 6: // ACTION_SEARCH_DEV
                deferMessage(msg);
                break;
            case 102: // EVENT_CONNECT_SUCCESS
                // A connect that completes during a disconnect is torn down again.
                machine.sendWhat(132);
                break;
            case 1: // ACTION_CONNECT_DEVICE
                StateLogger.logInfo("发起了新连接...");
                removeDeferredWhat(141);
                machine.sendWhatObj(141, msg.obj);
                break;
            case 7: // ACTION_INTERRUPT
                removeDeferredWhat(141);
                cancelMessages(141);
                break;
            default:
                break;
        }
    }
}
