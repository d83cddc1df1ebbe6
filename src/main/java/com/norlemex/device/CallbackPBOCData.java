/*
 * Pairs an authorization code with a PBOC data byte array as input to IDevice.onLineICProcess; the
 * array is stored as given, not copied.
 */
package com.norlemex.device;

public class CallbackPBOCData {

	private String authCode;
	private byte[] pbocData;
	
	public CallbackPBOCData(String authCode, byte[] pbocData){
		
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
