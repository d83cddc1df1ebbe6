/*
 * Computes a MAC over a string on the device. On either outcome it returns to the standby state
 * and notifies the caller.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.listener.CommandListener;

/**
 * 计算Mac 
 */
public class CalculateMacState extends BaseState {

	public CalculateMacState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
			case Constant.Event.EVENT_CALCULATEMAC:
				// 计算mac，成功时返回mac
				getDevice().calculateMac((String)msg.obj, new CommandListener<String>() {

					@Override
					public void onDevResponse(int reqId, AsyncResult<String> result) {
						SmLog.i(result.msg);
						// Posting an event hands the result back to the machine's handler thread.
						// A type of 8 is routed to success and any other type to failure.
						if (result.type == 8) {
							sm.sendMessage(Constant.Event.EVENT_CALCULATEMAC_SUCCESS, result.data);
						} else {
							sm.sendEmptyMessage(Constant.Event.EVENT_CALCULATEMAC_FAIL);
						}
					}
					
				});
				break;
			case Constant.Event.EVENT_CALCULATEMAC_FAIL:
				SmLog.i("计算mac 失败...");
				setTransitionToState(standbyState);
				sm.notifyMessage(Constant.Notify.NOTIFY_MAC_FAIL);
				break;
			case Constant.Event.EVENT_CALCULATEMAC_SUCCESS:
				setTransitionToState(standbyState);
				sm.notifyMessage(Constant.Notify.NOTIFY_CALCULATEMAC_SUCCESS, msg.obj);
				break;
			case Constant.Event.EVENT_LOSE_CONNECT:
				// Deferred instead of handled here; it is replayed once the next state is entered.
				pushDeferedQueue(msg);
				break;
			default:
				break;
		}
	}

}
