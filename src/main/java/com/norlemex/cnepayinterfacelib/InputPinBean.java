package com.norlemex.cnepayinterfacelib;

/**
 * What inputPin asks of the reader: the timeout, the card number the PIN block is formed with,
 * and the amount shown.
 */
public class InputPinBean {
	public long timeout;
	public String cardNo;
	public String amount;

	public InputPinBean(long timeout, String cardNo, String amount) {
		this.timeout = timeout;
		this.cardNo = cardNo;
		this.amount = amount;
	}
}
