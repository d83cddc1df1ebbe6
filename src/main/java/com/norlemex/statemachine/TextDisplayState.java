/*
 * Shows text on the device. EVENT_DISPLAY shows obj for arg1 and turns the device's reply into a
 * machine event, and EVENT_TEXT_DISPLAY_RESULT then returns to standbyState whatever its arg1.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.listener.CommandListener;

public class TextDisplayState extends BaseState {

	public TextDisplayState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		
		case Constant.Event.EVENT_LOSE_CONNECT:
			setTransitionToState(standbyState);
			pushDeferedQueue(msg);
			break;
		case Constant.Event.EVENT_DISPLAY:
			getDevice().display(msg.obj.toString(),msg.arg1,new CommandListener<Void>() {

				@Override
				public void onDevResponse(int reqId, AsyncResult<Void> result) {
					SmLog.i(result.msg);
					// Reply type 18 reports arg1 0. Otherwise code 2 becomes EVENT_CANCEL_SUCCESS,
					// code 1 becomes EVENT_LOSE_CONNECT, and any other code reports arg1 1.
					if (18 == result.type) {
						sm.sendMessage(Constant.Event.EVENT_TEXT_DISPLAY_RESULT,0,0);
					} else {
						if(2 == result.code){
							sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
						}else if(result.code == 1){
							sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
						} else{
							sm.sendMessage(Constant.Event.EVENT_TEXT_DISPLAY_RESULT,1,0);
						}
					}
				}
			});
			break;
		case Constant.Event.EVENT_TEXT_DISPLAY_RESULT:
			setTransitionToState(standbyState);
			break;
		}
	}

}
