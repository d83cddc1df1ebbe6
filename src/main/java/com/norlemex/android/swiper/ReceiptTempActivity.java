/*
 * Hosts a receipt fragment chosen from the tradeOption extra of the launching Intent. onCreate
 * maps the option to a fragment subclass, passes the same option to it through setReceiptType, and
 * places it in the receipt container. The back view closes the screen with the exit transition,
 * and activity results are logged before being handed to the base class.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlemex.android.fragment.receipt.BankPayReceiptFragment;
import com.norlemex.android.fragment.receipt.QuickPayReceiptFragment;
import com.norlemex.android.fragment.receipt.ReceiptFragment;
import com.norlemex.android.fragment.receipt.UnionPayReceiptFragment;
import com.norlemex.android.ui.UIBaseFragmentActivity;
import com.norlemex.android.util.NorlemexLog;

public class ReceiptTempActivity extends UIBaseFragmentActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_receipt_temp);
        layer.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
                layer.playExitTransition();
            }
        });

        // A missing extra defaults to 1, which selects the bank receipt fragment.
        int tradeOption = this.getIntent().getIntExtra("tradeOption", 1);
        ReceiptFragment receiptFragment = null;
        // 根据刷卡类型,显示不同的回执单
        if (tradeOption == 4) {
            receiptFragment = new UnionPayReceiptFragment();
        } else if (tradeOption == 2) {
            receiptFragment = new QuickPayReceiptFragment();
        } else if (tradeOption == 1) {
            receiptFragment = new BankPayReceiptFragment();
        }
        // The fragment gets the same option value that selected it.
        receiptFragment.setReceiptType(tradeOption);

        this.getSupportFragmentManager().beginTransaction().replace(R.id.receipt_temp_container, receiptFragment).commit();

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NorlemexLog.info(getClass().getSimpleName(), "onActivityResult -----------------  requestCode："+ requestCode + "  resultCode："+ resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
