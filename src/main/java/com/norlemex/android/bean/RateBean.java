/*
 * Carries one merchant's rate reply: the common reply fields plus seven text values for merchant
 * and member fee rates, two amounts and a status. toString prints the inherited reply fields along
 * with its own.
 */
package com.norlemex.android.bean;

import com.norlemex.android.http.bean.BaseResp;

/**
 * 服务端返回的某个商户的费率情况
 */

public class RateBean extends BaseResp {
    /**
     * tnMerchantCreditFee : 费率
     * d0MerchantCreditFee : 费率
     * d0MerchantCreditParams : 金额
     * discountAvailableAmout : 金额
     * tnLeaguerCreditFee : 费率
     * d0LeaguerCreditFee : 费率
     * leaguerCreditStatus : 状态
     */

    public String tnMerchantCreditFee;
    public String d0MerchantCreditFee;
    /**
     * Unlike the same-named long fields in FeeBean, these amounts are strings, so any arithmetic
     * on them needs parsing first.
     */
    public String d0MerchantCreditParams;
    public String discountAvailableAmout;
    public String tnLeaguerCreditFee;
    public String d0LeaguerCreditFee;
    public String leaguerCreditStatus;

    @Override
    public String toString() {
        return "RateBean{" +
                "respCode='" + respCode + '\'' +
                ", respMsg='" + respMsg + '\'' +
                ", isSuccess=" + isSuccess +
                ", respTime='" + respTime + '\'' +
                ", tnMerchantCreditFee='" + tnMerchantCreditFee + '\'' +
                ", d0MerchantCreditFee='" + d0MerchantCreditFee + '\'' +
                ", d0MerchantCreditParams='" + d0MerchantCreditParams + '\'' +
                ", discountAvailableAmout='" + discountAvailableAmout + '\'' +
                ", tnLeaguerCreditFee='" + tnLeaguerCreditFee + '\'' +
                ", d0LeaguerCreditFee='" + d0LeaguerCreditFee + '\'' +
                ", leaguerCreditStatus='" + leaguerCreditStatus + '\'' +
                '}';
    }
}
