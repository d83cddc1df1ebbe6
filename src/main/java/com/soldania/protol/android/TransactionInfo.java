package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

/**
 * Builds the transaction TLV block as one hex string from the separate tag objects.
 */
public class TransactionInfo {
	private TransactionDateTime dateTime;
	private TransationTime time;
	private TransationCurrencyCode currencyCode;
	private TransationType type;
	private TransationCountryCode countryCode;
	private TransationCurrencyReferenceCode referenceCode;
	private TransationNum num;
	
	/**
	 * 将全部数据转换为字符串
	 * @return
	 */
	public String getAllData(){
		StringBuffer str = new StringBuffer();
		str.append(dateTime.getData());
		str.append(time.getData());
		str.append(currencyCode.getData());
		str.append(type.getData());
		if (countryCode != null) {
			str.append(countryCode.getData());
		}
		if (referenceCode != null) {
			str.append(referenceCode.getData());
		}
		return str.toString();
	}
	
	/**
	 * 获取数组
	 * @return
	 */
	public byte[] getArrayData(){
		return Util.hexStringToByteArray(getAllData());
	}

	/**
	 * @return the countryCode
	 */
	public TransationCountryCode getCountryCode() {
		return countryCode;
	}

	/**
	 * @return the currencyCode
	 */
	public TransationCurrencyCode getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @return the dateTime
	 */
	public TransactionDateTime getDateTime() {
		return dateTime;
	}

	/**
	 * 数组长度
	 * @return
	 */
	public int getLength(){
		return getArrayData().length;
	}

	/**
	 * @return the num
	 */
	public TransationNum getNum() {
		return num;
	}

	/**
	 * @return the referenceCode
	 */
	public TransationCurrencyReferenceCode getReferenceCode() {
		return referenceCode;
	}

	/**
	 * @return the time
	 */
	public TransationTime getTime() {
		return time;
	}

	/**
	 * @return the type
	 */
	public TransationType getType() {
		return type;
	}

	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(TransationCountryCode countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @param currencyCode the currencyCode to set
	 */
	public void setCurrencyCode(TransationCurrencyCode currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * @param dateTime the dateTime to set
	 */
	public void setDateTime(TransactionDateTime dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * @param num the num to set
	 */
	public void setNum(TransationNum num) {
		this.num = num;
	}

	/**
	 * @param referenceCode the referenceCode to set
	 */
	public void setReferenceCode(TransationCurrencyReferenceCode referenceCode) {
		this.referenceCode = referenceCode;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(TransationTime time) {
		this.time = time;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(TransationType type) {
		this.type = type;
	}
}
