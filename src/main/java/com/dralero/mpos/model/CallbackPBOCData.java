/*
 * Carries an authorization code string together with a raw byte array; both are set in the
 * constructor and can be replaced through setters that store the given references without copying
 * them.
 */
package com.dralero.mpos.model;

public class CallbackPBOCData {

	private String authCode;
	private byte[] pbocData;

	public CallbackPBOCData(String authCode, byte[] pbocData) {
		this.authCode = authCode;
		this.pbocData = pbocData;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public byte[] getPbocData() {
		return pbocData;
	}

	public void setPbocData(byte[] pbocData) {
		this.pbocData = pbocData;
	}
}
