/*
 * Adds the total record count and this page's records to BaseResp's response fields.
 */
package com.norlemex.android.bean;

import com.norlemex.android.http.bean.BaseResp;

import java.util.ArrayList;
import java.util.List;

/**
 * /getDiscountList.action: one page of the merchant's discount records.
 */
public class DiscountListBean extends BaseResp {
    private int totalRecords;
    private List<DiscountBean> list;

    public int getTotalRecords() {
        return totalRecords;
    }

    /**
     * A missing list comes back as a new empty list that is not stored, so adding to it leaves the
     * bean unchanged.
     */
    public List<DiscountBean> getList() {
        return list == null ? new ArrayList<DiscountBean>() : list;
    }
}
