/*
 * Carries a merchant membership reply: the member status, a nested plan description and the start
 * and end of membership, alongside the common reply fields from BaseResp.
 */
package com.norlemex.android.bean;

import com.norlemex.android.http.bean.BaseResp;

/**
 * 商户会员
 */

public class VipBean extends BaseResp {
    public String leaguerStatus; // 会员状态
    public LeaguerBean leaguer; // 会员信息
    public String userEffectStartTime; // 会员起始时间
    public String userEffectEndTime; // 会员结束时间

    public static class LeaguerBean {
        public String name; // 会员名称
        /**
         * The fee is a whole-number long, while the term in days and the D0 fee are kept as text.
         */
        public long price; // 会员费
        public String effectDay; // 会员期限（天）
        public String leaguerCode; // 会员代码
        public String payStartTime; // 付款起始时间
        public String payEndTime; // 付款结束时间
        public String payType; // 付款类型
        public String remark; // 备注
        public String d0LeaguerFee; // D0手续费

        @Override
        public String toString() {
            return "LeaguerBean{" +
                    "name='" + name + '\'' +
                    ", price=" + price +
                    ", effectDay='" + effectDay + '\'' +
                    ", leaguerCode='" + leaguerCode + '\'' +
                    ", payStartTime='" + payStartTime + '\'' +
                    ", payEndTime='" + payEndTime + '\'' +
                    ", payType='" + payType + '\'' +
                    ", remark='" + remark + '\'' +
                    ", d0LeaguerFee='" + d0LeaguerFee + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // As in FeeBean, only this class's own fields are printed and the inherited reply fields
        // are left out; leaguer prints through LeaguerBean.toString when it is set, or as "null"
        // when it is not.
        return "VipBean{" +
                "leaguerStatus='" + leaguerStatus + '\'' +
                ", leaguer=" + leaguer +
                ", userEffectStartTime='" + userEffectStartTime + '\'' +
                ", userEffectEndTime='" + userEffectEndTime + '\'' +
                '}';
    }
}
