package com.norlemex.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

import com.norlemex.android.util.AppUtils;

import java.util.Locale;

/**
 * Activation-code input: letters turn upper case and only hex digits are taken (as
 * ActivateDialog's filter).
 */
public class ActivateCodeInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String upper = source.subSequence(start, end).toString().toUpperCase(Locale.US);
        return AppUtils.isHexIdOfLength(upper, upper.length()) ? upper : dest.subSequence(dstart, dend);
    }
}
