package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;

/**
 * Sends the card to the reader. On success it hands the query to cardState, and on failure it ends
 * in transState.
 */
public class CardSendState extends DeviceStates {

    public CardSendState(DeviceSession context) {
        super(context);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case 7:
                getService().pause();
                break;
            case 119:

                // msg.obj must be Object[]{ksn String, CardInfo2}. arg1 goes to sendCard and is
                // carried on to 122.
                Object[] args = (Object[]) msg.obj;
                final String ksn = (String) args[0];
                final CardInfo2 card = (CardInfo2) args[1];
                final int arg = msg.arg1;
                getService().writeLongField(card, arg, ksn, new ResultCallback<CardInfo2>() {
                    @Override
                    public void onResult(int code, CallResult<CardInfo2> result) {
                        // Code 13 is checked before any status. The args are rebuilt with the
                        // returned card and the same ksn, so 120 gets the same layout.
                        if (13 == result.code) {
                            Object[] args = new Object[]{ksn, result.data};
                            machine.sendWhatArgsObj(122, arg, 0, args);
                        } else if (1 == result.status) {
                            machine.sendWhat(125);
                        } else if (2 == result.status) {
                            machine.sendWhat(129);
                        } else if (4 == result.status) {
                            machine.sendWhat(131);
                        } else {
                            machine.sendWhat(169);
                        }
                    }
                });
                break;

            case 122:
                // 120 is sent after the transition, so cardState handles it with the same arg1 and
                // params.
                transitionTo(cardState);
                machine.sendWhatArgsObj(120, msg.arg1, 0,
                        msg.obj);
                break;
            case 125:
                transitionTo(transState);
                // The message is deferred after the transition, so transState handles 125.
                this.deferMessage(msg);
                break;

            case 129:
                transitionTo(transState);
                machine.dispatchEmpty(506);
                break;
            case 131:
                transitionTo(transState);
                machine.dispatchEmpty(512);
                break;
            case 169:
                transitionTo(transState);
                machine.dispatchEmpty(525);
                break;
        }
    }
}
