package com.norlemex.session;

import android.os.Message;

public class KeyWriteState extends DeviceStates {

    public KeyWriteState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {

            case 104: // EVENT_DISCONNECT_SUCCESS
                transitionTo(idleState);
                machine.dispatchEmpty(503);
                break;
            case 108: // EVENT_FETCH_DEV_INFO
                transitionTo(deviceInfoState);
                machine.sendWhat(108);
                break;
            case 110: // EVENT_WRITE_AID_RID
                transitionTo(readIcState);
                machine.sendWhat(110);
                break;
            case 112: // EVENT_TRANS_STANDBY_STATE
                transitionTo(transState);
                machine.sendWhat(112);
                break;
            // Failures fall through by severity. 134 dispatches 513 and 509, while 136 and 137
            // dispatch only 509. Every case from here down to 145 moves to disconnectState and
            // posts 132.
            case 134: // EVENT_WRITE_WORK_KEY_FAIL
                machine.dispatchEmpty(513);
                // falls through
            case 136: // EVENT_FETCH_DEV_INFO_FAIL
            case 137: // EVENT_WRITE_AID_RID_FAIL
                machine.dispatchEmpty(509);
                // falls through
            case 130: // EVENT_WRITE_AID_RID_INTERRUPT
            case 132: // EVENT_DISCONNECT
            case 145: // EVENT_INTERRUPT
                transitionTo(disconnectState);
                machine.sendWhat(132);
                break;
            case 141: // EVENT_PENDING_CONNECT
                // Kept until a later state handles it.
                deferMessage(msg);
                break;
            // msg.obj must be an Object[] of {serial, aids, rids}. Queued 110 and 112 are
            // cancelled so only the work-key write follows, through the fall-through into 113.
            case 153: { // EVENT_RESIGN_IN
                cancelMessages(110);
                cancelMessages(112);
                Object obj[] = (Object[]) msg.obj;
                String serial = (String) obj[0];
                String[] aids = (String[]) obj[1];
                String[] rids = (String[]) obj[2];
                getService().getSession().setSerial(serial);
                getService().getSession().setAids(aids);
                getService().getSession().setRids(rids);
            }
            // falls through
            case 113: // EVENT_WRITE_WORK_KEY
                transitionTo(pendingState);
                machine.sendWhat(113);
                break;
            case 125: // EVENT_LOSE_CONNECT
                transitionTo(idleState);
                machine.dispatchEmpty(516);
                // Drops any further queued 125 so the loss is reported only once.
                if (hasPendingMessages(125)) {
                    cancelMessages(125);
                }
                break;

        }
    }
}
