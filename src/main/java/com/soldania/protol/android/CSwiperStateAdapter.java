/*
 * Implements CSwiperStateChangedListener with empty bodies, so every swiper event is discarded:
 * device plug and unplug, waiting and swipe states, decode results, IC responses, errors,
 * interruptions and timeouts. The manager reference is stored but no callback reads it.
 */
package com.soldania.protol.android;

import com.soldania.cswiper4.CSwiperStateChangedListener;
import com.soldania.cswiper4.DecodeResult;

class CSwiperStateAdapter implements CSwiperStateChangedListener {
	final ITCommunicationManager communicationManager;

	CSwiperStateAdapter(ITCommunicationManager m) {
		communicationManager = m;
	}
	
	@Override
	public void onWaitingForDevice() {
		
	}

	@Override
	public void onDeviceUnplugged() {
		
	}

	@Override
	public void onDevicePlugged() {
		
	}

	@Override
	public void onDecodeError(DecodeResult poError) {
		
	}

	/**
	 * Receives the decoded name, PAN, tracks, expiry, KSN and encrypted blocks; none of them is
	 * kept or forwarded here.
	 */
	@Override
	public void onDecodeCompleted(String psName, String psPan,
			String psTrack1Ex, int nTrack1Len, int nTrack2Len, int nTrack3Len,
			String psTrack1, String psTrack2, String psTrack3, String psExpiry,
			String psServiceCode, String psPanSeq, int nPanLen,
			byte[] pbyKsn, byte[] pbyEncTrack, byte[] pbyEncPkt) {
		
	}

	@Override
	public void onError(int nErr, String psMsg) {
		
	}

	@Override
	public void EmvOperationWaitiing() {
		
	}

	/**
	 * The IC command response and status bytes are ignored.
	 */
	@Override
	public void onICResponse(int command, byte[] pbyResp, byte[] pbyStatus) {
		
	}

	@Override
	public void onNoDeviceDetected() {
		
	}

	@Override
	public void onWaitingForCardSwipe() {
		
	}

	@Override
	public void onCardSwipeDetected() {
		
	}

	@Override
	public void onDecodingStart() {
		
	}

	@Override
	public void onInterrupted() {
		
	}

	@Override
	public void onTimeout() {
		
	}

}
