/*
 * Regex strings for bank card numbers (12 to 24 digits), phone numbers and names, plus a shared
 * activation-code input filter.
 */
package com.norlemex.android.utils;

import android.text.InputFilter;

public class RegularUtils {
	public static final String BANK_CARD_NO= "^[0-9]{12,24}$";
	public static final String PHONE="^1\\d{10}$";
	public static final String NAME ="^[a-zA-Z\\u4e00-\\u9fa5]+[·•]?[a-zA-Z0-9\\u4e00-\\u9fa5]+$";
	public static final InputFilter[] FILTER_LIMIT_ACTIVATE_CODE = new InputFilter[] { new ActivateCodeInputFilter()};

}
