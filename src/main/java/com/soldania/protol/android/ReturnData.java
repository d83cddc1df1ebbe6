/*
 * Holds the fields from one device reply as plain values, set one by one through setters, or
 * directly for four public fields, and read back by getters. No method checks or derives anything:
 * arrays are stored and returned by reference, and each length field is independent of its array.
 * The only non-default starting values are -1 for ackResult, backResult and terminalType.
 */
package com.soldania.protol.android;

public class ReturnData {
	/**
	 * An int kept apart from the byte randomLength and the arrays random and randomData; setting
	 * any one of them leaves the others as they were.
	 */
	private int randomLen;
	/**
	 * Starts at -1 here and the constructor sets -1 again, so it reads -1 until setAckResult is
	 * called.
	 */
	private byte ackResult = (byte) -1;
	/**
	 * Gets -1 from the constructor, the only one, so every new instance starts at -1 instead of
	 * Java's default 0.
	 */
	private byte backResult;
	private byte[] data;
	private byte[] macAddress;
	private String name;
	
	private byte[] ic55Data;
	/**
	 * Not derived from ic55Data: a caller that sets the array must set this int as well if readers
	 * rely on it.
	 */
	private int ic55DataLength;
	
	private byte[] terminalNum;
	private byte[] terminalSerialNo = null;
	/**
	 * Reads -1 until setTerminalType is called, which keeps it distinct from a stored 0.
	 */
	private int terminalType = -1;
	
	private byte[] id;
	/**
	 * Byte length fields are signed: a length of 200 stored with a (byte) cast reads back as -56,
	 * so readers needing 0 to 255 should mask with & 0xFF; the same holds for the other byte
	 * lengths in this class.
	 */
	private byte idLength;
	
	private byte cardType;
	
	/**
	 * Public, so it can be written directly as well as through setOfflineTradeFailExcuse; both
	 * paths touch this same field.
	 */
	public byte offlineTradeFailExcuse;
	
	private byte[] randomData;
	
	private byte[] mac;
	private byte[] cardNoData;
	
	/**
	 * Read by both getReturn_UNIONPAY21 and isReturn_UNIONPAY21, which return the same value.
	 */
	private boolean Return_UNIONPAY21 = false;
	/**
	 * Public like Return_Order below; their setters write these same fields, so direct assignment
	 * and the setter have the same effect.
	 */
	public byte[] Return_ThroughDate;
	public byte Return_Order;
	private byte randomLength;
	private byte cardNoLength;
	private byte[] random;
	private byte ksnLength;
	private byte[] ksn;
	private byte[] controlFlag;
	private byte cardDataLength;
	private byte[] cardData;
	
	private byte[] btName;
	private byte[] btVersion;
	private byte[] versionNum;
	private byte[] versionDate;
	
	private byte dataLength;
	private byte dataContent;
	
	private byte[] psamNum;
	
	private byte[] pan;
	private byte cardSeriNoLength;
	private byte[] cardSeriNo;
	private byte pasmNoLength;
	private byte[] pasmNo;
	private byte[] electronicCashBalances;
	private byte[] cardNoCrypData;
	/**
	 * These two are byte arrays, not numeric lengths; the class stores whatever bytes the caller
	 * supplies.
	 */
	private byte[] cardTrackLength;
	private byte[] cardTrackEncypedLength;

	private byte[] dataTag;
	private byte[] cardValidDate;

	private byte[] cvm;
	/**
	 * Null until setTradeTye is called; TradeType has two constants, so null means neither has
	 * been recorded.
	 */
	private TradeType tradeTye;
	private byte nfcResult;
	private byte[] scriptResult;
	private byte scriptResultLength;
	private byte[] scriptData;
	private byte[] receiveData;
	
	/**
	 * Public int with default 0; setNFCCardType and direct assignment write the same field.
	 */
	public int NFCCardType;
	/**
	 * These four key flags default to false and change only through their setters.
	 */
	private boolean PINkey;
	private boolean MACkey;
	private boolean DESkey;
	private boolean TMK;
	
	/**
	 * Sets the two result bytes to -1, so a new object can be told apart from one whose results
	 * were set to 0.
	 */
	public ReturnData() {
		ackResult = -1;
		backResult = -1;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public int getNFCCardType(){
		return NFCCardType;
	}
	
	public void setNFCCardType(int NFCCardType){
		this.NFCCardType = NFCCardType;
	}
	
	public boolean isPINkey(){
		return PINkey;
	}
	
	public void setPINkey(boolean PINkey){
		this.PINkey = PINkey;
	}
	
	public boolean isMACkey(){
		return MACkey;
	}
	
	public void setMACkey(boolean MACkey){
		this.MACkey = MACkey;
	}
	
	public boolean isDESkey(){
		return DESkey;
	}
	
	public void setDESkey(boolean DESkey){
		this.DESkey = DESkey;
	}
	
	public boolean isTMK(){
		return TMK;
	}
	
	public void setTMK(boolean TMK){
		this.TMK = TMK;
	}
	
	public byte getNfcResult() {
		return nfcResult;
	}

	public void setNfcResult(byte nfcResult) {
		this.nfcResult = nfcResult;
	}

	public byte[] getScriptResult() {
		return scriptResult;
	}

	public void setScriptResult(byte[] scriptResult) {
		this.scriptResult = scriptResult;
	}

	public byte getScriptResultLength() {
		return scriptResultLength;
	}

	public void setScriptResultLength(byte scriptResultLength) {
		this.scriptResultLength = scriptResultLength;
	}

	public byte[] getScriptData() {
		return scriptData;
	}

	public void setScriptData(byte[] scriptData) {
		this.scriptData = scriptData;
	}

	public byte[] getReceiveData() {
		return receiveData;
	}

	public void setReceiveData(byte[] receiveData) {
		this.receiveData = receiveData;
	}

	public byte getAckResult() {
		return ackResult;
	}

	public void setAckResult(byte ackResult) {
		this.ackResult = ackResult;
	}

	public byte getBackResult() {
		return backResult;
	}

	public void setBackResult(byte backResult) {
		this.backResult = backResult;
	}

	/**
	 * Returns the stored array itself, so changes made through the returned reference show in this
	 * object; every byte[] getter here works the same way.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(byte[] macAddress) {
		this.macAddress = macAddress;
	}

	public byte[] getIc55Data() {
		return ic55Data;
	}

	public void setIc55Data(byte[] ic55Data) {
		this.ic55Data = ic55Data;
	}

	public int getIc55DataLength() {
		return ic55DataLength;
	}

	public void setIc55DataLength(int ic55DataLength) {
		this.ic55DataLength = ic55DataLength;
	}

	public byte[] getTerminalNum() {
		return terminalNum;
	}

	public void setTerminalNum(byte[] terminalNum) {
		this.terminalNum = terminalNum;
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}

	public byte getIdLength() {
		return idLength;
	}

	public void setIdLength(byte idLength) {
		this.idLength = idLength;
	}

	public byte getCardSeriNoLength() {
		return cardSeriNoLength;
	}

	public void setCardSeriNoLength(byte cardSeriNoLength) {
		this.cardSeriNoLength = cardSeriNoLength;
	}

	public byte[] getCardSeriNo() {
		return cardSeriNo;
	}

	public void setCardSeriNo(byte[] cardSeriNo) {
		this.cardSeriNo = cardSeriNo;
	}

	public byte[] getElectronicCashBalances() {
		return electronicCashBalances;
	}

	public void setElectronicCashBalances(byte[] electronicCashBalances) {
		this.electronicCashBalances = electronicCashBalances;
	}

	public byte[] getPasmNo() {
		return pasmNo;
	}

	public void setPasmNo(byte[] pasmNo) {
		this.pasmNo = pasmNo;
	}

	public byte getPasmNoLength() {
		return pasmNoLength;
	}

	public void setPasmNoLength(byte pasmNoLength) {
		this.pasmNoLength = pasmNoLength;
	}

	public byte[] getRandomData() {
		return randomData;
	}

	public void setRandomData(byte[] randomData) {
		this.randomData = randomData;
	}

	public byte[] getCardData() {
		return cardData;
	}

	public void setCardData(byte[] cardData) {
		this.cardData = cardData;
	}

	public byte[] getBtName() {
		return btName;
	}

	public void setBtName(byte[] btName) {
		this.btName = btName;
	}

	public byte[] getBtVersion() {
		return btVersion;
	}

	public void setBtVersion(byte[] btVersion) {
		this.btVersion = btVersion;
	}

	public byte getDataContent() {
		return dataContent;
	}

	public void setDataContent(byte dataContent) {
		this.dataContent = dataContent;
	}

	public byte[] getPsamNum() {
		return psamNum;
	}

	public void setPsamNum(byte[] psamNum) {
		this.psamNum = psamNum;
	}

	public byte[] getPan() {
		return pan;
	}

	public void setPan(byte[] pan) {
		this.pan = pan;
	}

	public byte[] getCardNoCrypData() {
		return cardNoCrypData;
	}

	public void setCardNoCrypData(byte[] cardNoCrypData) {
		this.cardNoCrypData = cardNoCrypData;
	}

	public byte[] getDataTag() {
		return dataTag;
	}

	public void setDataTag(byte[] dataTag) {
		this.dataTag = dataTag;
	}

	public byte[] getCardValidDate() {
		return cardValidDate;
	}

	public void setCardValidDate(byte[] cardValidDate) {
		this.cardValidDate = cardValidDate;
	}

	public byte[] getVersionNum() {
		return versionNum;
	}

	public void setVersionNum(byte[] versionNum) {
		this.versionNum = versionNum;
	}

	public byte[] getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(byte[] versionDate) {
		this.versionDate = versionDate;
	}

	public byte getDataLength() {
		return dataLength;
	}

	public void setDataLength(byte dataLength) {
		this.dataLength = dataLength;
	}

	public byte[] getCardNoData() {
		return cardNoData;
	}

	public void setCardNoData(byte[] cardNoData) {
		this.cardNoData = cardNoData;
	}

	public byte[] getCardTrackLength() {
		return cardTrackLength;
	}

	public void setCardTrackLength(byte[] cardTrackLength) {
		this.cardTrackLength = cardTrackLength;
	}

	public byte[] getCardTrackEncypedLength() {
		return cardTrackEncypedLength;
	}

	public void setCardTrackEncypedLength(byte[] cardTrackEncypedLength) {
		this.cardTrackEncypedLength = cardTrackEncypedLength;
	}

	public byte[] getCvm() {
		return cvm;
	}

	public void setCvm(byte[] cvm) {
		this.cvm = cvm;
	}

	public TradeType getTradeTye() {
		return tradeTye;
	}

	public void setTradeTye(TradeType tradeTye) {
		this.tradeTye = tradeTye;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	public byte getCardDataLength() {
		return cardDataLength;
	}

	public void setCardDataLength(byte cardDataLength) {
		this.cardDataLength = cardDataLength;
	}

	public byte getCardNoLength() {
		return cardNoLength;
	}

	public void setCardNoLength(byte cardNoLength) {
		this.cardNoLength = cardNoLength;
	}

	public byte[] getRandom() {
		return random;
	}

	public void setRandom(byte[] random) {
		this.random = random;
	}

	public byte getKsnLength() {
		return ksnLength;
	}

	public void setKsnLength(byte ksnLength) {
		this.ksnLength = ksnLength;
	}

	public byte[] getControlFlag() {
		return controlFlag;
	}

	public void setControlFlag(byte[] controlFlag) {
		this.controlFlag = controlFlag;
	}

	public byte getRandomLength() {
		return randomLength;
	}

	public void setRandomLength(byte randomLength) {
		this.randomLength = randomLength;
	}

	public byte getReturn_Order() {
		return Return_Order;
	}

	/**
	 * Writes the public field Return_Order, the same one getReturn_Order reads.
	 */
	public void setReturn_Order(byte return_Order) {
		Return_Order = return_Order;
	}

	public byte[] getReturn_ThroughDate() {
		return Return_ThroughDate;
	}

	public void setReturn_ThroughDate(byte[] return_ThroughDate) {
		Return_ThroughDate = return_ThroughDate;
	}

	public boolean getReturn_UNIONPAY21() {
		return Return_UNIONPAY21;
	}

	public void setReturn_UNIONPAY21(boolean return_UNIONPAY21) {
		Return_UNIONPAY21 = return_UNIONPAY21;
	}

	/**
	 * Same field as getReturn_UNIONPAY21, offered under the boolean is-prefix as well.
	 */
	public boolean isReturn_UNIONPAY21() {
		return Return_UNIONPAY21;
	}

	public byte[] getTerminalSerialNo() {
		return terminalSerialNo;
	}

	public void setTerminalSerialNo(byte[] terminalSerialNo) {
		this.terminalSerialNo = terminalSerialNo;
	}

	public int getTerminalType() {
		return terminalType;
	}

	/**
	 * Overwrites the -1 starting value; after that, -1 can only come back by setting it
	 * explicitly.
	 */
	public void setTerminalType(int terminalType) {
		this.terminalType = terminalType;
	}

	public byte getCardType() {
		return cardType;
	}

	public void setCardType(byte cardType) {
		this.cardType = cardType;
	}

	public byte getOfflineTradeFailExcuse() {
		return offlineTradeFailExcuse;
	}

	public void setOfflineTradeFailExcuse(byte offlineTradeFailExcuse) {
		this.offlineTradeFailExcuse = offlineTradeFailExcuse;
	}

	public int getRandomLen() {
		return randomLen;
	}

	public void setRandomLen(int randomLen) {
		this.randomLen = randomLen;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}
}
