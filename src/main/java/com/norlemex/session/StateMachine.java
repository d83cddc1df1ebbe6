/*
 * Runs a message-driven state machine on its own high-priority HandlerThread. Each message goes to
 * the current state's processMessage, after which performTransitions applies any destination the
 * state set. Messages a state defers wait in a shared list and are pushed back to the front of the
 * handler queue when the next state is entered. The send helpers go through the Handler, so
 * callbacks can call them to put their results onto this thread's queue.
 */
package com.norlemex.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;

public abstract class StateMachine {

    /**
     * 消息处理线程
     */
    protected HandlerThread thread;

    /**
     * 当前正处理的状态
     */
    protected State<?> currentState;

    /**
     * 将要迁移的状态
     */
    protected State<?> destState;

    /**
     * 消息处理器
     */
    private Handler handler;

    /**
     * 消息延时队列
     */
    protected LinkedList<Message> deferredQueue;

    public StateMachine() {
        // getLooper waits until the thread has started its looper, so start must come before it.
        thread = new HandlerThread("StateMachine");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        handler = new MessageHandler(thread.getLooper());
        deferredQueue = new LinkedList<>();
    }

    protected void sendWhat(int what) {
        handler.sendEmptyMessage(what);
    }

    protected void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    protected void sendWhatObj(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    protected void sendWhatArgs(int what, int arg1, int arg2) {
        handler.obtainMessage(what, arg1, arg2).
                sendToTarget();
    }

    protected void sendWhatArgsObj(int what, int arg1, int arg2, Object obj) {
        handler.obtainMessage(what, arg1, arg2, obj).
                sendToTarget();
    }

    protected void sendMessageDelayed(Message msg, long delay) {
        handler.sendMessageDelayed(msg, delay);
    }

    protected void postDelayed(Runnable action, long delay) {
        handler.postDelayed(action, delay);
    }

    protected boolean hasMessages(int what) {
        return handler.hasMessages(what);
    }

    protected void removeMessages(int what) {
        handler.removeMessages(what);
    }

    void sendMessageAtFront(Message msg) {
        handler.sendMessageAtFrontOfQueue(msg);
    }

    void deferMessage(Message msg) {
        deferredQueue.offer(msg);
    }

    boolean hasDeferredWhat(int what) {
        boolean has = false;
        for (Message msg : deferredQueue) {
            if (msg.what == what) {
                has = true;
                break;
            }
        }
        return has;
    }

    void removeDeferredWhat(int what) {
        int size = deferredQueue.size();
        Log.i("AbsStateMachine", "removeQueueByWhat size:" + size);
        // Rotates the list once: each of the size entries is taken from the head and re-added at
        // the tail unless it matches, so the rest keep their order.
        for (int i = 0; i < size; i++) {
            Message msg = deferredQueue.pollFirst();
            if (msg.what != what) {
                deferredQueue.offer(msg);
            }
        }

    }

    Message pollDeferred() {
        return deferredQueue.pollLast();
    }

    protected void onTransition(State<?> exitState, State<?> enterState) {

    }

    private synchronized void performTransitions() {
        // Usually runs once, since currentState becomes destState. It repeats only if onTransition
        // sets another destination.
        while (destState != null && currentState != destState) {
            StateLogger.logInfo("[" + currentState + "] ==> [" + destState + "]");
            State<?> previous = currentState;
            currentState.onExit();
            currentState = destState;
            // Deferred messages are replayed into whichever state is entered, not only the one
            // that deferred them.
            currentState.processDeferred();
            onTransition(previous, currentState);
        }
        StateLogger.logInfo("currentState=[" + currentState + "]");
        // Cleared so that a later message that sets no destination causes no transition. Moving to
        // the current state does nothing, with no onExit and no replay.
        destState = null;
    }

    void setDestState(State<?> state) {
        destState = state;
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            StateLogger.logInfo("what = " + MessageNames.nameOf(msg.what));
            // currentState must be set before the first message arrives.
            currentState.processMessage(msg);
            performTransitions();
        }
    }
}
