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
	 * Set in enter() so an interrupt can be held until 4000 ms after entering. Example: 1500 ms
	 * in, the interrupt is posted 2500 ms later.
	 */
	private long enterTime ;
	private long timeDelayed4Interrupt = 4000;
	
	@Override
	protected void enter() {
		super.enter();
		enterTime = System.currentTimeMillis();
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case 115:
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
					// 133 is deferred below and handled after 117 moves to inputPinState, where it
					// becomes 116.
					if (14 == result.type) {
						Object[] objs = new Object[]{amount, result.data};
						sm.sendMessage(133, timeout, 0, objs);
					}
					else if (6 == result.type) {
						Message msg;
						msg = Message.obtain();
						msg.what = 117;
						// Waits the configured trade delay before moving to PIN input.
						sm.sendMessageDelayed(msg, getDevice().getCurrentConfig().getTradeDelay());
					} else if (result.type == 4) {
						if (2 == result.code) {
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
						else {
							sm.sendEmptyMessage(139);
						}
					}
				}
			});
			break;
		case 7: // 进入本状态不足设定时间时，延迟到期后再中断交易
			 long timeElapsed = System.currentTimeMillis() - enterTime;
			 long moreTimeHaveToWait = timeDelayed4Interrupt - timeElapsed;
			 SmLog.e("moreTimeHaveToWait:"+moreTimeHaveToWait);
			 if (moreTimeHaveToWait > 0) {
				 ((StateMachine) sm).handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getDevice().interruptTrade();
					}
				}, moreTimeHaveToWait);
			 } else {
				 getDevice().interruptTrade();
			 }
			break;
		case 117:
			setTransitionToState(inputPinState);
			break;
		case 125:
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
		case 133:
			pushDeferedQueue(msg);
			break;
		case 139:
			setTransitionToState(standbyState);
			sm.notifyMessage(525);
			break;
		default:
			break;
		}
	}
}
