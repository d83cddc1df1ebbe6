/*
 * Lets the user choose a date range and receipt and settlement filters, then fetches a paged
 * transaction list from "/transList.action" and shows the total count, the total amount and the
 * rows. Tapping the toolbar text sends a fresh query. Pull-to-refresh repeats that query, and
 * load-more sends the last row's transId as lastID to append the next page. The date picker
 * callback, the filter popup and the query all share the startTime/endTime strings and the
 * settleType/receiptType codes held in fields, so each query uses whatever was last picked.
 * Tapping a row opens the detail screen for that transaction.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.norlemex.android.adapter.TransactionAdapter;
import com.norlemex.android.bean.TransactionListBean;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.LogUtils;
import com.norlemex.android.views.FilterWindow;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.PullToRefreshLayout;
import com.norlemex.android.views.pullAndreFresh.PullableListView;
import com.network.http.client.HttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactionQueryActivity extends UIBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshLayout.OnRefreshListener {

	private TextView titleView;
	private View startTimeLayout, stopTimeLayout;
	private TextView startTimeView, stopTimeView;
	public TextView listNumView, moneyView;
	public PullToRefreshLayout refreshLayout;
	public PullableListView listView;
	private TextView tipView;
	private TransactionAdapter adapter;
	/**
	 * The adapter is built on this same list instance, so the list is cleared and appended in
	 * place and never replaced; notifyDataSetChanged must follow each change.
	 */
	public List<TransactionListBean.TransListEntity> transactions;
	private TimePickerView timePicker;
	private SimpleDateFormat dateFormat;
	/**
	 * Code sent as settleType: "0" for all, "1" for T+N, "2" for D+0, as mapped in the filter
	 * callback.
	 */
	public String settleType;
	/**
	 * Code sent as the payway parameter: "100" for all, otherwise "1", "2", "21", "22" or "23", as
	 * mapped in the filter callback.
	 */
	public String receiptType;
	/**
	 * startDate and endDate hold the picked days as Date values for range checks and for
	 * preloading the picker.
	 */
	private Date startDate;
	private Date endDate;
	private final int maxDays = 180;// 最多只能查询两天之间，180天的交易
	private LoadingDialog loadingDialog;
	/**
	 * startTime and endTime are copied from the date labels after every change, so they are always
	 * yyyy-MM-dd text, which is what the request sends.
	 */
	public String startTime;
	public String endTime;
	private LinearLayout receiptTypeFilter;
	public TextView receiptTypeNameView;
	private LinearLayout settleTypeFilter;
	public TextView settleTypeNameView;
	private FilterWindow filterPopup;
	/**
	 * The short list is used when the settlement label reads T+N, and the D+0-only list when the
	 * receipt label holds one of the two types found only in receiptTypeOptionsAll.
	 */
	private String[] receiptTypeOptions = new String[] { "全部", "银行卡收款", "云闪付收款", "银联二维码收款" };
	private String[] settleTypeOptions = new String[] { "全部", "T+N", "D+0" };
	private String[] receiptTypeOptionsAll = new String[] { "全部", "银行卡收款",
			"云闪付收款", "微信收款", "支付宝收款", "银联二维码收款" };
	private String[] settleTypeOptionsD0 = new String[] { "全部", "D+0", };
	/**
	 * Set by onClick just before the picker opens, so the one shared timeSelectListener knows
	 * which end of the range to update.
	 */
	private boolean selectingStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setupView(R.layout.activity_transaction_query);
		layer.getTitleView().setText(R.string.title_transaction_query);
		initViews();
		initDefaultDates();
		bindListeners();
	}

	private void initViews() {
		titleView = layer.getToolTextView();
		titleView.setText(R.string.transaction_query_tv);

		startTimeLayout = findViewById(R.id.query_start_time);
		stopTimeLayout = findViewById(R.id.query_stop_time);
		startTimeView = (TextView) findViewById(R.id.query_start_time_tv);
		stopTimeView = (TextView) findViewById(R.id.query_stop_time_tv);
		listNumView = (TextView) findViewById(R.id.query_list_num);
		moneyView = (TextView) findViewById(R.id.query_money);
		receiptTypeFilter = (LinearLayout) findViewById(R.id.layout_filter_receipt_type);
		settleTypeFilter = (LinearLayout) findViewById(R.id.layout_filter_settle_type);
		receiptTypeNameView = (TextView) findViewById(R.id.tv_receipt_type_name);
		settleTypeNameView = (TextView) findViewById(R.id.tv_settle_type_name);
		// The selected state marks which filter header has its popup open; both start closed.
		receiptTypeFilter.setSelected(false);
		settleTypeFilter.setSelected(false);

		listView = (PullableListView) findViewById(R.id.content_view);
		tipView = (TextView) findViewById(R.id.query_tip);
		// The tip stays until the first success callback, which hides it and shows the list.
		tipView.setVisibility(View.VISIBLE);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setVisibility(View.INVISIBLE);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		initTimePicker();

		transactions = new ArrayList<TransactionListBean.TransListEntity>();
		adapter = new TransactionAdapter(this, transactions);
		listView.setAdapter(adapter);
		// Load-more starts disabled and is only enabled once a response shows fewer rows loaded
		// than the server count.
		refreshLayout.setLoadNoMore(true);
		refreshLayout.setEmptyDisplayText("无交易记录");

		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * By default the range is the last 30 days ending now, and the "0" and "100" codes match the
	 * "全部" entries the filters start on.
	 */
	private void initDefaultDates() {
		settleType = "0";
		receiptType = "100";
		endDate = new Date();
		startDate = addDays(endDate, -30);
		startTimeView.setText(dateFormat.format(startDate));
		stopTimeView.setText(dateFormat.format(endDate));
		startTime = startTimeView.getText().toString();
		endTime = stopTimeView.getText().toString();
	}

	private void bindListeners() {
		layer.getBackView().setOnClickListener(this);
		titleView.setOnClickListener(this);
		startTimeLayout.setOnClickListener(this);
		stopTimeLayout.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		receiptTypeFilter.setOnClickListener(this);
		settleTypeFilter.setOnClickListener(this);
	}

	/**
	 * Clamps the picked day to now, then keeps the range within maxDays by moving the other end.
	 * Example: picking a start 200 days before the current end fails the range check, so the end
	 * becomes start plus 180 days, capped at now by addDays.
	 */
	private TimePickerView.OnTimeSelectListener timeSelectListener = new TimePickerView.OnTimeSelectListener() {

		@Override
		public void onTimeSelect(Date date, View v) {
			Date today = new Date();
			// 所选日期不能超过今天
			if (date.after(today))
				date = today;
			// isWithinMaxRange also fails when the start is after the end, so picking a start
			// later than the current end pushes the end forward too.
			if (selectingStart) {
				startDate = date;
				startTimeView.setText(dateFormat.format(date));
				// 结束时间改为距开始时间180天
				if (!isWithinMaxRange(date, endDate)) {
					// addDays caps its result at now, so the new end can be fewer than 180 days
					// after the start.
					endDate = addDays(date, maxDays);
					stopTimeView.setText(dateFormat.format(addDays(date,
							maxDays)));
				}
			} else {
				endDate = date;
				stopTimeView.setText(dateFormat.format(date));
				// 开始时间改为距结束时间180天
				if (!isWithinMaxRange(startDate, date)) {
					startDate = addDays(date, -maxDays);
					startTimeView.setText(dateFormat.format(startDate));
				}
			}

			// Both strings are refreshed even when only one label changed, so they always match
			// what is on screen.
			startTime = startTimeView.getText().toString();
			endTime = stopTimeView.getText().toString();
		}
	};

	/**
	 * The picker range runs from 1900-01-01 to the moment it is built, and setType shows only the
	 * year, month and day wheels. These local Calendars hide the Date fields of the same name.
	 */
	private void initTimePicker() {
		// 控制时间范围
		Calendar startDate = Calendar.getInstance();
		startDate.set(1900, 0, 1);// 起始为1900-1-1
		Calendar endDate = Calendar.getInstance();
		timePicker = new TimePickerView.Builder(this, timeSelectListener)
				.setRangDate(startDate, endDate)
				.setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
					@Override
					public void customLayout(View v) {
						TextView tvSubmit = (TextView) v
								.findViewById(R.id.tv_finish);
						TextView ivCancel = (TextView) v
								.findViewById(R.id.iv_cancel);
						tvSubmit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// returnData delivers the wheel date to timeSelectListener. Cancel
								// only dismisses, so nothing changes.
								timePicker.returnData();
								timePicker.dismiss();
							}
						});
						ivCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								timePicker.dismiss();
							}
						});
					}
				}).setType(new boolean[] { true, true, true, false, false, false })
				.isCenterLabel(false).setDividerColor(Color.parseColor("#00ffffff")).build();
	}

	// 计算距 date 为 days 天的Date，如果晚于当前时间，则返回当前时间
	public Date addDays(Date date, int days) {
		// DAY_OF_MONTH arithmetic rolls over months and years, so addDays(now, -30) lands 30
		// calendar days back. Any result later than now comes back as now.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		Date today = new Date();
		Date newDate = calendar.getTime();
		if (newDate.after(today))
			return today;
		return newDate;
	}

	// 判断时间范围是否是在180天之内
	public boolean isWithinMaxRange(Date startDate, Date endDate) {
		// Compares day-of-year and year only, so the time of day is ignored. Example: day 300 of a
		// 365-day year to day 100 of the next year gives 100 - 300 + 365 = 165, which is within
		// 180.
		Calendar calendar = Calendar.getInstance();
		boolean isFit = true;
		calendar.setTime(startDate);
		Calendar clareNew = Calendar.getInstance();
		clareNew.setTime(endDate);

		// 距离时间间隔
		int presentday = calendar.get(Calendar.DAY_OF_YEAR);
		int returnday = clareNew.get(Calendar.DAY_OF_YEAR);
		// 年度
		int presentyear = calendar.get(Calendar.YEAR);
		int returnyear = clareNew.get(Calendar.YEAR);
		// 相差年度
		if (presentyear != returnyear) {
			int taday = 0;
			if (presentyear > returnyear) {
				// A start year after the end year means the start is after the end, so the result
				// is forced false. The swap only keeps the day count below non-negative.
				isFit = false;
				int curryear = presentyear;
				presentyear = returnyear;
				returnyear = curryear;

				int cday = returnday;
				returnday = presentday;
				presentday = cday;
			}

			for (int ii = presentyear; ii < returnyear; ii++) {
				// Gregorian leap rule: a year divisible by 4 counts 366 days, except centuries not
				// divisible by 400.
				if (ii % 4 == 0 && ii % 100 != 0 || ii % 400 == 0) {
					taday += 366;
				} else {
					taday += 365;
				}
			}
			isFit = isFit && returnday - presentday + taday <= maxDays
					&& returnday - presentday + taday >= 0;
		} else {
			isFit = returnday - presentday <= maxDays
					&& returnday - presentday >= 0;
		}
		return isFit;
	}

	/**
	 * A null lastId means a first page that replaces the list and ends a refresh. A non-null
	 * lastId appends a page and ends a load-more.
	 */
	private void requestTransactions(String startTime, String endTime,
			final String settleType, String receiptType, String lastId) {
		Log.e("UIBaseActivity", "doRequest   receiptType: " + receiptType + "   settleType:   "
				+ settleType);
		HttpRequest request = new HttpRequest("/transList.action", true, false);
		request.setCancelable2(false);
		request.addParam("startTime", startTime);
		request.addParam("endTime", endTime);
		request.addParam("settleType", settleType);
		request.addParam("payway", receiptType);
		if (lastId != null) {
			request.addParam("lastID", lastId);
		}
		request.setContext(this);
		request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

			@Override
			public void onSuccess(int requestCode, ApiResponse response,
						  Object... paras) {
				if (response.success) {
					TransactionListBean listBean = new TransactionListBean();
					listBean.count = response.data.getInt("count");
					listBean.amount = AppUtils.formatCentsPlain(response.data
							.getLong("amount"));
					listNumView.setText(String.valueOf(listBean.count));
					moneyView.setText(String.valueOf(listBean.amount));
					listBean.transList = new ArrayList<TransactionListBean.TransListEntity>();
					JsonArrayWrapper transArray = response.data
							.getArray("transList");
					// The empty flag follows only whether this response's transList has rows.
					if (transArray.length() == 0) {
						refreshLayout.setEmpty(true);
					} else
						refreshLayout.setEmpty(false);
					for (int ii = 0; ii < transArray.length(); ii++) {
						JsonObjectWrapper object = transArray.getChild(ii);
						listBean.transList
								.add(new TransactionListBean.TransListEntity(
										object.getInt("transId"),
										AppUtils.formatCentsPlain(object
												.getLong("amount")),
										object.getString("transTime"), object
										.getString("transType"), object
										.getString("settleType"), object
										.getString("payway")));
					}
					// Only a first page clears the list, so each load-more page is appended after
					// the rows already shown.
					if (lastId == null) {
						transactions.clear();
					}
					transactions.addAll(listBean.transList);
					adapter.notifyDataSetChanged();

				} else {
					layer.showToast(response.respMsg);
				}
				if (lastId == null) {
					refreshLayout.finishRefresh();
				} else {
					refreshLayout.finishLoadMore();
				}

				// The count is read back from listNumView, and no number is parsed while that text
				// contains "-". Example: count 45 with 20 rows loaded keeps load-more enabled, and
				// once 45 rows are loaded it is disabled.
				String listNum = listNumView.getText().toString();
				if (!listNum.contains("-")) {
					int listNumber = Integer.valueOf(listNum);
					if (transactions.size() == listNumber) {
						refreshLayout.setLoadNoMore(true);
					} else {
						refreshLayout.setLoadNoMore(false);
					}
				}

				// Runs even when response.success is false, so the list area is shown with
				// whatever rows it already had.
				tipView.setVisibility(View.INVISIBLE);
				refreshLayout.setVisibility(View.VISIBLE);

				loadingDialog.hideLoading();
			}

			@Override
			public void onFailure(int requestCode, String msg, int reason,
						  Object... paras) {
				// On failure the list and the totals are left as they were, and only the pending
				// gesture is ended.
				if (lastId == null) {
					refreshLayout.finishRefresh();
				} else {
					refreshLayout.finishLoadMore();
				}
				loadingDialog.hideLoading();
				layer.showToast(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.query_start_time:
				selectingStart = true;
				showTimePicker(true);
				break;
			case R.id.query_stop_time:
				selectingStart = false;
				showTimePicker(false);
				break;
			case R.id.layout_filter_receipt_type:
			case R.id.layout_filter_settle_type:
				showFilterPopup(v);
				break;
			case R.id.title_action_back:
				onBackPressed();
				break;
			case R.id.title_action_tool_tv:
				// Closing the open picker or popup first also clears the headers' selected state
				// before the query runs.
				if (timePicker != null && timePicker.isShowing()) {
					timePicker.dismiss();
				}
				if (filterPopup != null && filterPopup.isShowing()) {
					filterPopup.dismiss();
					settleTypeFilter.setSelected(false);
					receiptTypeFilter.setSelected(false);
				}
				// Only the toolbar query shows this dialog. Both callbacks hide it, so a
				// pull-to-refresh calling hide is harmless.
				loadingDialog.showLoading();
				requestTransactions(startTime, endTime, settleType, receiptType,
						null);

				break;
			default:
				break;
		}
	}

	/**
	 * One FilterWindow serves both headers. It is created on first use with the tapped header's
	 * options, and later opens swap its data with setData. Each list depends on the other filter's
	 * current label.
	 */
	private void showFilterPopup(final View view) {
		if (timePicker != null && timePicker.isShowing()) {
			timePicker.dismiss();
		}
		final int viewId = view.getId();
		if (filterPopup == null) {
			if (viewId == R.id.layout_filter_receipt_type) {
				filterPopup = new FilterWindow(receiptTypeOptions, this);
			} else if (viewId == R.id.layout_filter_settle_type) {
				filterPopup = new FilterWindow(settleTypeOptions, this);
			}
		}
		// The popup is shown before its data is set, so the setData calls below decide what it
		// lists.
		if (!filterPopup.isShowing()) {
			filterPopup.showAsDropDown(view, 0, 2);
		}

		if (viewId == R.id.layout_filter_settle_type) {
			if (receiptTypeNameView.getText().equals("微信收款")
					|| receiptTypeNameView.getText().equals("支付宝收款")) {
				filterPopup.setData(settleTypeOptionsD0);
			} else {
				filterPopup.setData(settleTypeOptions);
			}
		}
		else if (viewId == R.id.layout_filter_receipt_type) {
			if (settleTypeNameView.getText().equals("T+N")) {
				filterPopup.setData(receiptTypeOptions);
			} else {
				filterPopup.setData(receiptTypeOptionsAll);
			}
		}

		if (viewId == R.id.layout_filter_settle_type) {
			settleTypeFilter.setSelected(true);
			receiptTypeFilter.setSelected(false);
		} else if (viewId == R.id.layout_filter_receipt_type) {
			settleTypeFilter.setSelected(false);
			receiptTypeFilter.setSelected(true);

		}


		// The listener is replaced on every open, so it always captures the header view and viewId
		// of this open.
		filterPopup.setOnFilterItemClickListener(new FilterWindow.OnFilterItemClickListener() {
			@Override
			public void getFilterString(String itemName) {
				view.setSelected(false);
				filterPopup.dismiss();
				((TextView) ((ViewGroup) view).getChildAt(0))
						.setText(itemName);
				if (viewId == R.id.layout_filter_receipt_type) {
					// A name not listed here leaves receiptType unchanged.
					switch (itemName) {
						case "全部":
							receiptType = "100";
							break;
						case "银行卡收款":
							receiptType = "1";
							break;
						case "云闪付收款":
							receiptType = "2";
							break;
						case "微信收款":
							receiptType = "21";
							break;
						case "支付宝收款":
							receiptType = "22";
							break;
						case "银联二维码收款":
							receiptType = "23";
							break;
					}
				} else if (viewId == R.id.layout_filter_settle_type) {
					// Any name other than T+N or D+0, including "全部", maps to "0".
					if (itemName.equals("T+N")) {
						settleType = "1";
					} else if (itemName.equals("D+0")) {
						settleType = "2";
					} else {
						settleType = "0";
					}
				}
				LogUtils.info("filter","receiptType :"+receiptType+"     settleType :"+settleType);
			}
		});

	}

	private void showTimePicker(boolean isStart) {
		if (filterPopup != null && filterPopup.isShowing()) {
			filterPopup.dismiss();
			settleTypeFilter.setSelected(false);
			receiptTypeFilter.setSelected(false);
		}
		// Preloads the wheels with the stored date of the end being edited; selectingStart, set by
		// the caller, tells the callback which end to update.
		Date curDate = isStart ? startDate : endDate;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		timePicker.setDate(calendar);
		timePicker.show();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Positions at or beyond the list size are ignored. The transId is passed as a String
		// together with the row's payway.
		if (position < transactions.size()) {
			Intent tradeResultIntent = new Intent(asContext(),
					TransactionDetailActivity.class);
			tradeResultIntent.putExtra("transId",
					String.valueOf(transactions.get(position).transId));
			tradeResultIntent
					.putExtra("payWay", transactions.get(position).payway);
			layer.startActivity(tradeResultIntent);
		}
	}

	@Override
	public void onBackPressed() {
		// Open popups are dismissed before the screen is closed.
		if (filterPopup != null && filterPopup.isShowing()) {
			filterPopup.dismiss();
		}
		if (timePicker != null && timePicker.isShowing()) {
			timePicker.dismiss();
		}
		super.onBackPressed();
	}

	@Override
	public void onRefresh() {
		// Same query as the toolbar, but without the loading dialog, because the refresh layout
		// shows progress.
		requestTransactions(startTime, endTime, settleType, receiptType, null);
	}

	@Override
	public void onLoadMore() {
		// With no rows there is no last transId to page from, so the gesture is ended at once.
		if (transactions.size() != 0) {
			requestTransactions(startTime, endTime, settleType, receiptType,
					String.valueOf(transactions.get(transactions.size() - 1).transId));
		} else {
			refreshLayout.finishLoadMore();
		}
	}
}
