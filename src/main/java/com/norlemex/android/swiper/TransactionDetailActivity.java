/*
 * Shows one transaction's details. onCreate reads payWay and transId and puts a QR or POS detail
 * fragment into the container. It then posts the server query to run on a later pass of the main
 * thread. The response's tranInfo is mapped into a TransactionDetailBean, with codes turned into
 * display labels, and handed to the fragment through TransactionDetailView. Back returns result
 * code 55454 and releases the layer.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlemex.android.bean.TransactionDetailBean;
import com.norlemex.android.fragment.detail.PosTransactionDetailFragment;
import com.norlemex.android.fragment.detail.QrTransactionDetailFragment;
import com.norlemex.android.fragment.detail.TransactionDetailView;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.receiver.PushHolder;
import com.norlemex.android.ui.UIBaseFragmentActivity;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class TransactionDetailActivity extends UIBaseFragmentActivity implements View.OnClickListener {

	private String payWay;
	private String transId;
	LoadingDialog loadingDialog;
	/**
	 * Must implement TransactionDetailView, because the success callback casts it to that type.
	 */
	Fragment detailFragment;
	private FrameLayout detailContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layer.setContentView(R.layout.activity_transaction_detail);
		TextView titleTextView = layer.getTitleView();
		titleTextView.setText("交易详情");
		payWay = getIntent().getStringExtra("payWay");
		transId = getIntent().getStringExtra("transId");
		loadingDialog = new LoadingDialog(this);
		detailContainer = (FrameLayout) findViewById(R.id.detail_fragment);
		View backButton = layer.getBackButton();
		backButton.setOnClickListener(this);
		// Clears the stored push message.
		PushHolder.clearPushBean();//清空推送消息
		showDetailFragment();
		// Posting defers the network call until after onCreate returns.
		detailContainer.post(new Runnable() {
			@Override
			public void run() {
				queryTransactionDetail(transId, payWay);
			}
		});
	}

	private void showDetailFragment() {
		// Only these three payWay values get the QR layout. Anything else, including null, gets
		// the POS layout.
		if ("wechatPay".equals(payWay) || "aliPay".equals(payWay) || "unionPay".equals(payWay)) {
			detailFragment = QrTransactionDetailFragment.newInstance(payWay, transId);
		} else {
			detailFragment = PosTransactionDetailFragment.newInstance(payWay, transId);
		}
		FragmentManager manager = getSupportFragmentManager();
		// The fragment is tagged with its simple class name, and replace drops any fragment
		// already in the container.
		manager.beginTransaction().replace(R.id.detail_fragment, detailFragment,
				detailFragment.getClass().getSimpleName()).commit();
	}

	public void queryTransactionDetail(String transid, String payway) {
		loadingDialog.show();
		HttpRequest request = new HttpRequest("/tranInfo.action", true, false);
		request.setCancelable2(false);
		request.addParam("transId", transid);
		request.addParam("payway", payway);
		request.addCommonParams(this);

		request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int status, ApiResponse result, Object... extras) {
				if (result.success) {
					JsonObjectWrapper data = result.data;
					JsonObjectWrapper tranInfo = data.getChild("tranInfo");
					TransactionDetailBean transDetailBean = new TransactionDetailBean();
					transDetailBean.amount = tranInfo.getLong("amount");
					transDetailBean.authNo = nullToEmpty(tranInfo.getString("authNo"));
					transDetailBean.batchNo = nullToEmpty(tranInfo.getString("batchNo"));
					transDetailBean.cardNoWipe = nullToEmpty(tranInfo.getString("cardNoWipe"));
					transDetailBean.merchantName = nullToEmpty(tranInfo.getString("merchantName"));
					transDetailBean.merchantNo = nullToEmpty(tranInfo.getString("merchantNo"));
					transDetailBean.voucherNo = nullToEmpty(tranInfo.getString("voucherNo"));
					transDetailBean.terminalNo = nullToEmpty(tranInfo.getString("terminalNo"));
					transDetailBean.operatorNo = nullToEmpty(tranInfo.getString("operatorNo"));
					transDetailBean.referNo = nullToEmpty(tranInfo.getString("referNo"));
					transDetailBean.transId = tranInfo.getInt("transId");
					transDetailBean.payWar = nullToEmpty(tranInfo.getString("payWay"));
					transDetailBean.acqMerchantNo = nullToEmpty(tranInfo.getString("acqMerchantNo"));
					transDetailBean.transNo = nullToEmpty(tranInfo.getString("transNo"));
					transDetailBean.uuid = nullToEmpty(tranInfo.getString("uuid"));
					// transTime must be present and contain a space. For example, "YYYY-MM-DD
					// hh:mm:ss" gives the date "YYYY.MM.DD" here and the time "hh:mm:ss" on the
					// next line.
					transDetailBean.transDate = tranInfo.getString("transTime").trim().split(" ")[0].replace("-", ".");
					transDetailBean.transTime = tranInfo.getString("transTime").trim().split(" ")[1];
					// Type and status codes are turned into labels, and unknown codes give an
					// empty string.
					transDetailBean.transType = getTransTypeName(tranInfo.getString("transType"));
					transDetailBean.transStatus = getTransStatusName(tranInfo.getInt("transStatus"));
					// Kept as the raw string, without nullToEmpty.
					transDetailBean.settleStatus = tranInfo.getString("settleStatus");
					((TransactionDetailView) detailFragment).showDetail(transDetailBean);
				} else {
					layer.showMessage(result.respMsg);
				}
				// Runs after either the detail is shown or the error message is shown.
				loadingDialog.dismiss();
			}

			@Override
			public void onFailure(int status, String msg, int phase, Object... extras) {
				loadingDialog.dismiss();
				layer.showMessage(msg);
			}
		});

	}

	/**
	 * An empty or null code returns null, 21–23 map to the QR wallets, "0" and "1" map to bank
	 * card, and every other code gets the default label.
	 */
	public String getPayWayName(String qrType) {
		if (TextUtils.isEmpty(qrType)) {
			return null;
		}
		switch (qrType) {
			case "21":
				return "微信支付";
			case "22":
				return "支付宝支付";
			case "23":
				return "银联二维码";
			case "0":
			case "1":
				return "银行卡收款";
			default:
				return "云闪付";
		}
	}

	/**
	 * Reverses the date formatting used above, so "YYYY.MM.DD" and "hh:mm:ss" become "YYYY-MM-DD
	 * hh:mm:ss".
	 */
	public String formatDateTime(String date, String time) {
		return date.replace(".", "-") + " " + time;
	}

	/**
	 * Unknown or unlisted type codes return an empty string.
	 */
	private String getTransTypeName(String transType) {
		String typeName = "";
		switch (transType) {
			case "sale": {
				typeName = "消费";
			}
			break;
			case "sale_void": {
				typeName = "撤销";
			}
			break;
			case "auth_comp": {
				typeName = "预授权完成";
				break;
			}
			case "auth_comp_cancel": {
				typeName = "预授权完成撤销";
				break;
			}
			case "refund": {
				typeName = "退货";
			}
			break;
		}
		return typeName;
	}

	/**
	 * Treats the literal text "null" like a real null, so fields the server sent as "null" display
	 * as blank.
	 */
	private String nullToEmpty(String str) {
		if (str == null || "null".equals(str)) {
			return "";
		} else {
			return str;
		}
	}

	/**
	 * Maps status codes 0 to 4 to labels, and any other value gives an empty string.
	 */
	private String getTransStatusName(int transStatus) {
		String transStatusName = "";
		switch (transStatus) {
			case 0:
				transStatusName = "失败";
				break;
			case 1:
				transStatusName = "成功";
				break;
			case 2:
				transStatusName = "已冲正";
				break;
			case 3:
				transStatusName = "已撤销";
				break;
			case 4:
				transStatusName = "已退款";
				break;
		}
		return transStatusName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the title back button is handled, and it runs the same path as the system back
			// key.
			case R.id.title_action_back:
				onBackPressed();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("key", "value");
		// The result is set before super.onBackPressed finishes the activity so the caller
		// receives it, and the layer is released afterwards.
		setResult(55454, intent);
		super.onBackPressed();
		layer.release();
	}
}
