/*
 * Acts as the hub between setup steps. Forward events move to the state that does the work and
 * re-send the same event, so that state handles it once the transition has taken effect after this
 * method returns. Failure, interrupt and disconnect events fall through a chain that adds
 * notifications and ends in disconnectState with EVENT_DISCONNECT. A lost connection returns to
 * deviceConnectState, and messages without a case are ignored.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.statemachine.Constant;

public class KeyWriteState extends DeviceStates {

    public KeyWriteState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {

            case Constant.Event.EVENT_DISCONNECT_SUCCESS:
                transitionTo(deviceConnectState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_DISCONNECT_SUCCESS);
                break;
            case Constant.Event.EVENT_FETCH_DEV_INFO:
                transitionTo(deviceInfoState);
                machine.sendWhat(Constant.Event.EVENT_FETCH_DEV_INFO);
                break;
            case Constant.Event.EVENT_WRITE_AID_RID:
                transitionTo(aidsWriteState);
                machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID);
                break;
            case Constant.Event.EVENT_TRANS_STANDBY_STATE:
                transitionTo(idleState);
                machine.sendWhat(Constant.Event.EVENT_TRANS_STANDBY_STATE);
                break;
            // Worked case: EVENT_WRITE_WORK_KEY_FAIL dispatches the write-key failure, then the
            // connect failure, then disconnects. EVENT_DISCONNECT only disconnects.
            case Constant.Event.EVENT_WRITE_WORK_KEY_FAIL:
                machine.dispatchEmpty(Constant.Notify.NOTIFY_WRITE_WORK_KEY_FAIL);
                // falls through
            case Constant.Event.EVENT_FETCH_DEV_INFO_FAIL:
            case Constant.Event.EVENT_WRITE_AID_RID_FAIL:
                machine.dispatchEmpty(Constant.Notify.NOTIFY_CONNECT_DEV_FAIL);
                // falls through
            case Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT:
            case Constant.Event.EVENT_DISCONNECT:
            case Constant.Event.EVENT_INTERRUPT:
                transitionTo(disconnectState);
                machine.sendWhat(Constant.Event.EVENT_DISCONNECT);
                break;
            // Kept until a later transition replays it.
            case Constant.Event.EVENT_PENDING_CONNECT:
                deferMessage(msg);
                break;
            // msg.obj must be an Object[] of {workKey, aids, rids}. Queued 110 and 112 are
            // cancelled so only the work-key write follows, through the fall-through into 113.
            case Constant.Event.EVENT_RESIGN_IN: {
                cancelMessages(Constant.Event.EVENT_WRITE_AID_RID);
                cancelMessages(Constant.Event.EVENT_TRANS_STANDBY_STATE);
                Object obj[] = (Object[]) msg.obj;
                String workKey = (String) obj[0];
                String[] aids = (String[]) obj[1];
                String[] rids = (String[]) obj[2];
                // Stored on the session before the write starts, replacing the earlier values.
                getService().getSession().setWorkKey(workKey);
                getService().getSession().setAids(aids);
                getService().getSession().setRids(rids);
            }
            // falls through
            case Constant.Event.EVENT_WRITE_WORK_KEY:
                // Reached directly or from EVENT_RESIGN_IN. pendingState receives the re-sent
                // EVENT_WRITE_WORK_KEY.
                transitionTo(pendingState);
                machine.sendWhat(Constant.Event.EVENT_WRITE_WORK_KEY);
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                transitionTo(deviceConnectState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_LOSE_CONNECT);
                // Further queued lost-connection events are dropped, so one loss gives one
                // NOTIFY_LOSE_CONNECT.
                if (hasPendingMessages(Constant.Event.EVENT_LOSE_CONNECT)) {
                    cancelMessages(Constant.Event.EVENT_LOSE_CONNECT);
                }
                break;

        }
    }
}
