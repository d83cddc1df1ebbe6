package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.listener.CommandListener;

/**
 * 联机处理状态
 */
public class OnlineICProcessState extends BaseState {

	OnlineICProcessState(StateMachine sm) {
		super(sm);
	}

	@Override
	protected void handle(Message msg) {
		switch (msg.what) {
		case 146:
			CallbackPBOCData data = (CallbackPBOCData) msg.obj;
			getDevice().onLineICProcess(data, new CommandListener<NotifyPBOCData>() {
				
				@Override
				public void onDevResponse(int reqId, AsyncResult<NotifyPBOCData> result) {
					SmLog.i(result.msg);
					if (10 == result.type) {
						sm.sendMessage(147, result.data);
					} else {
						sm.sendEmptyMessage(148);
					}
					
				}
			});
			break;
		case 147:
			// Falls through on purpose; the what check keeps 523 for failure only, and both paths
			// end in finalPBOCState with 151.
			sm.notifyMessage(522, msg.obj);
			// 继续执行结束流程
		case 148:
			if (msg.what == 148)
				sm.notifyMessage(523); 
			setTransitionToState(finalPBOCState);
			sm.sendEmptyMessage(151);
			break;
		case 125:
			// Deferred without leaving this state.
			pushDeferedQueue(msg);
			break;
		default:
			break;
		}
	}
}
