/*
 * Reads a card's contactless data while holding back any cancel until four seconds after the state
 * begins. processDeferred records the start time, and each interrupt measures from it: the pause
 * is sent now or posted for the remaining wait. A successful read sends a confirm event that this
 * state defers to the next one. A delayed done event moves the machine to cardPaymentState. Reader
 * failures are turned into cancel, timeout, lost-connect or trade-fail events, and each of these
 * ends in idleState.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

/**
 * Reads the contactless card data. A cancel (7) reaches the reader no sooner than timeoutMillis
 * after startTime.
 */
public class DelayedTransferState extends DeviceStates {

    /**
     * Minimum cancel wait in milliseconds, 4 * 1000 = 4000.
     */
    private long timeoutMillis = 4 * 1000;
    /**
     * Written only by processDeferred and zero until its first call.
     */
    private long startTime;

    public DelayedTransferState(DeviceSession context) {
        super(context);
    }

    @Override
    protected void processDeferred() {
        super.processDeferred();
        // The deferred messages are only queued (at the front) here and run after this returns,
        // so a deferred 7 already measures from the startTime set below.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case Constant.Action.ACTION_INTERRUPT:
                // cancel only after the minimum wait has passed
                long timeSpendMs = System.currentTimeMillis() - startTime;
                // For example, 3000 ms spent gives 4000 - 3000 = 1000, so the pause is posted one
                // second later. A spend of 4500 ms gives -500, and the pause runs now.
                long moreTimeHaveToWait = timeoutMillis - timeSpendMs;
                StateLogger.logSevere("moreTimeHaveToWait:" + moreTimeHaveToWait);
                if (moreTimeHaveToWait > 0) {
                    machine.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getService().pause();
                        }
                    }, moreTimeHaveToWait);
                } else {
                    getService().pause();
                }
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                transitionTo(idleState);
                // The transition comes before deferring, so idleState receives the lost
                // connection.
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
            case Constant.Event.EVENT_READ_NFC_DATA:
                // msg.obj must be Object[]{amount String, CardInfo2}. A null or short array throws
                // before the reader is called.
                Object[] args = (Object[]) msg.obj;
                final String amount = (String) args[0];
                final CardInfo2 card = (CardInfo2) args[1];
                final int arg = msg.arg1;

                int enccmd;
                // equals is called on the literal, so a null amount does not throw. Any amount
                // other than twelve zeros, null included, selects 0x30.
                if (!"000000000000".equals(amount)) {
                    enccmd = 0x30;
                } else {
                    enccmd = 0x00;
                }
                // The amount and command go to the reader, and the outcome arrives only through
                // the callback.
                getService().readerCardNFCData(card, (byte) enccmd, amount,
                        new ResultCallback<CardInfo2>() {
                            @Override
                            public void onResult(int errorCode, CallResult<CardInfo2> callResult) {
                                StateLogger.logInfo(callResult.message);
                                // Code 21 sends {amount, data} as 165 with the same arg. This state
                                // defers 165, so the next state receives it.
                                if (21 == callResult.code) {
                                    Object[] args = new Object[]{amount, callResult.data};
                                    machine.sendWhatArgsObj(Constant.Event.EVENT_READ_NFC_DATA_USER_CONFIRM, arg, 0, args);
                                } else if (20 == callResult.code) {
                                    // Code 20 waits the reader timer's delay, and then 164 moves
                                    // to cardPaymentState.
                                    Message delayed = Message.obtain();
                                    delayed.what = Constant.Event.EVENT_READ_NFC_DATA_DONE;
                                    machine.sendMessageDelayed(delayed, getService().getSession().getTradeDelay());
                                } else if (callResult.code == 4) {
                                    // For code 4 the status gives the reason: 2 cancels, 1 is a
                                    // lost connection and 4 times out. Codes other than 21, 20 and
                                    // 4 send nothing.
                                    if (2 == callResult.status) {
                                        machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                                    } else if (callResult.status == 1) {
                                        machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                                    } else if (4 == callResult.status) {
                                        machine.sendWhat(Constant.Event.EVENT_TRADE_TIMEOUT);
                                    } else if (5 == callResult.status) {
                                        // Status 5 and any other status both send 168, which this
                                        // state's own case ends with a trade-fail notice.
                                        machine.sendWhat(168);
                                    } else {
                                        machine.sendWhat(168);
                                    }
                                }
                            }
                        });
                break;
            case Constant.Event.EVENT_READ_NFC_DATA_DONE:
                transitionTo(cardPaymentState);
                break;
            case Constant.Event.EVENT_READ_NFC_DATA_USER_CONFIRM:
                // Held until the state changes, so cardPaymentState gets the contactless data and
                // starts contactless PIN input.
                this.deferMessage(msg);
                break;
            case 168:
                transitionTo(idleState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_TRADE_FAIL);
                break;
        }
    }
}
