/*
 * Dispatches client actions while no operation runs. Most actions switch to the state that
 * performs them and re-send an event for it, then return so the shared tail is skipped. A connect
 * to a new device and a disconnect instead break out to the tail. The tail clears deferred
 * connects, switches to keyWriteState and sends a disconnect.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.statemachine.Constant;

/**
 * The default state, where the machine wait for command from clients.
 */
public class IdleState extends DeviceStates {
    public IdleState(DeviceSession context) {
        super(context);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case Constant.Action.ACTION_CONNECT_DEVICE:

                // msg.obj must not be null. A connect to the device already in use is ignored,
                // with no disconnect.
                if(msg.obj.equals(machine.getDeviceInfo())){
                    return;
                }
                StateLogger.logInfo("发起了新连接...");

                // 移除等待执行的连接命令
                removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);

                // Sent before the tail's disconnect. The tail's removal only touches deferred
                // connects, so this sent one survives.
                machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT,msg.obj);
                break;
            case Constant.Action.ACTION_DISCONNECT:

                break;
            case Constant.Action.ACTION_START_TRADE:
                transitionTo(cardReadState);
                // Both args and obj are forwarded unchanged to the card-wait event.
                machine.sendWhatArgsObj(Constant.Event.EVENT_START_WAITING_CARD,msg.arg1,msg.arg2,msg.obj);
                return;
            case Constant.Action.ACTION_CALCULATEMAC:
                transitionTo(macState);
                machine.sendWhatObj(Constant.Event.EVENT_CALCULATEMAC,msg.obj);
                return;
            case Constant.Action.ACTION_ONLINE_IC_PROCESS:
                transitionTo(accountQueryState);
                machine.sendWhatObj(Constant.Event.EVENT_ONLINE_IC_PROCESS,msg.obj);
                return;
            case Constant.Action.ACTION_DISPLAY:
                transitionTo(connectingState);
                // arg1 and obj are forwarded, and arg2 is replaced by zero.
                machine.sendWhatArgsObj(Constant.Event.EVENT_DISPLAY,msg.arg1,0,msg.obj);
                return;
            case Constant.Action.ACTION_FINAL_PBOC:
                transitionTo(finalPbocState);
                machine.sendWhat(Constant.Event.EVENT_FINAL_PBOC);
                return;
            case Constant.Action.ACTION_RESIGN_IN:
                // Drops any earlier deferred re-sign-in, so only this request runs.
                removeDeferredWhat(Constant.Event.EVENT_RESIGN_IN);
                transitionTo(keyWriteState);
                machine.sendWhatObj(Constant.Event.EVENT_RESIGN_IN,msg.obj);
                return;
            case Constant.Event.EVENT_TRANS_STANDBY_STATE:
                machine.dispatchEmpty(Constant.Notify.NOTIFY_CONNECT_DEV_SUCCESS);
                return;
            case Constant.Event.EVENT_LOSE_CONNECT:
                transitionTo(keyWriteState);
                // Deferred after the transition, so keyWriteState handles the lost connection.
                deferMessage(msg);
                return;
            default:
                // Any other message is dropped, not deferred.
                return;
        }
        // shared by a new connection request and by message 3
        removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
        transitionTo(keyWriteState);
        machine.sendWhat(Constant.Event.EVENT_DISCONNECT);
    }
}
