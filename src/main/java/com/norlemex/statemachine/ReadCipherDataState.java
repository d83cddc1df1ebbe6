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
		case 119:
			// obj must be Object[]{amount String, CardInfo}; arg1 is the timeout and is carried to
			// the PIN step.
			Object[] objs = (Object[]) msg.obj;
			final String amount = (String) objs[0];  //交易金额
			CardInfo info = (CardInfo) objs[1];
			final int timeout = msg.arg1;
			getDevice().readerCardDataCipher(info, timeout,amount, new CommandListener<CardInfo>() {
				
				@Override
				public void onDevResponse(int reqId,  AsyncResult<CardInfo> result) {
					if (13 == result.type) {
						// Repack in the same {amount, CardInfo} layout that getPin in
						// inputPinState reads.
						Object[] objs = new Object[]{amount, result.data};
						sm.sendMessage(122, timeout, 0, objs);
					}
					else if (1 == result.code) {
						sm.sendEmptyMessage(125);
					}
					else if (2 == result.code) {
						sm.sendEmptyMessage(129);
					}
					else if (4 == result.code) {
						sm.sendEmptyMessage(131);
					}
					else {
						sm.sendEmptyMessage(139);									
					}				
				}
			});
			break;
		case 122:
			// Switch before sending 120, since this state has no case for 120.
			setTransitionToState(inputPinState);
			sm.sendMessage(120, msg.arg1, 0, msg.obj);
			break; 
		case 7:
			getDevice().interruptTrade();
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
		case 139:
			setTransitionToState(standbyState);
			sm.notifyMessage(525);
			break;
		case 162 : {
            // Reuses the objs variable declared in case 119, which shares the switch scope.
            objs = (Object[]) msg.obj;
            final String amountN = (String) objs[0];
            CardInfo infoN = (CardInfo) objs[1];
            final int timeoutN = msg.arg1;
            
            // 金额为零时使用交易类型0，否则为48
            byte transType = 48;
            // Exact string match: "0" or an amount of another length takes type 48.
            if ("000000000000".equals(amountN)) {
                transType = 0;
            }

            getDevice().readerCardNFCData(infoN, transType , amountN, new CommandListener<CardInfo>() {

                @Override
                public void onDevResponse(int reqId, AsyncResult<CardInfo> result) {
                    SmLog.i(result.msg);
                    // 165 is deferred below until 164 moves to inputPinState, where it becomes
                    // 166; the two may arrive in either order.
                    if (21 == result.type) {
                        Object[] objs = new Object[] { amountN, result.data };
                        sm.sendMessage(165, timeoutN, 0, objs);
                    }
                    else if (20 == result.type){
                        Message msg;
                        msg = Message.obtain();
                        msg.what = 164;
                        // Waits the configured trade delay before moving to PIN input.
                        sm.sendMessageDelayed(msg, getDevice().getCurrentConfig().getTradeDelay());
                    }
                    
                    else if (result.type == 4) {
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
        }
		case 164:
			setTransitionToState(inputPinState);
			break;
		case 165:
			pushDeferedQueue(msg);
			break;
		default:
			break;
		}
	}
}
