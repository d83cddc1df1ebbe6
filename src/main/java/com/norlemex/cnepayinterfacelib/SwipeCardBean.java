package com.norlemex.cnepayinterfacelib;

/**
 * What startWaitingCard asks of the reader: the prompt, the timeout in ms, the card mode (1 to 5),
 * the trade type (1 purchase, 2 when the amount is zero) and the 12-digit amount.
 */
public class SwipeCardBean {
	public String tip;
	public long timeout;
	public int swipeMode;
	public int tradeType;
	public String amount;

	public SwipeCardBean(String tip, long timeout, int swipeMode, int tradeType, String amount) {
		this.tip = tip;
		this.timeout = timeout;
		this.swipeMode = swipeMode;
		this.tradeType = tradeType;
		this.amount = amount;
	}

	@Override
	public String toString() {
		return "SwipeCardBean{tip='" + tip + "', timeout=" + timeout + ", swipeMode=" + swipeMode
				+ ", tradeType=" + tradeType + ", amount='" + amount + "'}";
	}
}
