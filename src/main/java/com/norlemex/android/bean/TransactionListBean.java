/*
 * Holds one page of transactions in public fields: a count, a total amount as text and the rows.
 */
package com.norlemex.android.bean;

import java.util.List;

/**
 * /transList.action: one page of transactions.
 */
public class TransactionListBean {
    public int count;
    public String amount;
    /**
     * May be null; nothing here substitutes an empty list.
     */
    public List<TransListEntity> transList;

    /**
     * One row; every value except transId is kept as text.
     */
    public static class TransListEntity {
        public int transId;
        public String amount;
        public String transTime;
        public String transType;
        public String settleType;
        public String payway;

        public TransListEntity(int transId, String amount, String transTime, String transType, String settleType, String payway) {
            this.transId = transId;
            this.amount = amount;
            this.transTime = transTime;
            this.transType = transType;
            this.settleType = settleType;
            this.payway = payway;
        }
    }
}
