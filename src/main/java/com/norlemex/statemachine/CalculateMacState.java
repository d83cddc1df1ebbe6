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
			case 142:
				// 计算mac，成功时返回mac
				getDevice().calculateMac((String)msg.obj, new CommandListener<String>() {

					@Override
					public void onDevResponse(int reqId, AsyncResult<String> result) {
						SmLog.i(result.msg);
						if (result.type == 8) {
							sm.sendMessage(143, result.data);
						} else {
							sm.sendEmptyMessage(144);
						}
					}
					
				});
				break;
			case 144:
				SmLog.i("计算mac 失败...");
				setTransitionToState(standbyState);
				sm.notifyMessage(521);
				break;
			case 143:
				setTransitionToState(standbyState);
				sm.notifyMessage(519, msg.obj);
				break;
			// Held until the next state is entered, then replayed there.
			case 125:
				pushDeferedQueue(msg);
				break;
			default:
				break;
		}
	}

}
