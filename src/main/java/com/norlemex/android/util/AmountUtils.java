/*
 * Checks amount strings with regular expressions, both while the user types through an InputFilter
 * and once the amount is complete, and converts amounts to whole cents.
 */
package com.norlemex.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

public class AmountUtils {

    public static final InputFilter AMOUNT_FILTER = new AmountInputFilter();

    /**
     * This is the lenient check used while typing: empty text and partial forms such as "12."
     * pass, but "05" fails, and so does more than 10 integer digits.
     */
    private static boolean isValidAmountInput(String amount){
        if(amount == null || amount.length() == 0) {
            return true;
        }
        if(amount.matches("^[0-9]{1,10}[\\.]?[0-9]{0,2}$")){
            // reject a leading zero followed by another digit
            if(amount.matches("^0[0-9].*")){
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isValidAmount(String amount) {
        if(amount == null || amount.length() == 0) {
            return false;
        }
        // With a decimal point there must be one or two decimals, so "12." fails; "0.5" passes,
        // while "00.5" fails the leading-zero check.
        if(amount.matches("^[0-9]{1,10}\\.[0-9]{1,2}$")){
            if(amount.matches("^0[0-9].*")){
                return false;
            }
            return true;
        } else if(amount.matches("^[1-9][0-9]{0,11}$")){
            return true;
        }
        return false;
    }

    public static long parseToCents(String amount){
        long amountCent = -1;
        try {
            // throws for input that is not a number
            Double.parseDouble(amount);
            // "12.345" becomes 1234.5, which longValue truncates to 1234; null or text that is not
            // a number leaves -1.
            BigDecimal amountDecimal = new BigDecimal(amount).multiply(new BigDecimal(100));
            amountCent = amountDecimal.longValue();
        } catch (Exception e){
        }
        return amountCent;
    }

    private static class AmountInputFilter implements InputFilter{
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String destStr = dest.toString();
            // Rebuilds the text as it would read after the edit; returning null accepts the edit,
            // and returning the replaced slice of dest keeps the old text.
            StringBuilder newTextBuilder = new StringBuilder(destStr.subSequence(0, dstart));
            newTextBuilder.append(source.subSequence(start, end));
            newTextBuilder.append(destStr.substring(dend));
            String newText = newTextBuilder.toString();
            if(isValidAmountInput(newText)){
                return null;
            } else{
                return dest.subSequence(dstart, dend);
            }
        }
    }

}
