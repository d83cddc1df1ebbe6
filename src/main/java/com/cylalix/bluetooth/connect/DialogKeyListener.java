package com.cylalix.bluetooth.connect;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps the retry dialog up when the back or search key is pressed: the user must choose.
 */
final class DialogKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
	}
}
