package com.norlemex.android.util;

/**
 * Chinese resident ID numbers: 15 digits (old form), or 17 digits and a check character computed
 * by GB 11643 (weights 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2; mod 11 gives "10X98765432").
 */
public class IdCardUtils {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    public static boolean isValid(String idCard) {
        if (idCard == null) {
            return false;
        }
        String id = idCard.trim().toUpperCase();
        if (id.matches("\\d{15}")) {
            return true;
        }
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == id.charAt(17);
    }

    public static boolean isValidIdCard(String idCard) {
        return isValid(idCard);
    }
}
