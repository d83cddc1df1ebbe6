/*
 * Base for one state of a StateMachine. Subclasses implement processMessage, and the helpers
 * forward to the machine, whose handler queue, deferred list and pending destination are shared by
 * every state. The machine switches states after processMessage returns, then calls
 * processDeferred on the new state.
 */
package com.norlemex.session;

import android.os.Message;

public abstract class State<T extends StateMachine> {

    protected T machine;

    public State(T machine) {
        this.machine = machine;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    protected abstract void processMessage(Message msg);

    /**
     * 按原顺序把延迟消息放回消息队列最前面
     */
    protected void processDeferred() {
        Message deferred;
        while (true) {
            deferred = pollDeferred();
            if (deferred == null)
                break;
            // Example: A is deferred, then B. B is put at the front first, then A ahead of it,
            // leaving A, B before any older queued messages.
            machine.sendMessageAtFront(deferred);
        }
    }

    /**
     * 状态迁移
     */
    protected void transitionTo(State<?> newState) {
        machine.setDestState(newState);
    }

    protected void onExit() {
    }

    /**
     * 加入延迟队列
     */
    protected void deferMessage(Message msg) {
        // The Looper recycles msg after it is handled, so a copy is kept instead.
        Message newMsg = Message.obtain();
        newMsg.copyFrom(msg);

        machine.deferMessage(newMsg);
    }

    protected boolean hasDeferredWhat(int what) {
        return machine.hasDeferredWhat(what);
    }

    protected void removeDeferredWhat(int what) {
        machine.removeDeferredWhat(what);

    }

    protected void cancelMessages(int what) {
        machine.removeMessages(what);
    }

    protected boolean hasPendingMessages(int what) {
        return machine.hasMessages(what);
    }

    /**
     * 取出最后一条延迟消息
     */
    private Message pollDeferred() {
        return machine.pollDeferred();
    }

}
