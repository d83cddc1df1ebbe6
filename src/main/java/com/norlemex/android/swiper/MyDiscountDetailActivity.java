/*
 * Shows one discount record passed in the intent by the list screen: merchant number and name,
 * time, signed amount and remark; the back button returns to the previous screen.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.bean.DiscountBean;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.ui.UIBaseActivity;

public class MyDiscountDetailActivity extends UIBaseActivity {

	// 商户号
	private TextView merchantNoView;
	// 商户名称
	private TextView merchantNameView;
	// 消费时间
	private TextView saleTimeView;
	// 消费金额
	private TextView amountView;
	// 消费备注
	private TextView remarkView;
	private RelativeLayout remarkLayout;

	private DiscountBean discount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_discount_detail);
		layer.setTitle(R.string.discount_detail_title);
		// The key must match the one MyDiscountListActivity uses when it puts the record; a
		// missing extra leaves discount null, and the setText calls below then fail.
		discount = (DiscountBean) getIntent().getSerializableExtra("discountean");
		merchantNoView = (TextView) findViewById(R.id.discount_detail_tv_merchant_no);
		merchantNameView = (TextView) findViewById(R.id.discount_detail_tv_merchant_name);
		saleTimeView = (TextView) findViewById(R.id.discount_detail_tv_sale_time);
		amountView = (TextView) findViewById(R.id.discount_detail_tv_amount);
		remarkView = (TextView) findViewById(R.id.discount_detail_tv_remark);
		remarkLayout = (RelativeLayout) findViewById(R.id.rl_remark);
		merchantNoView.setText(discount.getMerchantNo());
		merchantNameView.setText(discount.getMerchantName());
		saleTimeView.setText(discount.getCreateTme());

        // Formatted amounts without a minus sign get a leading "+", so credits and deductions both
        // show an explicit sign before "元".
        String amount = AppUtils.trimTrailingZeros(AppUtils.formatCentsSigned(discount.getAmount())) + "元";
        if (!amount.contains("-")) {
            amount = "+" + amount;
        }
        amountView.setText(amount);

        remarkView.setText(discount.getRemark());

		layer.getBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
	}
}
