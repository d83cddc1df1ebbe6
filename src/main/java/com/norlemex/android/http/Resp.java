/*
 * Holds one parsed API reply: the constructor reads the success flag, code, message, trace number
 * and time from the wrapped JSON and keeps the whole object for other fields.
 */
package com.norlemex.android.http;

import com.norlemex.android.utils.JSONObjectExt;
import com.norlemex.android.utils.TimeUtils;

import java.text.ParseException;
import java.util.Date;

public final class Resp {

	public String respCode;
	public String respMsg;
	public boolean success;
	public int traceNumber;

	public Date time;

	public JSONObjectExt json;

	public Resp(JSONObjectExt jsonExt) {
		this.json = jsonExt;
		String t = json.getString("respTime");
		// An unparseable respTime only prints a stack trace, leaving time null while the other
		// fields are still read.
		try {
			time = TimeUtils.DATETIME.parse(t);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		success = json.getBoolean("isSuccess");
		respCode = json.getString("respCode");
		respMsg = json.getString("respMsg");
		traceNumber = json.getInt("respNo");
	}

	@Override
	public String toString() {
		String text;
		if (json != null) {
			text = json.toString(/*indentSpaces*/ 4);
		} else {
			text = super.toString();
		}
		return text;
	}
}
