/*
 * Turns JSON response text into bean objects by copying named string fields one by one with
 * JSONObject.getString. A missing key or malformed text makes the method print the exception and
 * return null instead of a partly filled bean.
 */
package com.elvotro.android.hybean;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseJsonData {

	/**
	 * Reads seven keys, including the key spelled apduRespone, and processID. Every key must be
	 * present, because getString throws JSONException for an absent one.
	 */
	public static PersonalApplyBean parsePersonalApplyData(String content) {
		PersonalApplyBean personalApplyBean = new PersonalApplyBean();
		try {

			JSONObject ob = new JSONObject(content);
			personalApplyBean.setInterfaceVersion(ob
					.getString("interfaceVersion"));
			personalApplyBean.setMerchantCode(ob.getString("merchantCode"));
			personalApplyBean.setSignData(ob.getString("signData"));
			personalApplyBean.setRespCode(ob.getString("respCode"));
			personalApplyBean.setRespMsg(ob.getString("respMsg"));
			personalApplyBean.setApduRespone(ob.getString("apduRespone"));
			personalApplyBean.setProcessID(ob.getString("processID"));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return personalApplyBean;
	}

	
	/**
	 * Follows the same pattern for personalization results, adding totalNumber and
	 * personalizedNumber, both stored as strings. Any of the eight keys missing gives null.
	 */
	public static PersonLizedBean parsePersonLizedBeanData(String content) {
		PersonLizedBean personLizedBean = new PersonLizedBean();
		try {
			JSONObject ob = new JSONObject(content);
			personLizedBean.setInterfaceVersion(ob.getString("interfaceVersion"));
			personLizedBean.setMerchantCode(ob.getString("merchantCode"));
			personLizedBean.setSignData(ob.getString("signData"));
			personLizedBean.setRespCode(ob.getString("respCode"));
			personLizedBean.setRespMsg(ob.getString("respMsg"));
			personLizedBean.setApduRespone(ob.getString("apduRespone"));
			personLizedBean.setTotalNumber(ob.getString("totalNumber"));
			personLizedBean.setPersonalizedNumber(ob.getString("personalizedNumber"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return personLizedBean;
	}

   
}
