/*
 * Forwards headset plug broadcasts to a CSwiper's stateChangedListener. Only a plugged headset
 * with a microphone counts as plugged, and every other combination is reported as unplugged. It
 * leaves devicestate untouched.
 */
package com.soldania.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetPlugReceiver extends BroadcastReceiver 
{
	/**
	 * Never assigned here; it must be set before a broadcast arrives, because onReceive
	 * dereferences it.
	 */
	CSwiper cswiper;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
		{
			int inPlugState = intent.getExtras().getInt("state");
			int microphoneState = intent.getExtras().getInt("microphone");
			boolean inPlugged = (inPlugState == 1);
			boolean microphonePresent = (microphoneState == 1);
			if (inPlugged && microphonePresent) 
			{// 耳机插入(需要支持插入检测，必须要插入麦克风)
				cswiper.stateChangedListener.onDevicePlugged();
			}else
			{
				cswiper.stateChangedListener.onDeviceUnplugged();
			}
		}
	}
}
