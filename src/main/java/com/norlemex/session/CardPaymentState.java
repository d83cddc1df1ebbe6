package com.norlemex.session;

import android.os.Handler;
import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;

/**
 * Runs the payment, query and refund commands on the reader and reports their results.
 */
public class CardPaymentState extends DeviceStates {

    /**
     * A Handler built with no Looper argument is bound to the Looper of the thread that builds
     * this state, so the runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted by 158 and removed by a card result (15) or on leaving the state. If it fires first,
     * it sends 159, which reports 529 and then ends like the other failures.
     */
    private Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            machine.sendWhat(159);
        }
    };

    public CardPaymentState(DeviceSession context) {
        super(context);
    }

    @Override
    protected void onExit() {
        handler.removeCallbacks(delayedRunnable);
    }

    @Override
    public void processMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case 7:
                getService().pause();
                break;
            case 15:
                // Removing the wait first keeps 159 from firing after the card has already been
                // handled.
                handler.removeCallbacks(delayedRunnable);
                CardInfo2 card = (CardInfo2) msg.obj;
                int cardType = card.getCardType();
                // A card type other than 0 or 1 sends nothing, so the state does not change.
                if (cardType == 0) {
                    machine.sendWhatObj(118, msg.obj);
                } else if (cardType == 1) {
                    machine.sendWhatObj(121, msg.obj);
                }
                break;
            case 159:
                // the delayed wait ran out: report it, then end like the other failures
                machine.dispatchEmpty(529);
            case 16:
            case 128:
            case 139:
                transitionTo(transState);
                machine.dispatchEmpty(525);
                break;
            case 116:
                startPayment(msg);
                break;
            case 118:
                transitionTo(transState);
                machine.dispatchObject(505, msg.obj);
                break;
            case 120:
                startQuery(msg);
                break;
            case 121:
                transitionTo(transState);
                machine.dispatchObject(507, msg.obj);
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
            case 133:
                // 133 is sent again as 116 with the same timeout and params, so the payment starts
                // here.
                machine.sendWhatArgsObj(116, msg.arg1, 0, msg.obj);
                break;
            case 158:
                handler.postDelayed(delayedRunnable, msg.arg1);
                machine.dispatchArgsWithObject(528, 0, 0, msg.obj);
                break;
            case 165:
                // 165 is sent again as 166 with the same timeout and params, so the refund starts
                // here.
                machine.sendWhatArgsObj(166, msg.arg1, 0, msg.obj);
                break;
            case 166:
                startRefund(msg);
                break;
            case 167:
                transitionTo(transState);
                machine.dispatchObject(532, msg.obj);
                break;

            default:
                break;
        }
    }

    /**
     * msg.obj must be Object[]{ksn String, CardInfo2}, and arg1 is the timeout. query takes the
     * timeout before the ksn, while pay and refund take it after.
     */
    private void startQuery(Message msg) {
        final Object[] params = (Object[]) msg.obj;
        final int timeout = msg.arg1;
        CardInfo2 card = (CardInfo2) params[1];
        getService().readLongField(card, msg.arg1, (String) params[0], new ResultCallback<CardInfo2>() {
            @Override
            public void onResult(int code, CallResult<CardInfo2> result) {
                // The code is checked before any status, so code 12 wins whatever the status is.
                // Status 6 sends the same params and timeout back as 158.
                if (12 == result.code) {
                    machine.sendWhatObj(121, result.data);
                } else if (2 == result.status) {
                    machine.sendWhat(129);
                } else if (4 == result.status) {
                    machine.sendWhat(131);
                } else if (result.status == 1) {
                    machine.sendWhat(125);
                } else if (6 == result.status) {
                    machine.sendWhatArgsObj(158, timeout, 0, params);
                } else {
                    machine.sendWhat(128);
                }
            }
        });
    }

    /**
     * Uses the same params layout as startQuery. Code 8 is checked before any status, and status 5
     * goes through 139 to the shared failure path.
     */
    private void startPayment(Message msg) {
        final Object[] params = (Object[]) msg.obj;
        final int timeout = msg.arg1;
        CardInfo2 card = (CardInfo2) params[1];
        getService().writeStringField(card, (String) params[0], msg.arg1, new ResultCallback<CardInfo2>() {
            @Override
            public void onResult(int code, CallResult<CardInfo2> result) {
                StateLogger.logInfo(result.message);
                if (8 == result.code) {
                    machine.sendWhatObj(118, result.data);
                } else if (result.status == 2) {
                    machine.sendWhat(129);
                } else if (result.status == 1) {
                    machine.sendWhat(125);
                } else if (result.status == 4) {
                    machine.sendWhat(131);
                } else if (result.status == 5) {
                    machine.sendWhat(139);
                } else if (result.status == 6) {
                    machine.sendWhatArgsObj(158, timeout, 0, params);
                } else {
                    machine.sendWhat(128);
                }
            }
        });
    }

    /**
     * Mirrors startPayment, except that success sends 167, which reports 532.
     */
    private void startRefund(Message msg) {
        final Object[] params = (Object[]) msg.obj;
        final int timeout = msg.arg1;
        CardInfo2 card = (CardInfo2) params[1];
        getService().readStringField(card, (String) params[0], msg.arg1, new ResultCallback<CardInfo2>() {
            @Override
            public void onResult(int code, CallResult<CardInfo2> result) {
                StateLogger.logInfo(result.message);
                if (8 == result.code) {
                    machine.sendWhatObj(167, result.data);
                } else if (result.status == 2) {
                    machine.sendWhat(129);
                } else if (result.status == 1) {
                    machine.sendWhat(125);
                } else if (result.status == 4) {
                    machine.sendWhat(131);
                } else if (result.status == 5) {
                    machine.sendWhat(139);
                } else if (result.status == 6) {
                    machine.sendWhatArgsObj(158, timeout, 0, params);
                } else {
                    machine.sendWhat(128);
                }
            }
        });
    }
}
