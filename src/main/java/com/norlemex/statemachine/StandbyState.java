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
		case 4:
			setTransitionToState(waitingCardState);
			sm.sendMessage(106, msg.arg1, msg.arg2,
					msg.obj);
			break;
		case 12:
			setTransitionToState(textDisplayState);
			sm.sendMessage(149, msg.arg1, 0,msg.obj);
			break;
		case 10:
			setTransitionToState(calculateMacState);
			sm.sendMessage(142, msg.obj);
			break;	
		case 11:
			setTransitionToState(onlineICProcessState);
			sm.sendMessage(146, msg.obj);
			break;
		case 13:
			setTransitionToState(finalPBOCState);
			sm.sendEmptyMessage(151);
			break;
		case 14:
			// Drop any stale deferred 153 before sending a fresh one.
			removeDeferedQueueByWhat(153);
			setTransitionToState(connectedState);
			sm.sendMessage(153, msg.obj);
			break;
		case 112:
			sm.notifyMessage(502);
			break;
 		case 1:
			// A connect request for the device already current is ignored.
			if (msg.obj.equals(sm.getCurrentDevInfo())) {
				break;
			}
			SmLog.i("发起了新连接...");
			removeDeferedQueueByWhat(141);
			// Falls through on purpose into the case 3 path to the connected state.
			sm.sendMessage(141, msg.obj);
			// 继续转入连接状态
		case 3:
			removeDeferedQueueByWhat(141);
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(132);
			break;
			
		case 125:
			// Deferred so that connectedState handles 125 after the switch.
			setTransitionToState(connectedState);
			pushDeferedQueue(msg);
			break;
			
		default:
			break;
		}
		}
	}
