/*
 * Shows the account's allowed amount, loaded from /user/allowAccount.action, in a pull-to-refresh
 * layout. onCreate starts one load, onLayerReady shows the spinner and loads again, and each pull
 * repeats the same request. Both the success and failure callbacks stop the spinner, so it never
 * stays on after a reply.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.network.http.client.HttpClient;

public class D0LimitAmountActivity extends UIBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout;
	private TextView titleView;
	private TextView amountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setRefreshableLayout(R.layout.activity_jishifumain);
		layer.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		layer.setTitle("及时付");

		titleView = (TextView) findViewById(R.id.jishifu_title);

		amountView = (TextView) findViewById(R.id.amount);

		refreshLayout = layer.getRefreshLayout();
		refreshLayout.setOnRefreshListener(this);

		loadAccountLimit();
	}

	@Override
	public void onLayerReady() {
		// The spinner is switched on by hand because onRefresh is called directly rather than by a
		// pull gesture.
		refreshLayout.setRefreshing(true);
		onRefresh();
	}

	private void loadAccountLimit() {
		HttpRequest request = new HttpRequest("/user/allowAccount.action", true);

		// setTag(this) links the request to this activity.
		request.setCancelable2(false);
		request.setTag(this);
		request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int responseCode, ApiResponse response, Object... tags) {
				// The long showAccount field is formatted by AppUtils.formatCentsWithCommas, and
				// the suffix 元 is added.
				amountView.setText(AppUtils.formatCentsWithCommas(response.data.getLong("showAccount")) + "元");
				refreshLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(int errcode, String errmsg, int httpcode, Object... tags) {
				// A failure is only logged, and the amount keeps its previous text.
				NorlemexLog.error("JiShiFuMainActivity", errmsg);
				refreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		layer.finishPage();
	}

	@Override
	public void onRefresh() {
		loadAccountLimit();
	}
}
