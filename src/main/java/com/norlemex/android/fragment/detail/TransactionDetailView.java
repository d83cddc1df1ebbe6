/*
 * Contract through which a loaded transaction bean reaches a detail fragment.
 */
package com.norlemex.android.fragment.detail;

import com.norlemex.android.bean.TransactionDetailBean;

public interface TransactionDetailView {
    void showDetail(TransactionDetailBean transactionBean);
}
