/*
 * Searches bank branches by keyword through a paged server query and returns the one the user
 * picks. startSearch resets the list and page counter and takes the keyword from the input.
 * doSearch then sends the keyword, page number and page size 10, appends each returned branch name
 * and union bank number pair to bankList, and advances pageNo. LoadMoreListView asks canLoadMore
 * and calls onLoadMore for further pages, which reuse the same keyword. Tapping a row asks for
 * confirmation, and OK returns the pair under "extra" with RESULT_OK.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.views.LoadMoreListView;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class CNAPSActivity extends UIBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, AdapterView.OnItemClickListener, LoadMoreListView.CanLoadMoreChecker, LoadMoreListView.OnLoadMoreListener {
	private LoadMoreListView listView;
	private EditText searchInput;
	private ImageView searchIcon;
	/**
	 * Each entry holds two strings: index 0 is the branch name (bankDeposit) and index 1 the union
	 * bank number; the adapter and the result intent rely on that order.
	 */
	private List<String[]> bankList;
	private BaseAdapter adapter;
	/**
	 * Next page to request, starting at 1 and raised after each successful response.
	 */
	private int pageNo = 1;
	/**
	 * The "total" value from the latest successful response; canLoadMore compares pageNo against
	 * it.
	 */
	private int totalCount = 0;
	private LoadingDialog loadingDialog;
	/**
	 * Latest request, kept so onCancel can cancel it.
	 */
	private HttpRequest httpRequest;
	private String keyword;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayout(R.layout.activity_cnaps);
		layer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		loadingDialog = new LoadingDialog(this);
		bankList = new ArrayList<String[]>();
		searchInput = (EditText) findViewById(R.id.edit_bank_info);
		// getExtras returns null when the intent carries no extras; the resulting exception is
		// caught and the keyword becomes empty.
		try {
			keyword = getIntent().getExtras().getString("key");
		} catch (Exception e) {
			keyword = "";
		}
		// An empty keyword means no key was passed, so the input stays blank. startSearch later
		// replaces keyword with the input text.
		if (keyword == null) {
			keyword = "";
		}
		if (!keyword.equals("")) {
			searchInput.setText(keyword);
			searchInput.setSelection(keyword.length());
		}
		listView = (LoadMoreListView) findViewById(R.id.cnap_listview);
		searchIcon = (ImageView) findViewById(R.id.iv_bank_info_search);
		adapter = new BankAdapter();
		listView.setContentCanLoadMoreListener(this);
		listView.setOnLoadMoreListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		searchIcon.setOnClickListener(this);
		searchIcon.setFocusable(true);
	}

	/**
	 * viewId tells a manual search (the search icon id, with loading dialog and completion toast)
	 * apart from a load-more page (0, silent). An empty keyword shows a toast and sends nothing,
	 * leaving the icon enabled.
	 */
	private void doSearch(final int viewId) {
		NorlemexLog.info("CNAPSActivity", "doRequest");
		if (TextUtils.isEmpty(keyword)) {
			layer.showToast("银行信息不能为空");
			return;
		}
		if(viewId == R.id.iv_bank_info_search){
			loadingDialog.showLoading();
		}
		// While disabled, neither the icon nor the Enter key in onKeyUp can start another search;
		// each callback re-enables it.
		searchIcon.setEnabled(false);
		httpRequest = new HttpRequest("/bankQuery.action", false, true);
		httpRequest.setCancelable2(false);
		httpRequest.addParam("keyWord", keyword);
		httpRequest.addParam("p", pageNo + "");
		httpRequest.addParam("max", "10");
		httpRequest.addCommonParams(asContext());
		httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {

			@Override
			public void onSuccess(int id, ApiResponse response, Object... extras) {
				loadingDialog.hideLoading();
				searchIcon.setEnabled(true);
				listView.finishLoad();
				if(response.success){
					// pageNo advances only on success, so a failed page is requested again with
					// the same number.
					pageNo ++;
					JsonObjectWrapper data = response.data;
					totalCount = data.getInt("total");
					JsonArrayWrapper banks = data.getArray("banks");
					for (int i = 0; i < banks.length(); i++) {
						JsonObjectWrapper bank = banks.getChild(i);
						String[] strings = new String[] {bank.getString("bankDeposit"), bank.getString("unionBankNo")};
						bankList.add(strings);
					}
					adapter.notifyDataSetChanged();
					// Checks the whole accumulated list, so the no-records toast appears only when
					// no page has produced rows.
					if (bankList.size() == 0) {
						layer.showToast("没有符合条件的记录");
					} else {
						if (viewId == R.id.iv_bank_info_search) {
							layer.showToast("加载完成");
						}
					}
					
					
				} else {
					layer.showToast(response.respMsg);
				}
			}

			@Override
			public void onFailure(int id, String msg, int code, Object... extras) {
				NorlemexLog.debug("CNAPSActivity", "登陆失败 错误码：" + code + "    错误信息：" + msg);
				layer.showToast(msg + "  " + code);
				loadingDialog.hideLoading();
				searchIcon.setEnabled(true);
				listView.finishLoad();
			}
		});
	}

	@Override
	public void onClick(View view) {
		NorlemexLog.info("CNAPSActivity", "onClick");
		switch (view.getId()) {
		case R.id.iv_bank_info_search:
			startSearch();
			break;

		default:
			break;
		}
	}

	/**
	 * Old rows are cleared and redrawn first. The keyword, pageNo and totalCount are reset before
	 * doSearch reads them, so a new search restarts at page 1.
	 */
	private void startSearch() {
		bankList.clear();
		adapter.notifyDataSetChanged();
		keyword = searchInput.getText().toString();
		pageNo = 1;
		totalCount = 0;
		doSearch(R.id.iv_bank_info_search);
	}
	
	private class BankAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bankList.size();
		}

		@Override
		public Object getItem(int position) {
			return bankList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one, but looks up both text views on every call.
			if(convertView == null) {
				convertView = View.inflate(CNAPSActivity.this, R.layout.item_pushlistview, null);
			}
			TextView bankName = (TextView) convertView.findViewById(R.id.tv_bank_name);
			TextView bankNum = (TextView) convertView.findViewById(R.id.tv_bank_num);
			String[] strings = bankList.get(position);
			bankName.setText(strings[0]);
			bankNum.setText("联行号：" + strings[1]);
			return convertView;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Taps on positions beyond bankList, rows with no bank, do nothing.
		if(position < bankList.size()){
			final String[] info = bankList.get(position);
			NorlemexLog.info("CNAPSActivity", "info:" + info[0] + "  " + info[1]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("请再次确保您输入了正确的开户支行信息，如此信息有误，付款会因此失败。若您不清楚您的开户支行信息，请与发卡银行的客服联系。");
			builder.setTitle(info[0]);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("extra", info);
					// The result is set before onBackPressed, so it is in place when the activity
					// closes.
					setResult(Activity.RESULT_OK, intent);
					onBackPressed();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			// Not cancelable, so only the two buttons close the dialog.
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		NorlemexLog.debug("CNAPSActivity", "onCancel");
		if(httpRequest != null) {
			httpRequest.cancel();
		}
		searchIcon.setEnabled(true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		NorlemexLog.info("CNAPSActivity", "keyCode::" + keyCode);
		// The Enter key starts a fresh search unless a request is pending. The event still goes to super.
		if (keyCode == KeyEvent.KEYCODE_ENTER && searchIcon.isEnabled()) {
			startSearch();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		layer.handleBack();
	}

	@Override
	public boolean canLoadMore() {
		// Loading continues while pageNo does not exceed totalCount: with a total of 3, pageNo is
		// 2 after the first page and loading continues, and it stops once pageNo reaches 4.
		return pageNo <= totalCount;
	}
	
	@Override
	public void onLoadMore() {
		// Passing 0 skips the loading dialog and the completion toast while keeping the current
		// keyword and pageNo.
		doSearch(0);
	}

}
