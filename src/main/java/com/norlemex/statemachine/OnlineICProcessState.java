/*
 * Sends the IC card's online-processing data to the device and reports the outcome. A reply with
 * type 10 is reported as success with its data, and every other reply as failure. Either outcome
 * then moves to finalPBOCState and immediately sends EVENT_FINAL_PBOC to it.
 */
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
		case Constant.Event.EVENT_ONLINE_IC_PROCESS:
			CallbackPBOCData data = (CallbackPBOCData) msg.obj;
			getDevice().onLineICProcess(data, new CommandListener<NotifyPBOCData>() {
				
				@Override
				public void onDevResponse(int reqId, AsyncResult<NotifyPBOCData> result) {
					SmLog.i(result.msg);
					if (10 == result.type) {
						sm.sendMessage(Constant.Event.EVENT_PBOC_DATA_SUCCESS, result.data);
					} else {
						sm.sendEmptyMessage(Constant.Event.EVENT_PBOC_DATA_FAIL);
					}
					
				}
			});
			break;
		case Constant.Event.EVENT_PBOC_DATA_SUCCESS:
			sm.notifyMessage(Constant.Notify.NOTIFY_PBOC_DATA_SUCCESS, msg.obj);
			// 继续执行结束流程
		case Constant.Event.EVENT_PBOC_DATA_FAIL:
			// The success case falls through to here after its own notification. This check keeps
			// it from also sending the failure notification, so both paths share only the
			// transition and the EVENT_FINAL_PBOC send.
			if (msg.what == Constant.Event.EVENT_PBOC_DATA_FAIL)
				sm.notifyMessage(Constant.Notify.NOTIFY_PBOC_DATA_FAIL); 
			setTransitionToState(finalPBOCState);
			sm.sendEmptyMessage(Constant.Event.EVENT_FINAL_PBOC);
			break;
		case Constant.Event.EVENT_LOSE_CONNECT:
			pushDeferedQueue(msg);
			break;
		default:
			break;
		}
	}
}
