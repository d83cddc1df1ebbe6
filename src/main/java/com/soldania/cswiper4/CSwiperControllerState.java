/*
 * Four swiper controller states, from idle through waiting and recording to decoding.
 */
package com.soldania.cswiper4;

public enum CSwiperControllerState {
	
	STATE_IDLE,
	STATE_WAITING_FOR_DEVICE,
	STATE_RECORDING,
	STATE_DECODING

}
