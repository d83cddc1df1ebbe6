/*
 * Holds the fields of a personalization response as plain strings. It is filled either by the
 * all-argument constructor or by the setters that ParseJsonData calls one after another. No field
 * is checked or converted, so each one keeps whatever text the source held.
 */
package com.elvotro.android.hybean;

public class PersonLizedBean {
/*返回个性化数据*/
	private String interfaceVersion;
	private String merchantCode;
	private String signData;
	private String respCode;
	private String respMsg;
	/**
	 * Keeps the spelling of the JSON key apduRespone that ParseJsonData reads.
	 */
	private String apduRespone;
	/**
	 * Both counts are kept as strings, so callers must parse them before doing arithmetic or
	 * comparing them.
	 */
	private String totalNumber;
	private String personalizedNumber;

	/**
	 * Leaves every field null until the setters run, which is how ParseJsonData builds instances.
	 */
	public PersonLizedBean() {

	}

	/**
	 * Arguments follow the field order, with the two counts last. Nothing is validated, so nulls
	 * are stored as given.
	 */
	public PersonLizedBean(String interfaceVersion, String merchantCode,
			String signData, String respCode, String respMsg,
			String apduRespone,String totalNumber,String personalizedNumber) {
		super();
		this.interfaceVersion = interfaceVersion;
		this.merchantCode = merchantCode;
		this.signData = signData;
		this.respCode = respCode;
		this.respMsg = respMsg;
		this.apduRespone = apduRespone;
		this.totalNumber = totalNumber;
		this.personalizedNumber = personalizedNumber;
	}

	public String getInterfaceVersion() {
		return interfaceVersion;
	}

	public void setInterfaceVersion(String interfaceVersion) {
		this.interfaceVersion = interfaceVersion;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}

	public String getApduRespone() {
		return apduRespone;
	}

	public void setApduRespone(String apduRespone) {
		this.apduRespone = apduRespone;
	}

	public String getTotalNumber() {
		return totalNumber;
	}

	public void setTotalNumber(String totalNumber) {
		this.totalNumber = totalNumber;
	}

	public String getPersonalizedNumber() {
		return personalizedNumber;
	}

	public void setPersonalizedNumber(String personalizedNumber) {
		this.personalizedNumber = personalizedNumber;
	}

}
