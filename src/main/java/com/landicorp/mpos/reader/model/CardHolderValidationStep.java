/*
 * Enum with one constant, used as the step of MPosCardHolderValidResult.
 */
package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证步骤
 */
public enum CardHolderValidationStep {
    COMPLETE;
}
