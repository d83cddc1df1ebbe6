/*
 * Turns headset-plug broadcasts into plugged and unplugged events for one listener. A single
 * shared instance registers its receiver when created. startScanDevice arms a timeout that a plug
 * event cancels, and unregisterReceiver clears the instance so a later createInstance registers
 * again.
 */
package com.norlemex.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.norlemex.device.impl.SDKLog;

public class AudioReceiver {

	/**
	 * Bound to the looper of the thread that creates the instance, so createInstance needs a
	 * thread with a looper, and the timeout runs on it.
	 */
	private Handler handler = new Handler();
	private Context context;
	private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			
			if(listener != null){
				listener.onFindDevTimeout();
			}
		}
	};
	private static AudioReceiver audioReceiver;
	private boolean isConnect;
	private AudioReceiverListener listener;
	
	private AudioReceiver(Context ctx,AudioReceiverListener listener){
		
		this.listener = listener;
		context = ctx;
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		ctx.registerReceiver(receiver, filter);
		
	}
	
	/**
	 * On later calls both arguments are ignored and the existing instance is returned.
	 */
	public static AudioReceiver createInstance(Context ctx,AudioReceiverListener listener){
	
		if(audioReceiver == null){
			audioReceiver = new AudioReceiver(ctx, listener);
		}
		
		return audioReceiver;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {        
		
		@Override
		public void onReceive(Context context, Intent intent) {      
			
			if(listener != null){
				
				// A missing state extra reads as 0 and counts as unplugged.
				if(intent.getIntExtra("state",0) == 0){
					
					SDKLog.i("设备拔出...");
					
					isConnect = false;
					listener.onLoseConnect();
					
				} else {
					
					SDKLog.i("设备插入...");
					
					isConnect = true;
					listener.onDevicePlugged();
					
					handler.removeCallbacks(run);
				}
			}
		}
	};
	
	public void startScanDevice(int ms,AudioReceiverListener listener){
		
		this.listener = listener;
		// With ms 5000 and no plug event within five seconds, onFindDevTimeout fires; a plug event
		// before then removes it.
		handler.postDelayed(run, ms);
		
		if(isConnect && listener != null){
			handler.removeCallbacks(run);
			listener.onDevicePlugged();
		}
	}
	
	public void stopScanDevice(){
		
		handler.removeCallbacks(run);
	}
	
	public void unregisterReceiver(){
		
		context.unregisterReceiver(receiver);
		listener = null;
		audioReceiver = null;
	}
	
	public interface AudioReceiverListener{
	
		void onFindDevTimeout();
		void onDevicePlugged();
		void onLoseConnect();
	}
}
