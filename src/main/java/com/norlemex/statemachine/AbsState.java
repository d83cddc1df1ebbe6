/*
 * Base for each state of a state machine: a subclass reacts to messages in handle and asks for a
 * switch through setTransitionToState. The helpers park messages in the machine's deferred queue,
 * or query and prune the handler's pending queue.
 */
package com.norlemex.statemachine;

import android.os.Handler;
import android.os.Message;

/**
 * 二级业务模型抽象类
 */
public abstract class AbsState<T extends AbsStateMachine> {
	
	protected T sm;
	private Handler handler;
	
	public AbsState(T smc) {
		this.sm = smc;
		this.handler = sm.getHandler();
	}
	
	protected abstract void handle(Message msg);
	
	protected void enter() {
		// Drains the deferred queue newest first, putting each message at the front of the handler
		// queue. A deferred [A,B,C] therefore comes out as A, B, C ahead of every pending message,
		// in its original order.
		while (true) {
			Message msg = pollDeferedQueueQueue();
			if (msg == null) break;
			sm.sendMessageAtFrontOfQueue(msg);
		}
	}
	
	protected void exit() {
	}
	
	protected void setTransitionToState(AbsState<?> state) {
		sm.setTransitionToState(state);
	}
	
	protected void pushDeferedQueue(Message msg) {
		// 因为，会reuse ， 所以此处 在 系统池里 再新建一个Message，并拷贝数据
		Message newMsg = Message.obtain();
		newMsg.copyFrom(msg);
		sm.pushDeferedQueue(newMsg);
	}
	
	protected boolean containsDeferedMessage(int what) {
		return sm.containsDeferedMessage(what);
	}
	
	protected void removeDeferedQueueByWhat(int what) {
		sm.removeQueueByWhat(what);
	}
	
	/**
	 * Acts on the handler's pending queue, not on the deferred queue.
	 */
	protected void removeMessage(int what) {
		handler.removeMessages(what);
	}
	
	protected boolean hasMessage(int what) {
		return handler.hasMessages(what);
	}
	
	private Message pollDeferedQueueQueue() {
		return sm.pullDeferedQueue();
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
