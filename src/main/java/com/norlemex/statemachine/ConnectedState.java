/*
 * Handles events while a device link is up, mostly by picking the next state and re-posting the
 * triggering event so that state processes it. Failure events cascade through switch fall-through
 * into a disconnect.
 */
package com.norlemex.statemachine;

import android.os.Message;

/**
 * 已连接状态 
 */
public class ConnectedState extends BaseState{
	public ConnectedState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Event.EVENT_PENDING_CONNECT:
			pushDeferedQueue(msg);
			break;
		
		case Constant.Event.EVENT_FETCH_DEV_INFO:
			// The re-posted message queues behind this one, so it is dispatched after the
			// transition and reaches fetchDevInfoState.
			setTransitionToState(fetchDevInfoState);
			sm.sendEmptyMessage(Constant.Event.EVENT_FETCH_DEV_INFO);
			break;
		case Constant.Event.EVENT_DISCONNECT_SUCCESS: //直接回到初始状态
			setTransitionToState(unconnectState);
			sm.notifyMessage(Constant.Notify.NOTIFY_DISCONNECT_SUCCESS);
			break;
		case Constant.Event.EVENT_LOSE_CONNECT:	//直接回到初始状态
			setTransitionToState(unconnectState);
			sm.notifyMessage(Constant.Notify.NOTIFY_LOSE_CONNECT);
			break;
		case Constant.Event.EVENT_WRITE_WORK_KEY_FAIL:
			// Falls through: a work-key failure sends its own notice and then a connect failure
			// notice before disconnecting. Fetch or AID/RID failures send only the connect failure
			// notice.
			sm.notifyMessage(Constant.Notify.NOTIFY_WRITE_WORK_KEY_FAIL);
		case Constant.Event.EVENT_FETCH_DEV_INFO_FAIL:
		case Constant.Event.EVENT_WRITE_AID_RID_FAIL:
			sm.notifyMessage(Constant.Notify.NOTIFY_CONNECT_DEV_FAIL);
		case Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT:
		case Constant.Event.EVENT_DISCONNECT:
		case Constant.Event.EVENT_INTERRUPT:
			setTransitionToState(disconnectingState);
			sm.sendEmptyMessage(Constant.Event.EVENT_DISCONNECT);
			break;	
			
		case Constant.Event.EVENT_WRITE_AID_RID:
			setTransitionToState(writeAidRidState);
			sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID);
			break;
			
		case Constant.Event.EVENT_TRANS_STANDBY_STATE:
			setTransitionToState(standbyState);
			sm.sendEmptyMessage(Constant.Event.EVENT_TRANS_STANDBY_STATE);
			break;
		case Constant.Event.EVENT_RESIGN_IN:
			// Drops queued write and standby requests so that only the new sign-in data is
			// written. obj holds workKey, the aid array and the rid array in that order, and the
			// case then falls through to writing the key.
			removeMessage(Constant.Event.EVENT_WRITE_AID_RID);
			removeMessage(Constant.Event.EVENT_TRANS_STANDBY_STATE);
			Object[] obj = (Object[]) msg.obj;
			String workKey = (String) obj[0];
			String[] aid = (String[]) obj[1];
			String[] rid = (String[]) obj[2];
			getDevice().getCurrentConfig().setWorkKey(workKey);
			getDevice().getCurrentConfig().setAids(aid);
			getDevice().getCurrentConfig().setRids(rid);
		case Constant.Event.EVENT_WRITE_WORK_KEY:
			setTransitionToState(writeWorkKeyState);
			sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_WORK_KEY);
			break;
		default:
			break;
		}
		
	}
	
}
