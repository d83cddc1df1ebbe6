package com.cylalix.tymposapi;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Passes the errors ErrorReceiver collects (message 1001) to the DeviceApi delegate.
 */
class DeviceHandler extends Handler {

	private final DeviceApi api;

	DeviceHandler(DeviceApi api) {
		super();
		this.api = api;
	}

	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		if (message.what == 1001 && api.delegate != null) {
			api.delegate.onHandleError((HashMap) message.obj);
		}
	}
}
