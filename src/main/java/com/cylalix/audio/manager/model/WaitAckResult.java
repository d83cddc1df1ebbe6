package com.cylalix.audio.manager.model;

/**
 * One reader model the audio SDK knows: its PN and the baud mode it answers at.
 */
public class WaitAckResult {
	public String pn;
	public int baudrate;

	public WaitAckResult(String pn, int baudrate) {
		this.pn = pn;
		this.baudrate = baudrate;
	}
}
