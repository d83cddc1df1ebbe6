/*
 * Cancel handler of the retry dialog: it stores a declined choice before setting dialogAnswered,
 * which releases connectAudio's wait, then unregisters the dialog receiver.
 */
package com.cylalix.bluetooth.connect;

import android.content.Context;
import android.content.DialogInterface;

final class RetryCancelListener implements DialogInterface.OnClickListener {
	final Context context;

	RetryCancelListener(Context context) {
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		BluetoothConnector.dialogConfirmed = false;
		BluetoothConnector.dialogAnswered = true;
		context.unregisterReceiver(BluetoothConnector.dialogReceiver);
	}
}
