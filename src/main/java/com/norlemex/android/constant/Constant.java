/*
 * Shared integer codes for the entry icon that opened the receipt screen, and for the review
 * states of a QR receipt.
 */
package com.norlemex.android.constant;

public class Constant {
    public static final String CLICK_ICON = "clickIcon";
    public static final int ICON_BANK_CARD_CLICK = 1;
    public static final int ICON_QUICK_PAY_CLICK = 2;
    public static final int ICON_QR_CODE_CLICK = 3;
    /** 待提交 */
    public static final int QR_RECEIPT_UNSUBMIT = 0;
    /** 审核通过 */
    public static final int QR_RECEIPT_PASS = 1;
    /** 审核中 */
    public static final int QR_RECEIPT_CHECKING = 2;
}
