/*
 * Reacts to the headset plug broadcast by setting F2FCommandController.DeviceDetectState and then
 * notifying the controller's listener. A plug with a microphone sets WAITCONDETECT and calls
 * OnDevicePlug. An unplug, or a plug without a microphone, sets DEVICE_NODEVICE and calls
 * OnDeviceUnPlug. Any other state value changes nothing.
 */
package com.soldania.protol.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class F2FHeadsetPlugReceiver extends BroadcastReceiver{
	
	final F2FCommandController f2fCommandController;

	F2FHeadsetPlugReceiver(F2FCommandController pc) {
		f2fCommandController = pc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.HEADSET_PLUG")) {	
			// Bundle.getInt returns 0 for a missing key, so a broadcast without "state" is handled
			// as an unplug and one without "microphone" as a headset with no microphone.
			int state = intent.getExtras().getInt("state");
			int mic = intent.getExtras().getInt("microphone");

			f2fCommandController.logger.error("----state:"+state+"microphone"+mic);
				
			if(state == 0){//拔出或无设备
				// The state is set before the listener is called, so the listener already sees the
				// new value.
				f2fCommandController.DeviceDetectState = F2FCommandController.DEVICE_NODEVICE;
				f2fCommandController.logger.error("耳机拔出"+f2fCommandController.DeviceDetectState);
				f2fCommandController.listener.OnDeviceUnPlug();
			} else if(state == 1){//插入耳机
				
				if(mic == 1){//1是有麦克风的，0是无麦克风的
					f2fCommandController.DeviceDetectState = F2FCommandController.WAITCONDETECT;
					f2fCommandController.logger.error("DeviceDetectState :"+f2fCommandController.DeviceDetectState);
					f2fCommandController.listener.OnDevicePlug();
				} else {
					// A headset without a microphone is handled exactly like an unplug.
					f2fCommandController.DeviceDetectState = F2FCommandController.DEVICE_NODEVICE;
					f2fCommandController.listener.OnDeviceUnPlug();
					f2fCommandController.logger.error("无麦克风的耳机插入"+f2fCommandController.DeviceDetectState);
				}
				
			}
		}			
	}


}
