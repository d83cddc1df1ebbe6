/*
 * Reads card data from the device, either the magnetic cipher data or the NFC data, before PIN
 * entry. A cipher read that succeeds repacks {amount, card data}, moves to inputPinState and sends
 * EVENT_INPUT_PIN with the same timeout. The NFC path instead keeps the user-confirm event with
 * pushDeferedQueue and moves to inputPinState only after the configured trade delay. Cancel,
 * timeout, failure and lost-connection replies each return to standbyState.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.CardInfo;
import com.norlemex.device.listener.CommandListener;

/**
 * 读取密文数据状态
 */
public class ReadCipherDataState extends BaseState {

	public ReadCipherDataState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Event.EVENT_READ_CIPHER_DATA:
			Object[] objs = (Object[]) msg.obj;
			final String amount = (String) objs[0];  //交易金额
			CardInfo info = (CardInfo) objs[1];
			final int timeout = msg.arg1;
			// The amount is passed to the device and also captured, so it can be put back into the
			// array for the PIN step.
			getDevice().readerCardDataCipher(info, timeout,amount, new CommandListener<CardInfo>() {
				
				@Override
				public void onDevResponse(int reqId,  AsyncResult<CardInfo> result) {
					if (13 == result.type) {
						// Builds a new array holding the amount and the card data returned by the
						// device, because InputPinState.getPin reads obj[0] and obj[1] in that
						// order.
						Object[] objs = new Object[]{amount, result.data};
						sm.sendMessage(Constant.Event.EVENT_READ_CIPHER_DATA_SUCCESS, timeout, 0, objs);
					}
					else if (1 == result.code) {
						sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
					}
					else if (2 == result.code) {
						sm.sendEmptyMessage(Constant.Event.EVENT_CANCEL_SUCCESS);
					}
					else if (4 == result.code) {
						sm.sendEmptyMessage(Constant.Event.EVENT_TRADE_TIMEOUT);
					}
					else {
						sm.sendEmptyMessage(Constant.Event.EVENT_IC_TRADE_FAIL);									
					}				
				}
			});
			break;
		case Constant.Event.EVENT_READ_CIPHER_DATA_SUCCESS:
			// The transition is set before EVENT_INPUT_PIN is sent, and InputPinState has the
			// handler for that event. The timeout travels in arg1 and the array in obj.
			setTransitionToState(inputPinState);
			sm.sendMessage(Constant.Event.EVENT_INPUT_PIN, msg.arg1, 0, msg.obj);
			break; 
		case Constant.Action.ACTION_INTERRUPT:
			getDevice().interruptTrade();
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
		case Constant.Event.EVENT_IC_TRADE_FAIL:
			setTransitionToState(standbyState);
			sm.notifyMessage(Constant.Notify.NOTIFY_TRADE_FAIL);
			break;
		case Constant.Event.EVENT_READ_NFC_DATA : {
            objs = (Object[]) msg.obj;
            final String amountN = (String) objs[0];
            CardInfo infoN = (CardInfo) objs[1];
            final int timeoutN = msg.arg1;
            
            // 金额为零时使用交易类型0，否则为48
            byte transType = 48;
            if ("000000000000".equals(amountN)) {
                transType = 0;
            }

            // For a zero amount, transType is 0; for an amount such as "000000001000" it stays 48.
            // Unlike the cipher read, this call is not given the timeout. timeoutN is only carried
            // forward into the confirm event.
            getDevice().readerCardNFCData(infoN, transType , amountN, new CommandListener<CardInfo>() {

                @Override
                public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
                    SmLog.i(result.msg);
                    // A type-21 reply becomes EVENT_READ_NFC_DATA_USER_CONFIRM. A type-20 reply
                    // schedules EVENT_READ_NFC_DATA_DONE after the device config's trade delay.
                    if (21 == result.type) {
                        Object[] objs = new Object[] { amountN, result.data };
                        sm.sendMessage(Constant.Event.EVENT_READ_NFC_DATA_USER_CONFIRM, timeoutN, 0, objs);
                    }
                    else if (20 == result.type){
                        Message msg;
                        msg = Message.obtain();
                        msg.what = Constant.Event.EVENT_READ_NFC_DATA_DONE;
                        sm.sendMessageDelayed(msg, getDevice().getCurrentConfig().getTradeDelay());
                    }
                    
                    else if (result.type == 4) {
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
        }
		case Constant.Event.EVENT_READ_NFC_DATA_DONE:
			setTransitionToState(inputPinState);
			break;
		case Constant.Event.EVENT_READ_NFC_DATA_USER_CONFIRM:
			// The confirm event is kept rather than handled here. InputPinState has a case that
			// turns it into EVENT_INPUT_PIN_NFC.
			pushDeferedQueue(msg);
			break;
		default:
			break;
		}
	}
}
