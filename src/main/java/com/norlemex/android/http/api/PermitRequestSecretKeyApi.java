/*
 * Endpoint paths as constants. LOGIN_API and SendMobileMessage_API repeat values also held in API.
 */
package com.norlemex.android.http.api;

public interface PermitRequestSecretKeyApi {

	String LOGIN_API = "/login.action";

	String Register_API = "/register.action";
	
	String ForgetPassword_API = "/forgetPassword.action";
	
	String SendMobileMessage_API = "/sendMobileMessage.action";
	
}
