/*
 * Wraps a parsed JSON reply and copies its common fields (respTime, isSuccess, respCode, respMsg,
 * respNo) into public fields. toString prints the JSON indented by four spaces when data is set.
 */
package com.norlemex.android.http;

import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonObjectWrapper;

import java.text.ParseException;
import java.util.Date;

/**
 * Common response
 */
public final class ApiResponse {

    public JsonObjectWrapper data;
    public Date respTime;
    public boolean success;
    public String respCode;
    public String respMsg;
    public int respNo;

    public ApiResponse() {
    }

    public ApiResponse(JsonObjectWrapper data) {

        this.data = data;

        String respTime = this.data.getString("respTime");
        // If respTime does not match the compact date format, the stack trace is printed, respTime
        // stays null and the remaining fields are still read.
        try {
            this.respTime = DateUtils.COMPACT_DATE_TIME_FORMAT.parse(respTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.success = this.data.getBoolean("isSuccess");
        this.respCode = this.data.getString("respCode");
        this.respMsg = this.data.getString("respMsg");
        this.respNo = this.data.getInt("respNo");
    }

    @Override
    public String toString() {
        if (data != null) {
            return data.toIndentedString(4);
        }
        return super.toString();
    }
}
