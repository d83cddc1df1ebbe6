/*
 * Collects the PIN for a card whose data has already been read, then returns to idleState with one
 * client notification. Three entry events start magnetic, IC or contactless PIN input on the
 * service. Each callback maps the reader's code and status to an event that this state handles on
 * a later pass: success, cancel, timeout, lost connection, app-layer PIN entry or failure. When
 * the reader asks for app-layer PIN entry, the client is notified and a handler timer starts. The
 * client then answers with a success or fail action, or the timer ends the trade. Every terminal
 * event transitions to idleState, and onExit clears the timer.
 */
package com.norlemex.session;

import android.os.Handler;
import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

/**
 * Asks the reader for the PIN of a magnetic, IC or contactless card and reports the result.
 */
public class CardPaymentState extends DeviceStates {

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the state, so the
     * timer runs there.
     */
    private Handler handler = new Handler();
    /**
     * Posted by 158 and removed by a card result (15) or on leaving the state. If it fires first,
     * it sends 159, which reports 529 and then ends like the other failures.
     */
    private Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            machine.sendWhat(Constant.Event.EVENT_APP_LAYER_INPUT_PIN_TIMEOUT);
        }
    };

    public CardPaymentState(DeviceSession context) {
        super(context);
    }

    @Override
    protected void onExit() {
        // removeCallbacks drops every posted copy of the timer, so none can fire into a later
        // state, whichever event caused the exit.
        handler.removeCallbacks(delayedRunnable);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case Constant.Action.ACTION_INTERRUPT:
                // Only asks the service to pause. No transition or notice happens here.
                getService().pause();
                break;
            case Constant.Action.ACTION_APP_LAYER_PIN_SUCCESS:
                // The timer is removed first, so a timeout cannot follow the client's answer.
                handler.removeCallbacks(delayedRunnable);
                CardInfo2 card = (CardInfo2) msg.obj;
                // Card type 0 takes the IC success path and type 1 the magnetic one. Any other
                // type sends nothing and leaves the state waiting, with the timer already cleared.
                int cardType = card.getCardType();
                if (cardType == 0) {
                    machine.sendWhatObj(Constant.Event.EVENT_INPUT_PIN_IC_SUCCESS, msg.obj);
                } else if (cardType == 1) {
                    machine.sendWhatObj(Constant.Event.EVENT_INPUT_PIN_SUCCESS, msg.obj);
                }
                break;
            case Constant.Event.EVENT_APP_LAYER_INPUT_PIN_TIMEOUT:
                // the delayed wait ran out: report it, then end like the other failures
                machine.dispatchEmpty(Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT);
            case Constant.Action.ACTION_APP_LAYER_PIN_FAIL:
            case Constant.Event.EVENT_INPUT_PIN_IC_FAIL:
            case Constant.Event.EVENT_IC_TRADE_FAIL:
                // All failure kinds share this ending: the transition first, then one trade-fail
                // notice.
                transitionTo(idleState);
                machine.dispatchEmpty(Constant.Notify.NOTIFY_TRADE_FAIL);
                break;
            case Constant.Event.EVENT_INPUT_PIN_IC:
                inputPinIc(msg);
                break;
            case Constant.Event.EVENT_INPUT_PIN_IC_SUCCESS:
                transitionTo(idleState);
                machine.dispatchObject(Constant.Notify.NOTIFY_READ_IC_DATA_SUCCESS, msg.obj);
                break;
            case Constant.Event.EVENT_INPUT_PIN:
                inputPin(msg);
                break;
            case Constant.Event.EVENT_INPUT_PIN_SUCCESS:
                transitionTo(idleState);
                machine.dispatchObject(Constant.Notify.NOTIFY_READ_CIPHER_DATA_SUCCESS, msg.obj);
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
            case Constant.Event.EVENT_READ_IC_DATA_USER_CONFIRM:
                // 133 is sent again as 116 with the same timeout and params, so the IC PIN input
                // starts here.
                machine.sendWhatArgsObj(Constant.Event.EVENT_INPUT_PIN_IC, msg.arg1, 0, msg.obj);
                break;
            case Constant.Event.EVENT_APP_LAYER_INPUT_PIN:
                // arg1 is the delay in milliseconds, the same timeout the PIN call received. For
                // example, 60000 gives the client one minute before the timeout event is sent.
                handler.postDelayed(delayedRunnable, msg.arg1);
                // The params array, holding the amount and the card, goes to the client with both
                // args zero.
                machine.dispatchArgsWithObject(Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN, 0, 0, msg.obj);
                break;
            case Constant.Event.EVENT_READ_NFC_DATA_USER_CONFIRM:
                // 165 is sent again as 166 with the same timeout and params, so the contactless PIN
                // input starts here.
                machine.sendWhatArgsObj(Constant.Event.EVENT_INPUT_PIN_NFC, msg.arg1, 0, msg.obj);
                break;
            case Constant.Event.EVENT_INPUT_PIN_NFC:
                inputPinNfc(msg);
                break;
            case Constant.Event.EVENT_INPUT_PIN_NFC_SUCCESS:
                transitionTo(idleState);
                machine.dispatchObject(Constant.Notify.NOTIFY_READ_NFC_DATA_SUCCESS, msg.obj);
                break;

            // Any other event is dropped, not deferred.
            default:
                break;
        }
    }

    /**
     * msg.obj must be Object[]{amount String, CardInfo2}, and arg1 is the timeout. inputPin takes
     * the timeout before the amount, while inputPinIc and inputPinNfc take it after.
     */
    private void inputPin(Message msg) {
        // A null or too-short params array throws here, before the service is called.
        final Object[] params = (Object[]) msg.obj;
        final int timeout = msg.arg1;
        CardInfo2 card = (CardInfo2) params[1];
        getService().inputPin(card, msg.arg1, (String) params[0], new ResultCallback<CardInfo2>() {
            @Override
            public void onResult(int code, CallResult<CardInfo2> result) {
                // Code 12 is checked before any status. Status 2 cancels, 4 times out, 1 is a lost
                // connection and 6 switches to app-layer PIN entry. Anything else reaches the
                // shared trade-fail ending.
                if (12 == result.code) {
                    machine.sendWhatObj(Constant.Event.EVENT_INPUT_PIN_SUCCESS, result.data);
                } else if (2 == result.status) {
                    machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                } else if (4 == result.status) {
                    machine.sendWhat(Constant.Event.EVENT_TRADE_TIMEOUT);
                } else if (result.status == 1) {
                    machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                } else if (6 == result.status) {
                    // The original timeout and params are passed on, so the app-layer timer and
                    // the client get the same values.
                    machine.sendWhatArgsObj(Constant.Event.EVENT_APP_LAYER_INPUT_PIN, timeout, 0, params);
                } else {
                    machine.sendWhat(Constant.Event.EVENT_INPUT_PIN_IC_FAIL);
                }
            }
        });
    }

    /**
     * Uses the same params layout as inputPin. Code 8 is checked before any status, and status 5
     * goes through 139 to the shared failure path.
     */
    private void inputPinIc(Message msg) {
        final Object[] params = (Object[]) msg.obj;
        final int timeout = msg.arg1;
        CardInfo2 card = (CardInfo2) params[1];
        getService().inputPin4IC(card, (String) params[0], msg.arg1, new ResultCallback<CardInfo2>() {
            @Override
            public void onResult(int code, CallResult<CardInfo2> result) {
                StateLogger.logInfo(result.message);
                // Status 2 cancels, 1 is a lost connection and 4 times out. Status 5 and any
                // unlisted status both end with a trade-fail notice, and 6 starts app-layer PIN
                // entry.
                if (8 == result.code) {
                    machine.sendWhatObj(Constant.Event.EVENT_INPUT_PIN_IC_SUCCESS, result.data);
                } else if (result.status == 2) {
                    machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                } else if (result.status == 1) {
                    machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                } else if (result.status == 4) {
                    machine.sendWhat(Constant.Event.EVENT_TRADE_TIMEOUT);
                } else if (result.status == 5) {
                    machine.sendWhat(Constant.Event.EVENT_IC_TRADE_FAIL);
                } else if (result.status == 6) {
                    // The timeout captured before the call becomes arg1, which sets the delay of
                    // the app-layer timer.
                    machine.sendWhatArgsObj(Constant.Event.EVENT_APP_LAYER_INPUT_PIN, timeout, 0, params);
                } else {
                    machine.sendWhat(Constant.Event.EVENT_INPUT_PIN_IC_FAIL);
                }
            }
        });
    }

    /**
     * Mirrors inputPinIc, except that success sends 167, which reports 532.
     */
    private void inputPinNfc(Message msg) {
        final Object[] params = (Object[]) msg.obj;
        final int timeout = msg.arg1;
        CardInfo2 card = (CardInfo2) params[1];
        getService().inputPinNFC(card, (String) params[0], msg.arg1, new ResultCallback<CardInfo2>() {
            @Override
            public void onResult(int code, CallResult<CardInfo2> result) {
                StateLogger.logInfo(result.message);
                // Statuses map the same way as in inputPinIc, so a failed contactless read shares
                // the IC failure events.
                if (8 == result.code) {
                    machine.sendWhatObj(Constant.Event.EVENT_INPUT_PIN_NFC_SUCCESS, result.data);
                } else if (result.status == 2) {
                    machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                } else if (result.status == 1) {
                    machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                } else if (result.status == 4) {
                    machine.sendWhat(Constant.Event.EVENT_TRADE_TIMEOUT);
                } else if (result.status == 5) {
                    machine.sendWhat(Constant.Event.EVENT_IC_TRADE_FAIL);
                } else if (result.status == 6) {
                    machine.sendWhatArgsObj(Constant.Event.EVENT_APP_LAYER_INPUT_PIN, timeout, 0, params);
                } else {
                    machine.sendWhat(Constant.Event.EVENT_INPUT_PIN_IC_FAIL);
                }
            }
        });
    }
}
