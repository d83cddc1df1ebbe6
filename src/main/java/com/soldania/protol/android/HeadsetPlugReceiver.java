/*
 * Reacts to the headset plug broadcast by setting CommandController.DeviceDetectState and then
 * notifying the controller's listener. A plug with a microphone sets WAITCONDETECT and calls
 * OnDevicePlug. An unplug, or a plug without a microphone, sets DEVICE_NODEVICE and calls
 * OnDeviceUnPlug. Any other state value leaves everything as it was.
 */
package com.soldania.protol.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetPlugReceiver extends BroadcastReceiver{
	
	final CommandController commandController;

	HeadsetPlugReceiver(CommandController pc) {
		commandController = pc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.HEADSET_PLUG")) {	
			// Bundle.getInt yields 0 when a key is missing, so a missing "state" counts as an
			// unplug and a missing "microphone" as a headset with no microphone.
			int state = intent.getExtras().getInt("state");
			int mic = intent.getExtras().getInt("microphone");

			commandController.logger.error("----state:"+state+"microphone"+mic);
				
			if(state == 0){//拔出或无设备
				// The state is written before the listener call, so the listener reads the updated
				// value.
				commandController.DeviceDetectState = CommandController.DEVICE_NODEVICE;
				commandController.logger.error("耳机拔出"+commandController.DeviceDetectState);
				commandController.listener.OnDeviceUnPlug();
			} else if(state == 1){//插入耳机
				
				if(mic == 1){//1是有麦克风的，0是无麦克风的
					commandController.DeviceDetectState = CommandController.WAITCONDETECT;
					commandController.logger.error("DeviceDetectState :"+commandController.DeviceDetectState);
					commandController.listener.OnDevicePlug();
				} else {
					// A headset without a microphone follows the same path as an unplug.
					commandController.DeviceDetectState = CommandController.DEVICE_NODEVICE;
					commandController.listener.OnDeviceUnPlug();
					commandController.logger.error("无麦克风的耳机插入"+commandController.DeviceDetectState);
				}
				
			}
		}			
	}


}
