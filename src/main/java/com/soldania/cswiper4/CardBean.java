/*
 * Holds one card read result as public fields with accessors. Holder name, masked PAN, expiry,
 * encrypted tracks, KSN, format ID and random number are strings, and the three track lengths are
 * ints. Encrypted track, random, terminal serial, MAC and version are byte arrays. The accessors
 * read and write those same public fields, so direct field access and the setters are
 * interchangeable.
 */
package com.soldania.cswiper4;

public class CardBean {

	public String cardHolderName, maskedPAN, expiryDate;
	public int track1Length, track2Length, track3Length;
	public String encTracks, randomNumber, ksn, formatID;
	
	/**
	 * The byte-array fields start null until set; the string fields default to null and the track
	 * lengths to 0.
	 */
	public byte [] Card_encTrack 		= null ;
	public byte [] Card_random			= null ;
	public byte [] Card_terserilNo 	= null ;
	public byte [] Card_MAC			= null ;
	public byte [] Card_version		= null ;
	
	/**
	 * The array getters and setters hand over the stored reference itself, so a caller that
	 * changes a returned or passed array changes this bean's data.
	 */
	public byte[] GetRandom(){
		return Card_random;
	}
		
	/**
	 * Returns the terminal serial bytes stored by setCardterNo.
	 */
	public byte[] GetterNo(){
		return Card_terserilNo;
	}
	
	public byte[] GetterVersion(){
		return Card_version;
	}
	public void SetterVersion(byte [] value){
		Card_version=value;
	}
	
	
	public String getCardHolderName() {
		return cardHolderName;
	}
	
	public byte[] getCardMAC() {
		return Card_MAC;
	}
	
	
	public byte[] getEncTrack() {
		return Card_encTrack;
	}
	
	public String getEncTracks() {
		return encTracks;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public String getFormatID() {
		return formatID;
	}
	
	
	public String getKsn() {
		return ksn;
	}
	
	
	public String getMaskedPAN() {
		return maskedPAN;
	}
	public String getRandomNumber() {
		return randomNumber;
	}
	
	public int getTrack1Length() {
		return track1Length;
	}
	public int getTrack2Length() {
		return track2Length;
	}
	public int getTrack3Length() {
		return track3Length;
	}
	
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	
	public void setCardMAC(byte[] mac) {
		this.Card_MAC = mac;
	}
	
	public void setCardterNo(byte[] ter) {
		this.Card_terserilNo= ter;
	}
	
	public void setEncTrack(byte[] encTracks) {
		this.Card_encTrack = encTracks;
	}
	
	public void setEncTracks(String encTracks) {
		this.encTracks = encTracks;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public void setFormatID(String formatID) {
		this.formatID = formatID;
	}
	public void setKsn(String ksn) {
		this.ksn = ksn;
	}
	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public void setRandom(byte[] random) {
		this.Card_random= random;
	}
	public void setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
	}
	
	public void setTrack1Length(int track1Length) {
		this.track1Length = track1Length;
	}
	public void setTrack2Length(int track2Length) {
		this.track2Length = track2Length;
	}
	
	public void setTrack3Length(int track3Length) {
		this.track3Length = track3Length;
	}

}
