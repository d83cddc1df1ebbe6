/*
 * Holds shared constants: three negative status codes, one excluded message type and string keys
 * for passing values between components; every member except EXCLUDED_NEWS_TYPE is a mutable
 * static field.
 */
package com.norlemex.android.config;

/**
 * 常量
 * 
 */
public class IntentKeys {
	public static int statusCodeOne = -1;
	/** A message type the message list leaves out. */
	public static final int EXCLUDED_NEWS_TYPE = 2;
	public static int statusCodeTwo = -2;
	public static int statusCodeThree = -3;
	
	public static String opTypeKey = "op_type";
	public static String loginLocationKey = "LOGIN_LOCATION";
	public static String keepUserKey = "KEEP_USER";

    public static String respPwdMsgKey = "respPwdMsg";
    public static String needChangePwdKey = "needChangePwd";
    public static String pivKey = "piv";
    public static String feeKey = "fee";
}
