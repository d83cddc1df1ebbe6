/*
 * Shows the outcome of an instant-pay application by choosing between two layouts based on the
 * session's "merchantTradeStatus" attribute. An INVALID status shows the "failInfo" intent extra
 * and turns the title bar's right button into a "再次申请" button, and any other status shows the
 * other layout. Without a session it shows a timeout toast and goes to login. Both back paths end
 * in onBackPressed, which also finishes the page through the layer.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;

public class D0ApplyResultActivity extends UIBaseActivity implements View.OnClickListener {

	private Button resubmitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setLayoutResource(R.layout.activity_jishifu_apply_result);
		layer.setTitle("及时付");
		layer.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		View layout3 = findViewById(R.id.jishifu_apply_result_layout_3);
		View layout4 = findViewById(R.id.jishifu_apply_result_layout_4);
		TextView tv4 = (TextView) findViewById(R.id.jishifu_apply_result_tv_4);
		TextView tv5 = (TextView) findViewById(R.id.jishifu_apply_result_tv_5);
		
		Session2 session = layer.getSession();
		if (session != null) {

			SessionHelper.AuthStatus status = (SessionHelper.AuthStatus) session.getAttribute("merchantTradeStatus");
			String failInfo = getIntent().getStringExtra("failInfo");
			// Any status other than INVALID, including null, takes the else branch and shows
			// layout3.
			if(status == SessionHelper.AuthStatus.INVALID){
				// 验证失败  重新提交
				tv5.setText(failInfo);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.VISIBLE);
				// 设置重新开通
				resubmitButton = layer.getRightButton();
				resubmitButton.setText("再次申请");
				resubmitButton.setOnClickListener(this);
			}else{
				layout3.setVisibility(View.VISIBLE);
				layout4.setVisibility(View.GONE);
			}
		}else{
			layer.showToast("登录超时...");
			layer.gotoLogin();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		layer.finishPage();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A click from a view with id primary_submit simply goes back to the previous page, and
		// views with any other id are ignored.
		case R.id.primary_submit:
			onBackPressed();
			break;
		}
	}
}
