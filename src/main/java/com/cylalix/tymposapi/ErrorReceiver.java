package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Receives the SDK's "INTENT_ERROR" broadcasts and hands their extras, as a HashMap, to the
 * handler as message 1001.
 */
class ErrorReceiver extends BroadcastReceiver {

	private final Handler handler;

	ErrorReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		HashMap<String, String> params = new HashMap<String, String>();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				params.put(key, value == null ? null : String.valueOf(value));
			}
		}
		Message message = handler.obtainMessage(1001, params);
		handler.sendMessage(message);
	}
}
