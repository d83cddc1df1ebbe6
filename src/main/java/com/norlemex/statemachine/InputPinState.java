/*
 * Runs the PIN-entry step of a card trade. The three read states hand over PIN requests with arg1
 * as a timeout and obj as an {amount String, CardInfo} array. getPin, getPinForIC and getPinForNFC
 * each pass one request to the device and turn its async reply into a new event on sm. handle then
 * maps those events to notifications and, for most outcomes, to standbyState. The handler and run
 * pair adds a second, app-layer time limit that is armed only when the device reply routes through
 * EVENT_APP_LAYER_INPUT_PIN.
 */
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
	 * The no-argument Handler binds to the looper of the thread that constructs this state, so run
	 * is posted back onto that thread.
	 */
	private Handler handler = new Handler();
	// 超时后发送超时消息
	private Runnable run  = new Runnable() {
		@Override
		public void run() {
			// Goes through sm instead of acting directly, so the timeout is queued in order with
			// the other events. Because exit removes this callback, it can only fire while this
			// state is current.
			sm.sendEmptyMessage(Constant.Event.EVENT_APP_LAYER_INPUT_PIN_TIMEOUT);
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
		case Constant.Event.EVENT_INPUT_PIN:
			getPin(msg);
			break;
		case Constant.Event.EVENT_INPUT_PIN_IC:
			getPinForIC(msg);
			break;
		case Constant.Event.EVENT_INPUT_PIN_NFC:
			getPinForNFC(msg);
			break;
		case Constant.Action.ACTION_APP_LAYER_PIN_SUCCESS:
			// Cancels the app-layer time limit before routing by card type. Type 0 continues as an
			// IC success and type 1 as a cipher-data success. Any other type sends nothing, which
			// leaves the machine in this state with no timer running.
			handler.removeCallbacks(run);
			CardInfo Info = (CardInfo) msg.obj;
			int cardType = Info.getCardType();
			if (cardType == 0) {
				sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_IC_SUCCESS, msg.obj);
			} else if (cardType == 1) {
				sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_SUCCESS, msg.obj);
			}
			break;
		case Constant.Action.ACTION_INTERRUPT:
			getDevice().interruptTrade();
			break;
		case Constant.Event.EVENT_APP_LAYER_INPUT_PIN_TIMEOUT:
			// The timeout produces two notifications: this one, then the trade-failure one from
			// the shared branch below, which also moves to standby.
			sm.notifyMessage(Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT);
			// 继续执行下面的错误处理
		case Constant.Action.ACTION_APP_LAYER_PIN_FAIL: 
		case Constant.Event.EVENT_INPUT_PIN_IC_FAIL:
		case Constant.Event.EVENT_IC_TRADE_FAIL:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_TRADE_FAIL);
			break;
		case Constant.Event.EVENT_LOSE_CONNECT:
			// Moves to standby and keeps the message with pushDeferedQueue instead of notifying
			// the app here.
			setTransitionToState(standbyState);
			pushDeferedQueue(msg);
			break;
		case Constant.Event.EVENT_CANCEL_SUCCESS:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_CANCEL_SUCCESS);
			break;
		case Constant.Event.EVENT_TRADE_TIMEOUT:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_TRADE_TIMEOUT);
			break;
		case Constant.Event.EVENT_INPUT_PIN_IC_SUCCESS:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_READ_IC_DATA_SUCCESS, msg.obj);
			break;
		case Constant.Event.EVENT_INPUT_PIN_SUCCESS:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_READ_CIPHER_DATA_SUCCESS, msg.obj);
			break;
		case Constant.Event.EVENT_READ_IC_DATA_USER_CONFIRM:
			// Re-sends the confirmed IC read as EVENT_INPUT_PIN_IC, keeping the timeout in arg1
			// and the {amount, CardInfo} array in obj, which is the layout getPinForIC reads.
			sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_IC, msg.arg1, 0, msg.obj);
			break;
		case Constant.Event.EVENT_APP_LAYER_INPUT_PIN:
			// Arms the app-layer limit for arg1 milliseconds before notifying the app. It is
			// removed on ACTION_APP_LAYER_PIN_SUCCESS or on exit; otherwise run raises
			// EVENT_APP_LAYER_INPUT_PIN_TIMEOUT.
			handler.postDelayed(run, msg.arg1);
			sm.notifyMessage(Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN, 0, 0, msg.obj);
			break;
		case Constant.Event.EVENT_READ_NFC_DATA_USER_CONFIRM:
			sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_NFC, msg.arg1, 0, msg.obj);
			break;
		case Constant.Event.EVENT_INPUT_PIN_NFC_SUCCESS:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_READ_NFC_DATA_SUCCESS, msg.obj);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads obj[0] as the amount and obj[1] as the CardInfo, and reports the device reply as an
	 * event. A type of 12 is checked before any code. Code 6 re-sends the original array and
	 * timeout as EVENT_APP_LAYER_INPUT_PIN, which arms the time limit; any code not listed ends as
	 * EVENT_INPUT_PIN_IC_FAIL.
	 */
	private void getPin(Message msg){
		Object[] o = (Object[]) msg.obj;
		final int timeout = msg.arg1;
		// These are final copies so the anonymous listener can capture the timeout and the array
		// for the code 6 path.
		final Object[] obj = o;
		getDevice().inputPin((CardInfo)o[1], msg.arg1, (String) o[0], new CommandListener<CardInfo>() { 
			
			@Override
			public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
				if (12 == result.type) {
					sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_SUCCESS, result.data);
				}
				else if (2 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
				}
				else if (4 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_TRADE_TIMEOUT);
				}
				else if (result.code == 1) {
					sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
				}
				else if (6 == result.code) {
					sm.sendMessage(Constant.Event.EVENT_APP_LAYER_INPUT_PIN, timeout, 0, obj);
				} else {
					sm.sendEmptyMessage(Constant.Event.EVENT_INPUT_PIN_IC_FAIL);
				}

			}
		});
	}
	
	/**
	 * Works like getPin, with two differences: success is a type of 8 and becomes
	 * EVENT_INPUT_PIN_IC_SUCCESS, and code 5 becomes EVENT_IC_TRADE_FAIL. Both failure events end
	 * in handle as a trade-failure notification and a move to standby.
	 */
	private void getPinForIC(Message msg){
		Object[] objs = (Object[]) msg.obj;
		final int timeout = msg.arg1;
		final Object[] obj = objs;
		getDevice().inputPin4IC((CardInfo)objs[1], (String)objs[0], msg.arg1, new CommandListener<CardInfo>() {
			
			@Override
			public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
				SmLog.i(result.msg);
				if (8 == result.type) {
					sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_IC_SUCCESS, result.data);
				}
				else if (2 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
				}
				else if (result.code == 1) {
					sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
				}
				else if (4 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_TRADE_TIMEOUT);
				}
				else if (5 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_IC_TRADE_FAIL);
				}
				else if (6 == result.code) {
					sm.sendMessage(Constant.Event.EVENT_APP_LAYER_INPUT_PIN, timeout, 0, obj);
				}
				else {
					sm.sendEmptyMessage(Constant.Event.EVENT_INPUT_PIN_IC_FAIL);
				}
			}
		});
	}
	
	/**
	 * Mirrors getPinForIC, except that a type-8 reply becomes EVENT_INPUT_PIN_NFC_SUCCESS, which
	 * handle turns into the NFC read-success notification.
	 */
	private void getPinForNFC(Message msg){
		Object[] objs = (Object[]) msg.obj;
		final int timeout = msg.arg1;
		final Object[] obj = objs;
		getDevice().inputPinNFC((CardInfo)objs[1], (String)objs[0], msg.arg1, new CommandListener<CardInfo>() {
			
			@Override
			public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
				SmLog.i(result.msg);
				if (8 == result.type) {
					sm.sendMessage(Constant.Event.EVENT_INPUT_PIN_NFC_SUCCESS, result.data);
				}
				else if (2 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
				}
				else if (result.code == 1) {
					sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
				}
				else if (4 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_TRADE_TIMEOUT);
				}
				else if (5 == result.code) {
					sm.sendEmptyMessage(Constant.Event.EVENT_IC_TRADE_FAIL);
				}
				else if (6 == result.code) {
					sm.sendMessage(Constant.Event.EVENT_APP_LAYER_INPUT_PIN, timeout, 0, obj);
				}
				else {
					sm.sendEmptyMessage(Constant.Event.EVENT_INPUT_PIN_IC_FAIL);
				}
			}});
		
	}
}
