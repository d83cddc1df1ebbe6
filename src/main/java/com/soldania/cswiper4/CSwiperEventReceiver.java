/*
 * Turns broadcast intents into calls on a CSwiper. Headset plug events update its devicestate flag
 * and notify its stateChangedListener. The package's own STOP_RECORDING broadcast carries an
 * integer "state" extra, and that value picks which CSwiper callback runs. Several outcomes first
 * call pausesCSwiper(false), and some also call resetCSwiper, so the swiper is unpaused or reset
 * around the report to listeners. The receiver keeps the CSwiper it was built with and reads and
 * writes that object's fields directly.
 */
package com.soldania.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CSwiperEventReceiver extends BroadcastReceiver {
	/**
	 * Set at construction and dereferenced by every branch of onReceive, so it must not be null.
	 */
	final CSwiper cswiper;

	CSwiperEventReceiver(CSwiper swiper) {
		this.cswiper = swiper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// 插拔状态
			int inPlugState = intent.getExtras().getInt("state");
			// 麦克风状态(0 为没有 1项 为有)
			int microphoneState = intent.getExtras().getInt("microphone");
			cswiper.logger.debug("----state:" + inPlugState+ "microphone" + microphoneState);
			if(cswiper.state==CSwiperControllerState.STATE_RECORDING)
				cswiper.logger.debug("received ACTION_HEADSET_PLUG: " + (inPlugState == 0 ? "Unplugged":"Plugged") + " " + (microphoneState == 1 ? "Present":"NotPresent"));	
			// State 0 marks the device unplugged whatever the microphone value is. State 1 marks
			// it present, but calls onDevicePlugged only when microphone is 1, so a headset
			// without a microphone leaves devicestate true with no listener call. Any other state
			// value changes nothing.
			if (inPlugState == 0)
			{
				cswiper.logger.debug("耳机拔出");
				cswiper.devicestate = false;
				cswiper.stateChangedListener.onDeviceUnplugged();
			} 
			else if (inPlugState == 1) 
			{
				cswiper.devicestate = true;
				// 拔插的是带麦克风的耳机
				if (microphoneState == 1) 
				{
					cswiper.logger.debug("CSwiper.this: " + cswiper);
					cswiper.logger.debug("CSwiper.this.stateChangedListener: "+ String.valueOf(cswiper.stateChangedListener));
					cswiper.stateChangedListener.onDevicePlugged();
				}else
				{
					cswiper.logger.debug("无麦克风的耳机插入");
				}
			}

	    }

		if (intent.getAction().equals("com.soldania.cswiper4.STOP_RECORDING")) 
		{
			// Bundle.getInt returns 0 for a missing key. Values 0, 1 and anything above 11 match
			// no case, so such broadcasts are ignored.
			switch (intent.getExtras().getInt("state")) 
			{
			case 10:
				cswiper.logger.debug("刷卡成功");
				// For a plain swipe the card type is passed as -1 and the three byte-array
				// arguments as null; case 11 reads those four from the extras instead.
				cswiper.onDecodeCompleted(intent.getExtras().getString(
						"formatID"), intent.getExtras().getString("ksn"),
						intent.getExtras().getString("encTracks"), intent
								.getExtras().getInt("track1Length"), intent
								.getExtras().getInt("track2Length"), intent
								.getExtras().getInt("track3Length"), intent
								.getExtras().getString("randomNumber"), intent
								.getExtras().getString("maskedPAN"), intent
								.getExtras().getString("pan"), intent
								.getExtras().getString("expiryDate"), intent
								.getExtras().getString("cardHolderName"), intent
								.getExtras().getString("mac"), -1,null,null,null);
				break;
			case 11:
				cswiper.logger.debug("IC卡命令成功");
				cswiper.onDecodeCompleted(intent.getExtras().getString(
						"formatID"), intent.getExtras().getString("ksn"),
						intent.getExtras().getString("encTracks"), intent
								.getExtras().getInt("track1Length"), intent
								.getExtras().getInt("track2Length"), intent
								.getExtras().getInt("track3Length"), intent
								.getExtras().getString("randomNumber"), intent
								.getExtras().getString("maskedPAN"), intent
								.getExtras().getString("pan"), intent
								.getExtras().getString("expiryDate"), intent
								.getExtras().getString("cardHolderName"), intent
								.getExtras().getString("mac"), intent
								.getExtras().getInt("cardType"), intent
								.getExtras().getByteArray("cardSeriNo"), intent
								.getExtras().getByteArray("cvm"),intent
								.getExtras().getByteArray("ic55Data"));
				
				break;
			// The timeout, interruption and error branches unpause the swiper before their
			// callback. The error branch also resets it before calling onError.
			case 7:
				cswiper.pausesCSwiper(false);
				cswiper.onTimeout();
				break;
			case 3:
				cswiper.logger.debug("广播接收器,请刷卡");
				cswiper.onWaitingForCardSwipe();
				break;
			case 6:
				cswiper.pausesCSwiper(false);
				cswiper.onInterrupted();
				break;
			case 5:
				cswiper.onDecodingStart();
				break;
			case 4:
				cswiper.onCardSwipeDetected();
				break;
			case 8:
				cswiper.pausesCSwiper(false);
				cswiper.resetCSwiper();
				// If the broadcast omits them, errcode arrives as 0 and errormsg as null.
				cswiper.onError(intent.getExtras().getInt("errcode"), intent
						.getExtras().getString("errormsg"));
				break;
			case 2:
				cswiper.onWaitingForDevice();
				break;
			case 9:
				// errresult 1 reports a swipe failure and leaves the swiper as it is. Values 2 to
				// 4 report first and then unpause and reset, which is the reverse of case 8. Any
				// other value, including a missing extra (0), reports nothing.
				switch (intent.getExtras().getInt("errresult")) {
				case 1:
					cswiper.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
					break;
				case 2:
					cswiper.onDecodeError(DecodeResult.DECODE_CRC_ERROR);
					cswiper.pausesCSwiper(false);
					cswiper.resetCSwiper();
					break;
				case 3:
					cswiper.onDecodeError(DecodeResult.DECODE_COMM_ERROR);
					cswiper.pausesCSwiper(false);
					cswiper.resetCSwiper();
					break;
				case 4:
					cswiper.onDecodeError(DecodeResult.DECODE_UNKNOWN_ERROR);
					cswiper.pausesCSwiper(false);
					cswiper.resetCSwiper();
					break;
				}
			}

		}
	}
}
