/*
 * Carries what was read from one card: type, number, tracks, PIN block, IC data, MAC and a random
 * string, plus integer codes for card types and read events. setCardNo derives the PAN field, the
 * masked number and the last four digits from the number, so these match only when the number is
 * set through it.
 */
package com.norlemex.device;

import java.io.Serializable;
import java.util.Locale;

public class CardInfo implements Serializable{
	
	public static final int TYPE_SWIPINGCARD_IC_RADER_START = 5;
	public static final int TYPE_READ_IC_DATA_DONE = 6;
	public static final int TYPE_READ_CIPHER_DATA_DONE = 13;
	public static final int TYPE_READ_NFC_DATA_DONE = 20;
	public static final int TYPE_READ_NFC_DATA_USER_CONFIRM = 21;
	public static final int CARD_TYPE_COMPOSITE = -1;
	public static final int TYPE_READ_IC_DATA_USER_CONFIRM = 14;
	public static final int TYPE_SWIPE_EMV_DATA_FAIL = 4;
	public static final int CARD_TYPE_MAGNETIC = 1;
	public static final int CARD_TYPE_IC = 0;
	public static final int CARD_TYPE_NFC = -2;
	public static final int TYPE_SWIPE_TDATA_SUCCESS = 10;
	public static final int TYPE_SWIPE_TDATA_FAIL = 9;
	public static final int TYPE_ADD_AID_SUCCESS = 16;
	public static final int TYPE_ADD_RID_SUCCESS = 17;
	public static final int TYPE_ADD_AID_FAIL = 18;
	public static final int TYPE_ADD_RID_FAIL = 19;
	public static final int TYPE_SWIPE_READ_UPASS_SUCCESS = 12;
	public static final int TYPE_SWIPE_READ_UPASS_FAIL = 11;
	public static final int TYPE_SWIPE_PBOC_SUCCESS = 8;
	public static final int TYPE_SWIPE_PBOC_FAIL = 7;
	public static final int V1_WAITING_CARD_SUCCESS = 800;
	public static final byte TRANS_TYPE = 0x00;
	public static final int CARD_WAITING_SUCCESS = 3;
	public static final int CARD_WAITING_FAIL = 2;
	/** cipher ic pan field */
	private String pan;
	private String pass;
	private String icData;
	private String cardNo;
	private String cardMaskNo;
	private String cardTrailNo;
	private String cardSerial;
	private String mac;
	/**
	 * Defaults to 0, which equals CARD_TYPE_IC, until setCardType is called.
	 */
	private int cardType;
	private String track1;
	private String track2;
	private String track3;
	/**
	 * Starts empty rather than null so that appendRandom can concatenate onto it directly.
	 */
	private String random = "";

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
		// 卡号去掉最后一位后取末12位，前面补0000。
		if (cardNo != null && cardNo.length() >= 13) {
			// For "6222021234567890123" this gives "0000123456789012". It also overwrites any pan
			// set earlier through setPan.
			this.pan = "0000" + cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
		}

		// Numbers of 11 or 12 digits get a mask but no pan. Numbers of 10 or fewer digits, or
		// null, leave pan, mask and trail at their earlier values. offset+6 equals length-4, so
		// the stars cover everything between the first 6 and the last 4 digits.
		if (cardNo != null && cardNo.length() > 10) {
			int offset = cardNo.length() - 10;
			StringBuilder sb = new StringBuilder();
			StringBuilder cardSB = new StringBuilder(cardNo);
			for (int i = 0; i < offset; i++) {
				sb.append("*");
			}
			cardTrailNo = cardSB.substring(cardNo.length()-4);
			// For "6222021234567890123", offset is 9, cardTrailNo is "0123" and this gives
			// "622202*********0123".
			cardMaskNo = cardSB.replace(6, offset+6, sb.toString()).toString();
		}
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

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPass() {
		return pass;
	}
	
	public void setPass(String pass){
		this.pass = pass;
	}

	public String getIcData() {
		return icData;
	}
	
	public void setIcData(String icData){
		this.icData = icData;
	}

	public String getCardMaskNo() {
		return cardMaskNo;
	}

	public void setCardMaskNo(String cardMaskNo) {
		this.cardMaskNo = cardMaskNo;
	}

	public String getCardTrailNo() {
		return cardTrailNo;
	}

	public void setCardTrailNo(String cardTrailNo) {
		this.cardTrailNo = cardTrailNo;
	}

	public String getCardSerial() {
		return cardSerial;
	}

	public void setCardSerial(String cardSerial) {
		this.cardSerial = cardSerial;
	}

	public String getPan() {

		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}
	
	/**
	 * Appends the bytes as uppercase hex, so {0x1a, 0x2b} adds "1A2B".
	 */
	public void appendRandom(byte[] random){
		
		this.random = this.random + IsoUtil.Byte2Hex(random).toUpperCase(Locale.US);
	}

	/**
	 * Prints only the type, masked number, last four digits and serial, leaving out the full
	 * number, tracks, PIN block and PAN field.
	 */
	@Override
	public String toString() {
		return "CardInfo [cardType=" + cardType + ", cardMaskNo=" + cardMaskNo
				+ ", cardTrailNo=" + cardTrailNo + ", cardSerial="
				+ cardSerial + "]";
	}
	
	
}
