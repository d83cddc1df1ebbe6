package com.elvotro.android.hybean;

/** The personalisation request's answer (申请个性化): the fields ParseJsonData reads from its JSON. */
public class PersonalApplyBean {
	private String interfaceVersion;
	private String merchantCode;
	private String signData;
	private String respCode;
	private String respMsg;
	private String apduRespone;
	private String processID;

	public void setInterfaceVersion(String interfaceVersion) {
		this.interfaceVersion = interfaceVersion;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}

	public void setApduRespone(String apduRespone) {
		this.apduRespone = apduRespone;
	}

	public void setProcessID(String processID) {
		this.processID = processID;
	}
}
