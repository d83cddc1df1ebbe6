/*
 * Reads IC card data from the device and hands over to PIN entry. The transaction type is 0 for a
 * zero amount and 48 otherwise. A type-14 reply becomes a deferred user-confirm event, and a
 * type-6 reply moves to inputPinState after the configured trade delay. An interrupt is held back
 * until the state has been current for timeDelayed4Interrupt milliseconds.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.CardInfo;
import com.norlemex.device.listener.CommandListener;

/**
 * 读取IC卡数据状态
 */
public class ReadICDataState extends BaseState {

	public ReadICDataState(StateMachine sm) {
		super(sm);
	}
	
	/**
	 * Set on each entry. It is the reference point for the interrupt delay.
	 */
	private long enterTime ;
	/**
	 * The minimum time, in milliseconds, that the state must be current before an interrupt
	 * reaches the device.
	 */
	private long timeDelayed4Interrupt = 4000;
	
	@Override
	protected void enter() {
		super.enter();
		enterTime = System.currentTimeMillis();
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Event.EVENT_READ_IC_DATA:
			Object[] objs = (Object[]) msg.obj;
			final String amount = (String) objs[0];  //交易金额
			final CardInfo info = (CardInfo) objs[1];
			final int timeout = msg.arg1;
			
			// 金额为零时使用交易类型0，否则为48
			byte transType = 48;
			if ("000000000000".equals(amount)) {
				transType = 0;
			}
			
			getDevice().readerCardIcData(info,transType, amount, new CommandListener<CardInfo>() {
				
				@Override
				public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
					SmLog.i(result.msg);
					// The array is rebuilt as {amount, card data}, which is the layout
					// InputPinState.getPinForIC reads after the confirm event is re-sent.
					if (14 == result.type) {
						Object[] objs = new Object[]{amount, result.data};
						sm.sendMessage(Constant.Event.EVENT_READ_IC_DATA_USER_CONFIRM, timeout, 0, objs);
					}
					else if (6 == result.type) {
						Message msg;
						msg = Message.obtain();
						msg.what = Constant.Event.EVENT_READ_IC_DATA_DONE;
						sm.sendMessageDelayed(msg, getDevice().getCurrentConfig().getTradeDelay());
					} else if (result.type == 4) {
						if (2 == result.code) {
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
						else {
							sm.sendEmptyMessage(Constant.Event.EVENT_IC_TRADE_FAIL);
						}
					}
				}
			});
			break;
		case Constant.Action.ACTION_INTERRUPT: // 进入本状态不足设定时间时，延迟到期后再中断交易
			 // Example: if the state was entered 1500 ms ago, moreTimeHaveToWait is 4000 - 1500 =
			 // 2500. interruptTrade then runs 2500 ms later on sm.handler. At 4000 ms or more, it
			 // runs at once.
			 long timeElapsed = System.currentTimeMillis() - enterTime;
			 long moreTimeHaveToWait = timeDelayed4Interrupt - timeElapsed;
			 SmLog.e("moreTimeHaveToWait:"+moreTimeHaveToWait);
			 if (moreTimeHaveToWait > 0) {
				 sm.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getDevice().interruptTrade();
					}
				}, moreTimeHaveToWait);
			 } else {
				 getDevice().interruptTrade();
			 }
			break;
		case Constant.Event.EVENT_READ_IC_DATA_DONE:
			setTransitionToState(inputPinState);
			break;
		case Constant.Event.EVENT_LOSE_CONNECT:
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
		case Constant.Event.EVENT_READ_IC_DATA_USER_CONFIRM:
			// The confirm event is kept rather than handled here. InputPinState turns it into
			// EVENT_INPUT_PIN_IC once that state is current.
			pushDeferedQueue(msg);
			break;
		case Constant.Event.EVENT_IC_TRADE_FAIL:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_TRADE_FAIL);
			break;
		default:
			break;
		}
	}
}
