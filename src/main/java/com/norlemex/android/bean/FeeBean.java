/*
 * Carries a fee query reply: the common reply fields from BaseResp plus fee percentages, two
 * amounts, a status, an end time and an account status, all as public fields with no logic.
 */
package com.norlemex.android.bean;

import com.norlemex.android.http.bean.BaseResp;

public class FeeBean extends BaseResp {
    /**
     * The percentages are kept as text, while the two amount fields below are longs.
     */
    public String tnMerchantCreditFee;// T+N刷卡手续费百分比
    public String d0MerchantCreditFee;// D+0商户临时手续费百分比
    public long d0MerchantCreditParams;// D+0商户临时手续费的可用金额
    public long discountAvailableAmout;// 优惠可用金额
    public String tnLeaguerCreditFee;// T+N刷卡手续费百分比
    public String d0LeaguerCreditFee;// D+0临时手续费百分比
    public String leaguerCreditStatus;// 优惠状态
    public String discountEffectEndTime;// 商户充值优惠结束时间
    public String accountStatus;// 账户状态

    @Override
    public String toString() {
        // Only this class's own fields are printed; the inherited reply fields are left out of the
        // output.
        return "FeeBean{" +
                "tnMerchantCreditFee='" + tnMerchantCreditFee + '\'' +
                ", d0MerchantCreditFee='" + d0MerchantCreditFee + '\'' +
                ", d0MerchantCreditParams=" + d0MerchantCreditParams +
                ", discountAvailableAmout=" + discountAvailableAmout +
                ", tnLeaguerCreditFee='" + tnLeaguerCreditFee + '\'' +
                ", d0LeaguerCreditFee='" + d0LeaguerCreditFee + '\'' +
                ", leaguerCreditStatus='" + leaguerCreditStatus + '\'' +
                ", discountEffectEndTime='" + discountEffectEndTime + '\'' +
                ", accountStatus='" + accountStatus + '\'' +
                '}';
    }
}
