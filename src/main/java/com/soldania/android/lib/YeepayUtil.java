package com.soldania.android.lib;

import android.content.Context;

/**
 * The prompts a Yeepay reader shows while it waits for a card and for the PIN.
 */
public class YeepayUtil {

	public static String getReadCardMsg(Context context) {
		return "请刷卡或插卡";
	}

	public static String getInputPinMsg(Context context) {
		return "请输入密码";
	}
}
