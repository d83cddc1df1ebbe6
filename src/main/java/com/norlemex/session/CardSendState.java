package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

/**
 * Reads the card's encrypted track data from the reader. On success it hands the PIN input to
 * cardPaymentState, and on failure it ends in idleState.
 */
public class CardSendState extends DeviceStates {

    public CardSendState(DeviceSession context) {
        super(context);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case Constant.Action.ACTION_INTERRUPT:
                getService().pause();
                break;
            case Constant.Event.EVENT_READ_CIPHER_DATA:

                // msg.obj must be Object[]{amount String, CardInfo2}. arg1 goes to sendCard and is
                // carried on to 122.
                Object[] args = (Object[]) msg.obj;
                final String amount = (String) args[0];
                final CardInfo2 card = (CardInfo2) args[1];
                final int arg = msg.arg1;
                getService().readerCardDataCipher(card, arg, amount, new ResultCallback<CardInfo2>() {
                    @Override
                    public void onResult(int code, CallResult<CardInfo2> result) {
                        // Code 13 is checked before any status. The args are rebuilt with the
                        // returned card and the same amount, so 120 gets the same layout.
                        if (13 == result.code) {
                            Object[] args = new Object[]{amount, result.data};
                            machine.sendWhatArgsObj(Constant.Event.EVENT_READ_CIPHER_DATA_SUCCESS, arg, 0, args);
                        } else if (1 == result.status) {
                            machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                        } else if (2 == result.status) {
                            machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                        } else if (4 == result.status) {
                            machine.sendWhat(Constant.Event.EVENT_TRADE_TIMEOUT);
                        } else {
                            machine.sendWhat(169);
                        }
                    }
                });
                break;

            case Constant.Event.EVENT_READ_CIPHER_DATA_SUCCESS:
                // 120 is sent after the transition, so cardPaymentState handles it with the same
                // arg1 and params.
                transitionTo(cardPaymentState);
                machine.sendWhatArgsObj(Constant.Event.EVENT_INPUT_PIN, msg.arg1, 0,
                        msg.obj);
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                transitionTo(idleState);
                // The message is deferred after the transition, so idleState handles 125.
                this.deferMessage(msg);
                break;

            case Constant.Event.EVENT_CANCEL_SUCCESS:
                transitionTo(idleState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_CANCEL_SUCCESS);
                break;
            case Constant.Event.EVENT_TRADE_TIMEOUT:
                transitionTo(idleState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_TRADE_TIMEOUT);
                break;
            case 169:
                transitionTo(idleState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_TRADE_FAIL);
                break;
        }
    }
}
