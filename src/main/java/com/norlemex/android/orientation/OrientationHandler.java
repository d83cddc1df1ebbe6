/*
 * Runs on the looper of the thread that creates it and applies the orientation in arg1 of message
 * 888 to the activity.
 */
package com.norlemex.android.orientation;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class OrientationHandler extends Handler
{
	private Activity activity;

	public OrientationHandler(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// 888 is the code OrientationListener sends.
		if (msg.what == 888) {
			int param = msg.arg1;
			activity.setRequestedOrientation(param);
		}
		super.handleMessage(msg);
	}

}
