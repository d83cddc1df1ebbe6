/*
 * Converts decimal amount strings to a long of hundredths and checks amount text, both while it is
 * typed, through an InputFilter, and as a final check. The filter builds the text an edit would
 * produce and keeps the old text unless isAccessibleAmount accepts the new one.
 */
package com.norlemex.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

/**
 * Description： 处理金额类的帮助类
 */
public class AmountUtils {

    /**
     * 将字符串 金额转换为 long
     */
    public static long strAmount2Long(String str) {
        // -1 is the result for any input that fails to parse, including null, which makes
        // parseDouble throw.
        long amount = -1;

        try {
            Double.parseDouble(str);
            BigDecimal bd1 = new BigDecimal(str);
            // "12.5" gives 1250; "12.345" gives 1234.5, and longValue drops the fraction, giving
            // 1234.
            amount = bd1.multiply(new BigDecimal(100)).longValue();

        } catch (Exception e) {
            amount = -1;
        }
        return amount;

    }


    private static boolean isAccessibleAmount(String newAmount) {
        //处理删除的情况
        if (newAmount == null || newAmount.length() == 0) {
            return true;
        }
        // Allows 1 to 10 integer digits, an optional dot and up to two decimals, so partial input
        // such as "12." passes while "12.345" and ".5" fail.
        if (!newAmount.matches("^[0-9]{1,10}[\\.]?[0-9]{0,2}$")) {
            return false;
        } else {
            // Rejects a leading zero followed by a digit, such as "05" or "00.1", while "0.5"
            // still passes.
            if (newAmount.matches("^0[0-9].*")) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static final InputFilter AMOUNTFILTER = new AmountInputFilter();

    private static class AmountInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String newAmount = dest.toString();
            // Rebuilds the text after the edit: dest before dstart, the inserted source range,
            // then dest after dend; typing "3" after "12" gives "123".
            StringBuilder changedAmount = new StringBuilder(newAmount.subSequence(0, dstart));
            changedAmount.append(source.subSequence(start, end));
            changedAmount.append(newAmount.substring(dend));

            if (!isAccessibleAmount(changedAmount.toString())) {
                // Returning the replaced slice of dest cancels the edit; returning null accepts
                // it.
                return dest.subSequence(dstart, dend);
            }
            return null;
        }
    }


    /**
     * 验证买家支付的金额
     *
     * @return true 正确 false 错误
     */
    public static boolean isBuyAmountValid(String newAmount) {
        if (newAmount == null || newAmount.length() == 0) {//处理删除的情况
            return false;
        } else {
            // The decimal form needs one or two digits after the dot, so "12.", which the filter
            // allows, is invalid here.
            if (newAmount.matches("^[0-9]{1,10}\\.[0-9]{1,2}$")) {//如果输入的格式是小数
                if (newAmount.matches("^0[0-9].*")) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // The integer form allows up to 12 digits and must not start with 0, so "0" is
                // invalid.
                if (newAmount.matches("^[1-9][0-9]{0,11}$")) {//如果输入的格式是整数
                    return true;
                } else {
                    return false;
                }
            }
        }
    }



}
