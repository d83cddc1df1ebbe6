/*
 * Holds one page of acquiring merchant entries with a total record count and a page number; both
 * the page and its entries are serializable.
 */
package com.norlemex.android.bean;

import java.io.Serializable;
import java.util.List;

public class SystemMccBean implements Serializable {
    public int totalRecords;
    public int bottomPageNo;
    public List<ListBean> list;

    public static class ListBean implements Serializable {
        public int acqMerchantId;
        public String acqMerchantNo;
        public String acqMerchantName;

        public ListBean(int acqMerchantId, String acqMerchantNo, String acqMerchantName) {
            this.acqMerchantId = acqMerchantId;
            this.acqMerchantNo = acqMerchantNo;
            this.acqMerchantName = acqMerchantName;
        }

        /**
         * Leaves the id at 0 and both strings null.
         */
        public ListBean() {
        }
    }
}
