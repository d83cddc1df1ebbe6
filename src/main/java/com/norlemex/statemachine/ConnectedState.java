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
		case 141:
			pushDeferedQueue(msg);
			break;
		
		case 108:
			setTransitionToState(fetchDevInfoState);
			sm.sendEmptyMessage(108);
			break;
		case 104: //直接回到初始状态
			setTransitionToState(unconnectState);
			sm.notifyMessage(503);
			break;
		case 125:	//直接回到初始状态
			setTransitionToState(unconnectState);
			sm.notifyMessage(516);
			break;
		// Falls through on purpose. 134 notifies 513 and 509, 136/137 notify 509, and all of them
		// then disconnect.
		case 134:
			sm.notifyMessage(513);
		case 136:
		case 137:
			sm.notifyMessage(509);
		case 130:
		case 132:
		case 145:
			setTransitionToState(disconnectingState);
			sm.sendEmptyMessage(132);
			break;	
			
		case 110:
			setTransitionToState(writeAidRidState);
			sm.sendEmptyMessage(110);
			break;
			
		case 112:
			setTransitionToState(standbyState);
			sm.sendEmptyMessage(112);
			break;
		// Cancels any pending 110/112, stores the config, then falls through to write the work
		// key. obj must be {String, String[], String[]}.
		case 153:
			removeMessage(110);
			removeMessage(112);
			Object[] obj = (Object[]) msg.obj;
			String workKey = (String) obj[0];
			String[] aid = (String[]) obj[1];
			String[] rid = (String[]) obj[2];
			getDevice().getCurrentConfig().setWorkKey(workKey);
			getDevice().getCurrentConfig().setAids(aid);
			getDevice().getCurrentConfig().setRids(rid);
		case 113:
			setTransitionToState(writeWorkKeyState);
			sm.sendEmptyMessage(113);
			break;
		default:
			break;
		}
		
	}
	
}
