/*
 * Shows the discount account's validity and balance, then a paged list of its records loaded ten
 * at a time from /getDiscountList.action by POST. pageNum is the next page to request: refresh
 * resets it to 1, each successful response appends its records and advances it, and load-more
 * recomputes it from the held count. Every response updates the pull-to-refresh layout's empty,
 * no-more and finish states. Tapping a record opens MyDiscountDetailActivity with that record.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.adapter.DiscountAdapter;
import com.norlemex.android.bean.DiscountAccountBean;
import com.norlemex.android.bean.DiscountBean;
import com.norlemex.android.bean.DiscountListBean;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.PullToRefreshLayout;
import com.norlemex.android.views.pullAndreFresh.PullableListView;
import com.network.http.client.HttpClient;

import java.util.ArrayList;

public class MyDiscountListActivity extends UIBaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshLayout.OnRefreshListener {

	// 提示有效期
	private TextView tipTimeView;
	// 优惠金额
	private TextView moneyView;

	public PullToRefreshLayout refreshLayout;
	public PullableListView listView;
	private LoadingDialog loadingDialog;
	private DiscountAdapter adapter;
	/**
	 * Backing list for the adapter; it is cleared only when a page-1 response succeeds.
	 */
	private ArrayList<DiscountBean> discounts = new ArrayList<DiscountBean>();

	/**
	 * Next page to request, starting at 1.
	 */
	private int pageNum = 1;
	/**
	 * Total reported by the server, compared with the held count to decide whether more pages
	 * exist.
	 */
	private int totalRecords;

	private DiscountAccountBean accountBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_discount_list);

		initViews();
		initData();
	}

	private void initViews() {
		layer.setTitle(R.string.discount_list_title);
		ImageView rh = layer.getRightIcon();
		rh.setImageResource(R.drawable.quick_pay_question);
		rh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layer.showHtmlPage("优惠金规则说明", "discount.html");
            }
        });
		layer.getBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		tipTimeView = (TextView) findViewById(R.id.discount_tv_tip_time);
		moneyView = (TextView) findViewById(R.id.discount_tv_money);

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		listView = (PullableListView) findViewById(R.id.content_view);
		adapter = new DiscountAdapter(discounts, this);
		loadingDialog = new LoadingDialog(this);
		listView.setAdapter(adapter);
		// Loading more stays off until a response shows that more records exist than are held.
		refreshLayout.setLoadNoMore(true);
		refreshLayout.setEmptyDisplayText("暂无优惠金记录");
		refreshLayout.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initData() {

		accountBean = (DiscountAccountBean) getIntent().getSerializableExtra("DiscountAccountBean");
		// The account comes from the intent and must be present; its end time is formatted with
		// DateUtils.DATE_FORMAT for the validity text.
		String date = DateUtils.toChineseDate(DateUtils.DATE_FORMAT, accountBean.getEffectEndTime());
		StringBuffer sb = new StringBuffer();
		// Active accounts get the normal background and expired ones the gray one, each with
		// matching status text.
		if (accountBean.isEffect()) {
			sb.append("生效中，有效期至：").append(date);
			tipTimeView.setBackgroundResource(R.drawable.img_discount_list_tv_bg);
		} else {
			sb.append("已过期，有效期至：").append(date);
			tipTimeView.setBackgroundResource(R.drawable.img_discount_list_tv_gray);
		}
		tipTimeView.setText(sb.toString());
        String price = AppUtils.trimTrailingZeros(AppUtils.formatCentsPlain(accountBean.getAvailableAmout())) + "元";
        SpannableString span = new SpannableString(price);
        // Enlarges every character but the trailing "元": for "35.5元" (length 5) the span covers
        // indices 0 to 3.
        span.setSpan(new AbsoluteSizeSpan(24, true), 0, price.length() - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// 第二个参数boolean
                                                                                                              // dip，如果为true，表示前面的字体大小单位为dip，否则为像素。
        moneyView.setText(span);
		// The dialog is dismissed by whichever callback of loadDiscounts answers.
		loadingDialog.show();
		loadDiscounts();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, MyDiscountDetailActivity.class);
		// position indexes discounts directly; "discountean" is the key MyDiscountDetailActivity
		// reads.
		intent.putExtra("discountean", discounts.get(position));
		layer.startActivity(intent);
	}

	/**
	 * 分页查询优惠金记录
	 */
	private void loadDiscounts() {
		// Requests page pageNum with a page size of 10, tagged with this screen's name.
		new RequestBuilder().setUrl("/getDiscountList.action").setTag("MyDiscountListActivity").usePost()
				.addParam("pageNum", "" + pageNum).addParam("pageSize", "10").build()
				.execute(new HttpClient.ResponseCallback<DiscountListBean>() {

					@Override
					public void onSuccess(int statusCode, DiscountListBean result, Object... extras) {
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						if (result.isSuccess) {
							totalRecords = result.getTotalRecords();
							// The empty view shows only when nothing will be held: this page brought
							// nothing and it replaces the held records or none were held.
							if ((discounts.size() == 0 || pageNum == 1) && result.getList().size() == 0) {
								refreshLayout.setEmpty(true);
							} else {
								refreshLayout.setEmpty(false);
							}

							// Page 1 replaces the held records and ends a refresh; later pages
							// append and end a load-more.
							if (pageNum == 1) {
								discounts.clear();
								refreshLayout.finishRefresh();
							} else {
								refreshLayout.finishLoadMore();
							}

							discounts.addAll(result.getList());
							adapter.notifyDataSetChanged();
							// With 23 in total and 20 held, loading more stays on; once 23 are
							// held it turns off.
							if (discounts.size() >= totalRecords) {
								refreshLayout.setLoadNoMore(true);
							} else {
								refreshLayout.setLoadNoMore(false);
							}
							LogUtil.info("jdoe", "分页数据：" + discounts.size());
							// Advanced only on success, so a failed page keeps the same number.
							pageNum++;
						} else {
							// A server-side failure keeps the held records and pageNum, shows the
							// empty view only if nothing is held, and ends whichever gesture
							// started the request.
							if (discounts.size() == 0) {
								refreshLayout.setEmpty(true);
							} else {
								refreshLayout.setEmpty(false);
							}
							if (pageNum == 1) {
								refreshLayout.finishRefresh();
							} else {
								refreshLayout.finishLoadMore();
							}
							layer.showToast(result.respMsg);
						}
					}

					@Override
					public void onFailure(int statusCode, String errorMessage, int code, Object... extras) {
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// A transport failure is handled like a server failure: records and
						// pageNum are kept and the message is shown as a toast.
						if (discounts.size() == 0) {
							refreshLayout.setEmpty(true);
						} else {
							refreshLayout.setEmpty(false);
						}
						if (pageNum == 1) {
							refreshLayout.finishRefresh();
						} else {
							refreshLayout.finishLoadMore();
						}
						layer.showToast(errorMessage);
					}
				});
	}

	@Override
	public void onRefresh() {
		// Restarts from the first page; the held list is cleared only when that page arrives.
		pageNum = 1;
		loadDiscounts();
	}

	@Override
	public void onLoadMore() {
		if (discounts.size() != 0) {
			// A failed refresh leaves pageNum at 1, so the next page follows the held records.
			pageNum = discounts.size() / 10 + 1;
			loadDiscounts();
		} else {
			// With nothing held there is no page to follow, so the gesture is simply ended.
			refreshLayout.finishLoadMore();
		}
	}
}
