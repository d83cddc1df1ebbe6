/*
 * Runs a message-driven state machine on its own high-priority HandlerThread. Each message goes to
 * the current state's handle, and any transition that state requested is applied afterwards.
 * Messages a state cannot handle yet wait in a deferred queue and are replayed into the handler
 * when the next state is entered.
 */
package com.norlemex.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;

/**
 * 业务状态机模型抽象类
 */
public abstract class AbsStateMachine {

	private static final String TAG = "AbsStateMachine";
	
	/** 当前状态 */
	protected AbsState<?> currentState;
	/** 下一个切换的状态 */
	protected AbsState<?> transitionToState;
	private class StateMachHandler extends Handler {
		
		public StateMachHandler(Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SmLog.i("what = "+ Constant.toString(msg.what));
			// currentState is null until a subclass assigns it, so it must be set before the first
			// message arrives.
			currentState.handle(msg);
			// Runs after every message, so a transition requested inside handle takes effect
			// before the next message is dispatched.
			transformState();
		}
	}
	
	protected HandlerThread thread;
	protected Handler handler;
	/** 持久消息队列,用于频闭相同消息类型的消息;同时，还用于存储上一个旧状态的消息 */
	protected LinkedList<Message> deferedQueue;
	
	public AbsStateMachine() {
		thread = new HandlerThread("StateMachine");
		thread.setPriority(Thread.MAX_PRIORITY); // 优先级高于默认的级别
		thread.start();
		
		handler = new StateMachHandler(thread.getLooper());
		
		deferedQueue = new LinkedList<Message>();
	}
	
	protected void sendEmptyMessage(int what) {
		handler.sendEmptyMessage(what);
	}
	
	protected void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}
	
	protected void sendMessage(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}
	
	protected void sendMessage(int what, int arg1, int arg2) {
		handler.obtainMessage(what, arg1, arg2).sendToTarget();
	}
	
	protected void sendMessage(int what, int arg1, int arg2, Object obj) {
		handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}
	
	protected void sendMessageDelayed(Message msg, long delayMillis) {
		handler.sendMessageDelayed(msg, delayMillis);
	}
	
	void sendMessageAtFrontOfQueue(Message msg) {
		handler.sendMessageAtFrontOfQueue(msg);
	}
	
	void pushDeferedQueue(Message msg) {
		deferedQueue.offer(msg);
	}
	
	boolean containsDeferedMessage(int what) {
		for (Message msg : deferedQueue) {
			if (msg.what == what) return true;
		}
		return false;
	}
	
	void removeQueueByWhat(int what) {
		int size = deferedQueue.size();
		Log.i(TAG, "removeQueueByWhat size:" + size);
		// Rotates the list exactly once: each head is taken off and only non-matching messages are
		// put back at the end. For example, [1,2,1,3] with what 1 leaves [2,3] in order.
		for (int i=0; i<size; i++) {
			Message msg = deferedQueue.pollFirst();
			if (msg.what != what) {
				deferedQueue.offer(msg);
			}
		}
	}
	
	Message pullDeferedQueue() {
		// Takes the newest entry, or null when the queue is empty; AbsState.enter relies on this
		// order to restore the original sequence at the front of the queue.
		return deferedQueue.pollLast();
	}
	
	/**
	 * 当状态发生变化时
	 * 
	 * @param oldState 旧的状态
	 * @param newState 新的状态
	 */
	protected void onStateChanged(AbsState<?> oldState, AbsState<?> newState) {
		
	}
	
	private synchronized void transformState() {
		// Loops because enter or onStateChanged may request another transition; the chain stops
		// once the requested state is the current one.
		while (transitionToState != null && currentState != transitionToState) {
			SmLog.i("["+ currentState +"] ==> ["+ transitionToState +"]");
			AbsState<?> old = currentState;
			currentState.exit();
			currentState = transitionToState;
			currentState.enter();
			onStateChanged(old, currentState);
		}
		SmLog.i("currentState=["+ currentState +"]");
		transitionToState = null;
	}
	
	public synchronized String getCurrentStateName() {
		return currentState.toString();
	}
	
	void setTransitionToState(AbsState<?> state) {
		transitionToState = state;
	}
	
	Handler getHandler() {
		return handler;
	}
}
