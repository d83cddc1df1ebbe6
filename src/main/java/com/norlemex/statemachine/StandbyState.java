/*
 * Idle state between operations. Each app action sets the state that owns it, then sends that
 * state its start event, passing arg1, arg2 and obj along. Connection-related actions and a lost
 * connection all move to connectedState.
 */
package com.norlemex.statemachine;

import android.os.Message;

/**
 * 待机状态
 */
public class StandbyState extends BaseState {

	public StandbyState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Action.ACTION_START_TRADE:
			setTransitionToState(waitingCardState);
			sm.sendMessage(Constant.Event.EVENT_START_WAITING_CARD, msg.arg1, msg.arg2,
					msg.obj);
			break;
		case Constant.Action.ACTION_DISPLAY:
			setTransitionToState(textDisplayState);
			sm.sendMessage(Constant.Event.EVENT_DISPLAY, msg.arg1, 0,msg.obj);
			break;
		case Constant.Action.ACTION_CALCULATEMAC:
			setTransitionToState(calculateMacState);
			sm.sendMessage(Constant.Event.EVENT_CALCULATEMAC, msg.obj);
			break;	
		case Constant.Action.ACTION_ONLINE_IC_PROCESS:
			setTransitionToState(onlineICProcessState);
			sm.sendMessage(Constant.Event.EVENT_ONLINE_IC_PROCESS, msg.obj);
			break;
		case Constant.Action.ACTION_FINAL_PBOC:
			setTransitionToState(finalPBOCState);
			sm.sendEmptyMessage(Constant.Event.EVENT_FINAL_PBOC);
			break;
		case Constant.Action.ACTION_RESIGN_IN:
			// Clears any deferred re-sign-in before sending a new one, so only this request
			// remains.
			removeDeferedQueueByWhat(Constant.Event.EVENT_RESIGN_IN);
			setTransitionToState(connectedState);
			sm.sendMessage(Constant.Event.EVENT_RESIGN_IN, msg.obj);
			break;
		case Constant.Event.EVENT_TRANS_STANDBY_STATE:
			sm.notifyMessage(Constant.Notify.NOTIFY_CONNECT_DEV_SUCCESS);
			break;
 		case Constant.Action.ACTION_CONNECT_DEVICE:
			// A request for the device already in use is ignored. Otherwise the pending connect is
			// replaced, and the case falls through so the current device is disconnected first in
			// connectedState.
			if (msg.obj.equals(sm.getCurrentDevInfo())) {
				break;
			}
			SmLog.i("发起了新连接...");
			removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
			sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
			// 继续转入连接状态
		case Constant.Action.ACTION_DISCONNECT:
			removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(Constant.Event.EVENT_DISCONNECT);
			break;
			
		case Constant.Event.EVENT_LOSE_CONNECT:
			// The lost-connection message is kept with pushDeferedQueue after the move to
			// connectedState instead of being handled here.
			setTransitionToState(connectedState);
			pushDeferedQueue(msg);
			break;
			
		default:
			break;
		}
		}
	}
