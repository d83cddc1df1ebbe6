/*
 * Mutable holder for the data of one card read, filled field by field through setters. It has no
 * constructor, so every field starts at its default until set. The toString output is limited to
 * the type and serial.
 */
package com.norlemex.cnepayinterfacelib;

//卡信息
public class CardInfo {
	/**
	 * Is 0 until setCardType runs, since int fields default to zero.
	 */
	private int cardType; // 卡类型

	private String cardNo; // 卡号

	private String track1; // 刷卡磁道信息1

	private String track2; // 刷卡磁道信息2

	private String track3; // 刷卡磁道信息3

	private String pass; // 密码

	private String icData;
	/**
	 * The only String field that toString prints; it shows as null if never set.
	 */
	private String cardSerial;

	private String ksn;
	private String cardValid;
	/**
	 * Starts as an empty string, not null, unlike the other String fields, which stay null until
	 * set.
	 */
	private String random = "";


	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public void setCardValid(String cardValid) {
		this.cardValid = cardValid;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getTrack1() {
		return track1;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getIcData() {
		return icData;
	}

	public void setIcData(String icData) {
		this.icData = icData;
	}

	public String getCardSerial() {
		return cardSerial;
	}

	public void setCardSerial(String cardSerial) {
		this.cardSerial = cardSerial;
	}

	/**
	 * Leaves out the card number, tracks, pass, IC data and expiry, as this goes to the log.
	 */
	@Override
	public String toString() {
		return "CardInfo{" +
				"cardType=" + cardType +
				", cardSerial='" + cardSerial + '\'' +
				'}';
	}
}
