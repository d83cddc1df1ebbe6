/*
 * Shows a four-cell POS menu in which each tap opens a web page in WebViewPOSActivity at
 * HttpRequest.altBaseUrl plus the path stored at that cell's index. onItemClick hands the path to
 * the public static openPosPage, which takes the context and the layer as arguments instead of
 * using instance state. openPosPage first checks the session and the merchant's audit state. If
 * the merchant may not go on, it shows a dialog whose OK button leads through openT1Page to a
 * qualification screen. Otherwise the user id and session id travel to the web screen through
 * SessionManager, not through intent extras.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class IndexOfPosActivity extends UIBaseActivity implements OnItemClickListener
{
	private GridView gridView;
	
	/**
	 * Indexed by grid position, so the order must match the adapter's arrays; position 2, for
	 * example, opens the apptrans path. The array needs the same length as drawableIds (4), or a
	 * tap on a cell with no path throws ArrayIndexOutOfBoundsException.
	 */
	private String[] urlPaths = { 
			"/appMerchant/merchantInfo.htm",
			"/appMerchant/queryBindingWechatList.htm", 
			"/appMerchant/queryMerchantList/apptrans.htm", 
			"/appMerchant/queryMerchantList/appaccount.htm" };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layer.setContentLayout(R.layout.index_of_pos_and_vcpos);
		layer.setTitleText("POS");
		layer.getBackButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		layer.<TextView>getRightButton().setText("星联");
		gridView = (GridView) findViewById(R.id.index_gridview);
		gridView.setAdapter(new PosGridAdapter());
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		openPosPage(this, layer, urlPaths[position]);
	}

	/**
	 * A null session means the login has expired, so the method shows a toast and logs out.
	 * Otherwise a mobile merchant is blocked only when t1AllPassed is false and posStatus is not
	 * 3. For example, with isMobileMerchant true, t1AllPassed false and posStatus 1 the audit
	 * dialog appears, while posStatus 3 opens the page.
	 */
	public static void openPosPage(Context context, BaseActivity layer, String urlPath)
	{
		Session2 sessionState = layer.getSession();
		if (sessionState == null)
		{
			layer.showToast(R.string.login_timeout);
			layer.logout();
		}
		else
		{
			int approval = sessionState.getInt("posStatus", 0);
			boolean mobile = sessionState.getBoolean("isMobileMerchant", false);
			boolean t1AllPassed = sessionState.getBoolean("t1AllPassed", false);
			if (mobile && !t1AllPassed && approval != 3)
			{
				// The cast requires the caller to pass an Activity as the context; any other
				// Context type throws ClassCastException here.
				showAuditDialog((Activity) context, layer);
				return;
			}
			else
			{
				String userId = sessionState.getString("username");
				String sessionId = layer.getSessionId();

				String http = HttpRequest.altBaseUrl;
				String fullurl = http + urlPath;

				Intent intent = new Intent(context, WebViewPOSActivity.class);
				Map<String, String> paraMap = new HashMap<String, String>();
				paraMap.put("userId", userId);
				paraMap.put("sessionId", sessionId);

				// The map is stored under the "WebViewPOSActivity" name, with 5000L passed to
				// obtain, and is set before openActivity runs. Only the URL goes on the intent.
				SessionManager.obtain("WebViewPOSActivity", 5000L).setAttribute("paramets", paraMap);// 使用session传输token等参数
				intent.putExtra("url", fullurl);
				layer.openActivity(intent);
			}
		}
	}
	
	/**
	 * Cancel only dismisses the dialog. OK calls openT1Page, and finalActivity is a final copy so
	 * the anonymous listener can capture it.
	 */
	private static void showAuditDialog(Activity activity, final BaseActivity layer)
	{
		final Activity finalActivity = activity;
		new AlertDialog.Builder(activity).setMessage("您还未完成资质审核,去查看当前的审核状态")
				.setTitle(activity.getResources().getString(R.string.notice))
				.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openT1Page(finalActivity, layer);
					}
				}).show();
	}
	
	/**
	 * Runs later, on a button press, so it reads the session again rather than reusing an earlier
	 * value. t1AllUnsubmit defaults to true, so a missing key sends the user to
	 * T1AuthProcessActivity with type -1, the same as a fresh start.
	 */
	private static void openT1Page(Context context, BaseActivity layer)
	{
		Session2 sessionState = layer.getSession();
		if (sessionState == null)
		{
			layer.showToast("登录超时...");
			layer.logout();
		}
		else
		{
			boolean notInit = sessionState.getBoolean("t1AllUnsubmit", true);
			if (notInit)
			{
				Intent intent = new Intent(context, T1AuthProcessActivity.class);
				intent.putExtra("type", -1);
				layer.openActivity(intent);
			}
			else
			{
				layer.openActivity(new Intent(context, T1AuthMainActivity.class));
			}
		}
	}
	
	/**
	 * Builds the four cells from two parallel arrays: drawableIds gives the cell count and
	 * labelIds must match it index for index.
	 */
	private class PosGridAdapter extends BaseAdapter
	{

		int[] drawableIds = { R.drawable.index_of_pos_binding_trader, R.drawable.index_of_pos_device_binding_record,
				R.drawable.index_of_pos_transaction_query, R.drawable.index_of_pos_balancing_query };

		int[] labelIds = { R.string.index_of_pos_binding_trader_text, R.string.index_of_pos_device_binding_record_text,
				R.string.index_of_pos_transaction_query_text, R.string.index_of_pos_balancing_query_text };

		@Override
		public int getCount()
		{
			return drawableIds.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// 加载布局用的常规操作,把gridView的每一项转化为一个View对象
			convertView = View.inflate(IndexOfPosActivity.this.asContext(), R.layout.gridview_item, null);
			ImageView image = (ImageView) convertView.findViewById(R.id.iv_userfragment_itemimage);
			TextView text = (TextView) convertView.findViewById(R.id.tv_userfragment_itemname);
			// The same position indexes both arrays, so they must stay the same length and in the
			// same order as urlPaths.
			image.setImageResource(drawableIds[position]);
			text.setText(labelIds[position]);
			return convertView;
		}
	}
}
