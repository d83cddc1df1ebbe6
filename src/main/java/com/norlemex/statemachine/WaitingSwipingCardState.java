/*
 * Waits for a card after a trade starts, then routes the device's answer. The amount is normalised
 * to 12 digits and sent with the timeout and pay types, and the callback's result becomes an Event
 * on the machine's queue. EVENT_WAITING_CARD_SUCCESS picks the next reading state from the card
 * kind in arg2 and passes on the timeout and the {amount, CardInfo} pair. Failures, timeouts and
 * cancels return to standbyState with a notification.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.listener.CommandListener;

public class WaitingSwipingCardState extends BaseState {
	
	public WaitingSwipingCardState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Event.EVENT_START_WAITING_CARD:
			// 开始执行后续状态的内容
			final String amount=(String) msg.obj;
			String newAmount="";
			//amount若不足12位，则前面补0
			if(amount.length()<=12){
				int len=12-amount.length();
				newAmount=amount;
				for(int i=0;i<len;i++){
					newAmount="0"+newAmount;
				}
			}else{
				newAmount=amount.substring(amount.length()-12, amount.length());
			}
			final String paddedAmount=newAmount;
			final int timeout=msg.arg1;
			final int supportPayType=msg.arg2;
			getDevice().startWaitingCard(timeout,newAmount,supportPayType,new CommandListener<CardInfo>() {
				
				@Override
				public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
					SmLog.i(result.msg);
					
					// Type 3 with code 800 sends no event. Any other code becomes arg2 of the
					// success event, with the timeout as arg1 and obj as {paddedAmount, CardInfo}.
					if (3 == result.type) {
						if(800 != result.code){
							Object [] objs = {paddedAmount,result.data};
							sm.sendMessage(Constant.Event.EVENT_WAITING_CARD_SUCCESS, timeout, result.code, objs);
						}
					} else {
						if(2 == result.code){
							sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
						}else if(4 == result.code){
							sm.sendEmptyMessage(Constant.Event.EVENT_TRADE_TIMEOUT);
						} else if(result.code == 1){
							sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
						} else {
							sm.sendEmptyMessage(Constant.Event.EVENT_WAITING_CARD_FAIL);
						}
					}
				}
			});
			break;
		case Constant.Event.EVENT_WAITING_CARD_SUCCESS:
			int nextEvent;
			// arg2 0 leads to readICDataState with EVENT_READ_IC_DATA, and 1 leads to
			// readCipherDataState with EVENT_READ_CIPHER_DATA. Both forward the timeout and the
			// {amount, CardInfo} pair and report arg2 as the card kind.
			if(msg.arg2 == 0) {
				setTransitionToState(readICDataState);
				nextEvent = Constant.Event.EVENT_READ_IC_DATA;
				sm.sendMessage(nextEvent, msg.arg1, 0, msg.obj);
				sm.notifyMessage(Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS,0,msg.arg2);
			} else if(msg.arg2 == 1){
				setTransitionToState(readCipherDataState);
				nextEvent = Constant.Event.EVENT_READ_CIPHER_DATA;
				sm.sendMessage(nextEvent, msg.arg1, 0, msg.obj);
				sm.notifyMessage(Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS,0,msg.arg2);
			} else if(msg.arg2 == -2){
				// For -2, only these two device types continue, and they go to readCipherDataState
				// with EVENT_READ_NFC_DATA rather than the cipher event.
				if(getDevice().getDeviceType()==DeviceType.DEV_TYPE_GWV_206 || getDevice().getDeviceType()==DeviceType.DEV_TYPE_TY_71249){
					// 这两类设备在此情况下仍继续读取卡片数据
					setTransitionToState(readCipherDataState);
					nextEvent = Constant.Event.EVENT_READ_NFC_DATA;
					sm.sendMessage(nextEvent, msg.arg1, 0, msg.obj);
					sm.notifyMessage(Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS,0,msg.arg2);
				}else{
					SmLog.i("WAITING_CARD_SUCCESS_BUT_NOT_SUPPORTED");
					// Unsupported outcome: the trade is stopped on the device, and listeners get
					// the CardInfo from index 1 of the pair.
					getDevice().interruptTrade();
					setTransitionToState(standbyState);
					sm.notifyMessage(Constant.Notify.NOTIFY_WAITING_CARD_FAIL, (CardInfo) ((Object[])msg.obj)[1]);
				}
			} else {
				SmLog.i("WAITING_CARD_SUCCESS_BUT_NOT_SUPPORTED");
				getDevice().interruptTrade();
				setTransitionToState(standbyState);
				sm.notifyMessage(Constant.Notify.NOTIFY_WAITING_CARD_FAIL, (CardInfo) ((Object[])msg.obj)[1]);
			}
			break;
		case Constant.Event.EVENT_TRADE_TIMEOUT:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_TRADE_TIMEOUT);
			break;
		case Constant.Event.EVENT_CANCEL_SUCCESS:
			// 回到待机状态
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_CANCEL_SUCCESS);
			break;
		case Constant.Action.ACTION_DISCONNECT:
			pushDeferedQueue(msg);
			break;
		case Constant.Action.ACTION_INTERRUPT:
			getDevice().interruptTrade();
			break;
		case Constant.Event.EVENT_WAITING_CARD_FAIL:
			SmLog.i("EVENT_WAITING_CARD_FAIL");
			setTransitionToState(standbyState);
			// Sent without obj, so onWaitingCardFail receives null here, unlike the
			// unsupported-card path above.
			sm.notifyMessage(Constant.Notify.NOTIFY_WAITING_CARD_FAIL);
			break;
		case Constant.Event.EVENT_LOSE_CONNECT:
			setTransitionToState(standbyState);
			pushDeferedQueue(msg);
			break;
		case Constant.Event.EVENT_READING_IC_CARD_FOR_V1:
			sm.notifyMessage(Constant.Notify.NOTIFY_READING_IC_CARD_FOR_V1);
			break;
		}
	}

}
