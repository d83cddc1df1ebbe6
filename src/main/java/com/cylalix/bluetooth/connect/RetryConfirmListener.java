/*
 * Confirm handler of the retry dialog: it stores an accepted choice before setting dialogAnswered,
 * which releases connectAudio's wait, then unregisters the dialog receiver.
 */
package com.cylalix.bluetooth.connect;

import android.content.Context;
import android.content.DialogInterface;

final class RetryConfirmListener implements DialogInterface.OnClickListener {
	final Context context;

	RetryConfirmListener(Context context) {
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		BluetoothConnector.dialogConfirmed = true;
		BluetoothConnector.dialogAnswered = true;
		context.unregisterReceiver(BluetoothConnector.dialogReceiver);
	}
}
