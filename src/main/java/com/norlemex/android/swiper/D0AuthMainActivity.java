/*
 * Configures the shared AuthMainActivity entry screen for opening instant pay. Before
 * super.onCreate it sets three item icons and names, the status URL, an offset and
 * D0AuthProcessActivity as the target. After that it sets the title and turns the right title text
 * into a link to the business-rules alert. It also shows an underlined protocol link that opens
 * /showProtocol.action in a WebViewActivity.
 */
package com.norlemex.android.swiper;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.webView.WebViewActivity;

/**
 * 开通及时付的入口
 */
public class D0AuthMainActivity extends AuthMainActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The icon and name arrays both hold three entries in the same order, and the setters are
		// called before super.onCreate.
		setItemIcons(new int[]{
				R.drawable.jishifu_icon_id_auth,
				R.drawable.d0_icon_account_auth_selector,
				R.drawable.d0_icon_bank_card_management_selector
				});
		setItemNames(new String[]{"手持身份证半身照","账户认证","银行卡管理"});
		setUrl("/dzAuthStatus.action");
		setOffset(4);
		setTargetActivity(D0AuthProcessActivity.class);
		super.onCreate(savedInstanceState);
		layer.setTitle("开通及时付");
		
		TextView textView = layer.getRightTextView();
		textView.setText(R.string.business_regulation);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The alert takes its title and its URL text from two string resources.
				layer.showAlert(getResources().getString(R.string.business_regulation), getResources().getString(R.string.business_regulation_url));
			}
		});
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_agreeprotocol_url_link);
		TextView textview = (TextView) findViewById(R.id.tv_agreeprotocol_url_link);
		linearLayout.setVisibility(View.VISIBLE);
		textview.setOnClickListener(this);
		// setFlags replaces every existing paint flag with the underline flag, so anti-aliasing is
		// set again on the next line.
		textview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		textview.getPaint().setAntiAlias(true);// 抗锯齿
	}

	@Override
	public void onLoadMore() {
		// Load-more does no loading here and only shows a toast with the class name.
		layer.showToast("D0AuthMainActivity" + "onLoadMore");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_agreeprotocol_url_link:
			// The protocol URL is built from HttpRequest.baseUrl, so it follows whatever server
			// the request layer is using.
			String url = HttpRequest.baseUrl + "/showProtocol.action";
			layer.openWebView(url, "协议声明", true, false, WebViewActivity.class,
					"view", "offline_product_protocol");
			break;

		default:
			break;
		}
	}
}
