package com.cylalix.collectlog.trade;

import android.content.Context;

import com.cylalix.device.info.DeviceInfo2;
import com.cylalix.transport.DeviceManager;

/**
 * Trade log of the facade API: the reader status taken before a card read, and the report
 * built from it and the result afterwards (DeviceInfo2).
 */
public class CollectTradeLog extends DeviceInfo2 {

	public CollectTradeLog(Context context, DeviceManager reader, Boolean enabled) {
		super(context, reader, enabled);
	}

	/** Status before the card read; passed back to getTradeLog. */
	public String openTradeLog() {
		return queryStatus();
	}

	public String getTradeLog(String version, String errorCode, String token) {
		return reportCommandResult(version, errorCode, token);
	}
}
