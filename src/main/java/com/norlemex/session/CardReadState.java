/*
 * Waits for a card to be presented for a trade and routes the result to the state that reads that
 * kind of card. EVENT_START_WAITING_CARD normalises the amount to 12 characters and starts an
 * asynchronous wait on the service. The wait callback reposts its outcome as a machine event, and
 * EVENT_WAITING_CARD_SUCCESS picks the next state from the status in arg2. Cancel, timeout,
 * failure and unsupported cards all return to idleState with a listener notice, while a lost
 * connection is deferred for idleState to handle.
 */
package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

public class CardReadState extends DeviceStates {

    public CardReadState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
        // A disconnect request is not acted on during a card wait. It is deferred and handled
        // after the state changes.
        case Constant.Action.ACTION_DISCONNECT:
            deferMessage(msg);
            break;
        case Constant.Action.ACTION_INTERRUPT:
            // Interrupt only pauses the service and changes no state here. Any state change comes
            // from a later event.
            getService().pause();
            break;
        case Constant.Event.EVENT_START_WAITING_CARD:
            String amount = (String) msg.obj;
            // left-pad with zeros or keep the last 12 characters
            if (amount.length() <= 12) {
                // For example, "12345" becomes "000000012345", and a 14-character amount drops
                // its first two characters. amount must not be null.
                int padding = 12 - amount.length();
                for (int i = 0; i < padding; i++) {
                    amount = "0" + amount;
                }
            } else {
                amount = amount.substring(amount.length() - 12, amount.length());
            }
            // Final copy so the callback can put the normalised amount into its result.
            final String paddedAmount = amount;

            // arg1 is the wait timeout and arg2 the accepted card types. The timeout is kept so
            // the success event can carry it on in arg1.
            final int timeout = msg.arg1;
            final int cardTypes = msg.arg2;
            getService().startWaitingCard(timeout, amount, cardTypes, new ResultCallback<CardInfo2>() {
                @Override
                public void onResult(int requestId, CallResult<CardInfo2> result) {
                    StateLogger.logInfo(result.message);

                    // Success reposts as 107 with the device status in arg2 and obj {amount, card}.
                    // Status 800 posts nothing.
                    if (3 == result.code) {
                        if (800 != result.status) {
                            Object[] shared = new Object[2];
                            shared[0] = paddedAmount;
                            shared[1] = result.data;
                            machine.sendWhatArgsObj(Constant.Event.EVENT_WAITING_CARD_SUCCESS, timeout, result.status, shared);
                        }
                    } else if (2 == result.status) {
                        // Outside code 3, the status decides the event: 2 is cancel, 4 is timeout,
                        // 1 is lost connection, and anything else is failure.
                        machine.sendWhat(Constant.Event.EVENT_CANCEL_SUCCESS);
                    } else if (4 == result.status) {
                        machine.sendWhat(Constant.Event.EVENT_TRADE_TIMEOUT);
                    } else if (result.status == 1) {
                        machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                    } else {
                        machine.sendWhat(Constant.Event.EVENT_WAITING_CARD_FAIL);
                    }
                }
            });
            break;
        case Constant.Event.EVENT_WAITING_CARD_SUCCESS:
            // Status 0 (IC) goes to delayedPayState and 1 (magnetic) to cardSendState. -2
            // (contactless) goes to delayedTransferState only if the session supports the card.
            // Any other status is handled as an unsupported card and reported with 514.
            if (msg.arg2 == 0 || msg.arg2 == 1) {
                transitionTo(msg.arg2 == 0 ? delayedPayState : cardSendState);
                int eventWhat = msg.arg2 == 0 ? Constant.Event.EVENT_READ_IC_DATA : Constant.Event.EVENT_READ_CIPHER_DATA;
                // The timeout and the {amount, card} array pass through unchanged. For status 0
                // this posts EVENT_READ_IC_DATA with arg1 set to the timeout, arg2 set to 0 and
                // obj set to {"000000012345", card}, for delayedPayState to handle.
                machine.sendWhatArgsObj(eventWhat, msg.arg1, 0, msg.obj);
                // Listeners get the raw status as the card type in arg2.
                machine.dispatchArgs(Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS, 0, msg.arg2);
            } else if (msg.arg2 == -2) {
                // Contactless cards go on only when the session reports NFC support.
                if (getService().getSession().isSupportNFC()) {
                    transitionTo(delayedTransferState);
                    machine.sendWhatArgsObj(Constant.Event.EVENT_READ_NFC_DATA, msg.arg1, 0, msg.obj);
                    machine.dispatchArgs(Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS, 0, msg.arg2);
                } else {
                    StateLogger.logInfo("WAITING_CARD_SUCCESS_BUT_NOT_SUPPORTED");
                    getService().pause();
                    transitionTo(idleState);
                    // obj is the {amount, card} array built in the wait callback. Only the card at
                    // index 1 is reported, and DeviceSession wraps it in a one-element array for
                    // onWaitingCardFail.
                    Object[] shared = (Object[]) msg.obj;
                    CardInfo2 card = (CardInfo2) (shared[1]);
                    machine.dispatchObject(Constant.Notify.NOTIFY_WAITING_CARD_FAIL, card);
                }
            } else {
                StateLogger.logInfo("WAITING_CARD_SUCCESS_BUT_NOT_SUPPORTED");
            	getService().pause();
                transitionTo(idleState);
                Object[] shared = (Object[]) msg.obj;
                CardInfo2 card = (CardInfo2) (shared[1]);
                machine.dispatchObject(Constant.Notify.NOTIFY_WAITING_CARD_FAIL, card);
            }
            break;
        case Constant.Event.EVENT_LOSE_CONNECT:
            // Lost connection is handed on to idleState.
            transitionTo(idleState);
            deferMessage(msg);
            break;
        case Constant.Event.EVENT_CANCEL_SUCCESS:
            transitionTo(idleState);
            machine.dispatchEmpty(Constant.Notify.NOTIFY_CANCEL_SUCCESS);
            break;
        case Constant.Event.EVENT_TRADE_TIMEOUT:
            transitionTo(idleState);
            machine.dispatchEmpty(Constant.Notify.NOTIFY_TRADE_TIMEOUT);
            break;
        // Posted by the wait callback for any status the cases above do not cover.
        case Constant.Event.EVENT_WAITING_CARD_FAIL:
            StateLogger.logInfo("EVENT_WAITING_CARD_FAIL");
            transitionTo(idleState);
            machine.dispatchEmpty(Constant.Notify.NOTIFY_WAITING_CARD_FAIL);
            break;
        // A driver notice that is forwarded to listeners without a state change.
        case Constant.Event.EVENT_READING_IC_CARD_FOR_V1:
            machine.dispatchEmpty(Constant.Notify.NOTIFY_READING_IC_CARD_FOR_V1);
            break;
        default:
            return;
        }
    }
}
