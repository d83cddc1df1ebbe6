/*
 * Pairs a validation step with the cardholder authentication way, as plain mutable fields that are
 * never checked.
 */
package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证结果, sent with EMVContinueTrade.
 */
public class MPosCardHolderValidResult {
    private CardHolderValidationStep step; //FF6F
    /**
     * The values come from the enum nested in MPosEMVProcessResult.
     */
    private MPosEMVProcessResult.CardHolderAuthentication way; //FF6C

    public CardHolderValidationStep getStep() {
        return step;
    }

    public void setStep(CardHolderValidationStep step) {
        this.step = step;
    }

    public MPosEMVProcessResult.CardHolderAuthentication getWay() {
        return way;
    }

    public void setWay(MPosEMVProcessResult.CardHolderAuthentication way) {
        this.way = way;
    }
}
