package com.norlemex.statemachine;

import android.os.Handler;
import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.CardInfo;
import com.norlemex.device.listener.CommandListener;

/**
 * 输入密码状态
 */
public class InputPinState extends BaseState {
	
	/**
	 * Created with the state, so the timeout runs on the looper of the thread that built this
	 * state.
	 */
	private Handler handler = new Handler();
	// 超时后发送超时消息
	private Runnable run  = new Runnable() {
		@Override
		public void run() {
			// Case 159 below turns this into 529, then 525, and returns to standby.
			sm.sendEmptyMessage(159);
		}
	}; 
	
	public InputPinState(StateMachine sm) {
		super(sm);
	}

	/** Every way out of PIN entry goes to standby; its time limit ends with it. */
	@Override
	protected void exit() {
		handler.removeCallbacks(run);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case 120:
			getPin(msg);
			break;
		case 116:
			getPinForIC(msg);
			break;
		case 166:
			getPinForNFC(msg);
			break;
		case 15:
			// Cancel the pending PIN timeout first so it cannot fire after the card data has
			// arrived.
			handler.removeCallbacks(run);
			CardInfo Info = (CardInfo) msg.obj;
			int cardType = Info.getCardType();
			// Card type 0 ends as 118 (notify 505) and type 1 as 121 (notify 507); any other type
			// sends nothing.
			if (cardType == 0) {
				sm.sendMessage(118, msg.obj);
			} else if (cardType == 1) {
				sm.sendMessage(121, msg.obj);
			}
			break;
		case 7:
			getDevice().interruptTrade();
			break;
		case 159:
			// Falls through on purpose: a timeout sends 529 before the shared 525 and the return
			// to standby.
			sm.notifyMessage(529);
			// 继续执行下面的错误处理
		case 16: 
		case 128:
		case 139:
			setTransitionToState(standbyState);
			sm.notifyMessage(525);
			break;
		case 125:
			// Deferred rather than handled, so the next state sees 125 after the switch.
			setTransitionToState(standbyState);
			pushDeferedQueue(msg);
			break;
		case 129:
			setTransitionToState(standbyState);
			sm.notifyMessage(506);
			break;
		case 131:
			setTransitionToState(standbyState);
			sm.notifyMessage(512);
			break;
		case 118:
			setTransitionToState(standbyState);
			sm.notifyMessage(505, msg.obj);
			break;
		case 121:
			setTransitionToState(standbyState);
			sm.notifyMessage(507, msg.obj);
			break;
		case 133:
			// 133 from the IC read becomes 116 here, with the same timeout and payload.
			sm.sendMessage(116, msg.arg1, 0, msg.obj);
			break;
		case 158:
			// arg1 is the timeout in ms, passed on from the original PIN request by the code 6
			// branch.
			handler.postDelayed(run, msg.arg1);
			sm.notifyMessage(528, 0, 0, msg.obj);
			break;
		case 165:
			sm.sendMessage(166, msg.arg1, 0, msg.obj);
			break;
		case 167:
			setTransitionToState(standbyState);
			sm.notifyMessage(532, msg.obj);
			break;
		default:
			break;
		}
	}
	
	private void getPin(Message msg){
		// obj must be Object[]{amount String, CardInfo} and arg1 the timeout; inputPin takes
		// timeout before amount, unlike the IC and NFC calls.
		Object[] o = (Object[]) msg.obj;
		final int timeout = msg.arg1;
		final Object[] obj = o;
		getDevice().inputPin((CardInfo)o[1], msg.arg1, (String) o[0], new CommandListener<CardInfo>() { 
			
			@Override
			public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
				// Success is checked by type before any code, so a success result never reaches
				// the error branches.
				if (12 == result.type) {
					sm.sendMessage(121, result.data);
				}
				else if (2 == result.code) {
					sm.sendEmptyMessage(129);
				}
				else if (4 == result.code) {
					sm.sendEmptyMessage(131);
				}
				else if (result.code == 1) {
					sm.sendEmptyMessage(125);
				}
				else if (6 == result.code) {
					// Code 6 re-sends the original payload and timeout as 158 to arm the timeout.
					sm.sendMessage(158, timeout, 0, obj);
				} else {
					sm.sendEmptyMessage(128);
				}

			}
		});
	}
	
	private void getPinForIC(Message msg){
		Object[] objs = (Object[]) msg.obj;
		final int timeout = msg.arg1;
		final Object[] obj = objs;
		getDevice().inputPin4IC((CardInfo)objs[1], (String)objs[0], msg.arg1, new CommandListener<CardInfo>() {
			
			@Override
			public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
				SmLog.i(result.msg);
				if (8 == result.type) {
					sm.sendMessage(118, result.data);
				}
				else if (2 == result.code) {
					sm.sendEmptyMessage(129);
				}
				else if (result.code == 1) {
					sm.sendEmptyMessage(125);
				}
				else if (4 == result.code) {
					sm.sendEmptyMessage(131);
				}
				else if (5 == result.code) {
					sm.sendEmptyMessage(139);
				}
				else if (6 == result.code) {
					sm.sendMessage(158, timeout, 0, obj);
				}
				else {
					sm.sendEmptyMessage(128);
				}
			}
		});
	}
	
	private void getPinForNFC(Message msg){
		Object[] objs = (Object[]) msg.obj;
		final int timeout = msg.arg1;
		final Object[] obj = objs;
		getDevice().inputPinNFC((CardInfo)objs[1], (String)objs[0], msg.arg1, new CommandListener<CardInfo>() {
			
			@Override
			public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
				SmLog.i(result.msg);
				if (8 == result.type) {
					sm.sendMessage(167, result.data);
				}
				else if (2 == result.code) {
					sm.sendEmptyMessage(129);
				}
				else if (result.code == 1) {
					sm.sendEmptyMessage(125);
				}
				else if (4 == result.code) {
					sm.sendEmptyMessage(131);
				}
				else if (5 == result.code) {
					sm.sendEmptyMessage(139);
				}
				else if (6 == result.code) {
					sm.sendMessage(158, timeout, 0, obj);
				}
				else {
					sm.sendEmptyMessage(128);
				}
			}});
		
	}
}
