package com.cylalix.bluetooth.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On "Dialog" shows the retry dialog, on the thread that receives broadcasts.
 */
final class DialogReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("Dialog".equals(intent.getAction())) {
			BluetoothConnector.showRetryDialog(context);
		}
	}
}
