/*
 * Callbacks a listener implements to learn of device plug and unplug, waiting for a device or a
 * swipe, swipe detection, decoding start and result, IC responses, errors, timeouts and
 * interruptions; nothing here fixes the order in which they arrive.
 */
package com.soldania.cswiper4;

public interface CSwiperStateChangedListener {
	
		public void onDevicePlugged();
		public void onDeviceUnplugged();
		public void onError(int errorState,String errorStr);
		public void onWaitingForCardSwipe();
		public void onTimeout();
		public void onDecodingStart();

		/**
		 * Decoded card data arrives both as strings and as raw byte arrays.
		 */
		public void onDecodeCompleted(String PAN, String name, String expiryDate, 
									  int track1Length, int track2Length, int track3Length, 
									  String encTracks, String ksn, String formatID,
									  String randomNumber, String terSerilNo, String version,  
									  int extraLength,byte[] encTrack,
									  byte[] random,byte[] mac

				);
		
		public void onICResponse(int resultCode, byte[] Data, byte[] SW);
		public void onDecodeError(DecodeResult error);
		public void onInterrupted();
		
		public void onCardSwipeDetected();
		public void EmvOperationWaitiing();
		public void onNoDeviceDetected();
		public void onWaitingForDevice();
	
		}
