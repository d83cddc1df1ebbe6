/*
 * Static screen titled 业务规则 that shows the business_regulation layout, with the back button routed
 * to onBackPressed.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.view.View;

import com.norlemex.android.ui.UIBaseActivity;

public class BusinessRegulationsActivity extends UIBaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setPlainContentLayout(R.layout.business_regulation);
		layer.setTitleText("业务规则");
		layer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}
