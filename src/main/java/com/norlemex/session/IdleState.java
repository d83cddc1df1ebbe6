package com.norlemex.session;

import android.os.Message;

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
            case 1:

                // A request for the device already in use is ignored. msg.obj must not be null
                // here, or equals throws NullPointerException.
                if(msg.obj.equals(machine.getDeviceInfo())){
                    return;
                }
                StateLogger.logInfo("发起了新连接...");

                // 移除等待执行的连接命令
                removeDeferredWhat(141);

                machine.sendWhatObj(141,msg.obj);
                break;
            case 3:

                break;
            // Cases that change state return and skip the shared tail. Each sends its start
            // message after transitionTo, so the new state receives it.
            case 4:
                transitionTo(tradingState);
                machine.sendWhatArgsObj(106,msg.arg1,msg.arg2,msg.obj);
                return;
            case 10:
                transitionTo(macState);
                machine.sendWhatObj(142,msg.obj);
                return;
            case 11:
                transitionTo(pinState);
                machine.sendWhatObj(146,msg.obj);
                return;
            case 12:
                transitionTo(standbyState);
                machine.sendWhatArgsObj(149,msg.arg1,0,msg.obj);
                return;
            case 13:
                transitionTo(finalPbocState);
                machine.sendWhat(151);
                return;
            case 14:
                // Any deferred 153 is dropped first, so only this request reaches keyWriteState.
                removeDeferredWhat(153);
                transitionTo(keyWriteState);
                machine.sendWhatObj(153,msg.obj);
                return;
            case 112:
                machine.dispatchEmpty(502);
                return;
            case 125:
                transitionTo(keyWriteState);
                // The message is deferred after the transition, so keyWriteState handles 125.
                deferMessage(msg);
                return;
            default:
                return;
        }
        // shared by a new connection request and by message 3
        removeDeferredWhat(141);
        // The transition comes before 132 so that keyWriteState handles 132.
        transitionTo(keyWriteState);
        machine.sendWhat(132);
    }
}
