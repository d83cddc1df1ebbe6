/*
 * Runs while a disconnect is in progress. EVENT_DISCONNECT asks the device to disconnect, and
 * either a success reply or a connect failure moves the machine to unconnectState and sends
 * NOTIFY_DISCONNECT_SUCCESS. Searches and connect requests that arrive meanwhile are pushed to the
 * deferred queue, and at most one pending connect is held at a time.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.listener.CommandListener;

public class DisconnectingState extends BaseState {

    public DisconnectingState(StateMachine sm) {
        super(sm);

    }


    @Override
    public void handle(Message msg) {

        switch (msg.what) {

            case Constant.Event.EVENT_DISCONNECT:
                getDevice().disconnDevice(new CommandListener<Void>() {
                    @Override
                    public void onDevResponse(int reqId, AsyncResult<Void> result) {

                        // Only a reply of type 6 produces EVENT_DISCONNECT_SUCCESS; any other
                        // reply causes nothing to be sent from here.
                        if (result.type == 6) {
                            sm.sendEmptyMessage(Constant.Event.EVENT_DISCONNECT_SUCCESS);
                        }
                    }
                });

                break;

            case Constant.Event.EVENT_CONNECT_FAIL:
            case Constant.Event.EVENT_DISCONNECT_SUCCESS:
                setTransitionToState(unconnectState);


                sm.notifyMessage(Constant.Notify.NOTIFY_DISCONNECT_SUCCESS);
                break;


            // A connect that completes during the disconnect is undone by sending EVENT_DISCONNECT
            // again.
            case Constant.Event.EVENT_CONNECT_SUCCESS:

                sm.sendEmptyMessage(Constant.Event.EVENT_DISCONNECT);
                break;


            case Constant.Event.EVENT_INTERRUPT:

                removeDeferedQueueByWhat(msg.what);
                getDevice().interruptConnectDev();
                break;

            case Constant.Action.ACTION_CONNECT_DEVICE:
                SmLog.i("发起了新连接...");

                // The older deferred target is dropped before the new one is sent, so the newest
                // request wins.
                removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);

                sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);

                break;

            case Constant.Action.ACTION_SEARCH_DEV:
                pushDeferedQueue(msg);
                break;

            // Cancels a requested connect both in the deferred queue and through removeMessage.
            case Constant.Action.ACTION_INTERRUPT:
                removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                removeMessage(Constant.Event.EVENT_PENDING_CONNECT);
                break;

            case Constant.Event.EVENT_PENDING_CONNECT:

                // Keeps a single deferred pending connect: any earlier one is removed before this
                // one is pushed.
                if (containsDeferedMessage(Constant.Event.EVENT_PENDING_CONNECT)) {
                    removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                }

                pushDeferedQueue(msg);
                break;

            default:

                break;
        }
    }
}
