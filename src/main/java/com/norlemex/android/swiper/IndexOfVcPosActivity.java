/*
 * Shows a six-cell VCPOS menu that reuses the POS layout and sends each tap by position to an
 * action guarded by checks in StateChecker. The withdrawal cell first checks posStatus. When it is
 * 0, it sends a heartBeat request and moves on only if the server reports success.
 * navigateByStatus then picks the next screen from the merchant state read from the session. The
 * loading dialog is shared between StateChecker and the heartbeat request, so both can show and
 * hide it.
 */
package com.norlemex.android.swiper;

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

import com.norlemex.android.util.AppLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class IndexOfVcPosActivity extends UIBaseActivity implements OnItemClickListener
{
	private GridView gridView;
	/**
	 * Built in onCreate from the layer, this activity and the loading dialog; every guarded menu
	 * action goes through it.
	 */
	private StateChecker posManager;
	private LoadingDialog loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layer.setContentLayout(R.layout.index_of_pos_and_vcpos);// 共用一个layout
		layer.setTitleText("VCPOS");
		layer.getBackButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		// Must be created before posManager, which receives it in its constructor.
		loadingView = new LoadingDialog(this);
		layer.<TextView>getRightButton().setText("星联");
		gridView = (GridView) findViewById(R.id.index_gridview);
		gridView.setAdapter(new VcPosGridAdapter());
		gridView.setOnItemClickListener(this);
		posManager = new StateChecker(layer, this, loadingView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppLog.info("dev", "进入onResume：IndexOfVcPosActivity");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The merchant state is read on every tap and logged after the switch, even for positions
		// that have no branch, such as 3. Position 4 calls a method that returns at once.
		SessionHelper.MerchantState sessionState = SessionHelper.MerchantState.fetchStatus(layer);
		switch (position)
		{
		case 0://受理单模板
			openReceiptTemp();
			break;
		case 1://开通提现
			requestHeartBeat();
			break;
		case 2:
			openSwipeCard();
			break;
		case 4:// 交易记录
			doNothing();
			break;
		case 5:// 换刷换票
			openReplaceDevice();
			break;
		}
		AppLog.info("dev", "sessionState==" + sessionState.toString());
		if (false)
		{
			layer.openActivity((Intent) null);
		}
	}

	/**
	 * Acts only if checkPosBound passes. LOG_OUT returns without opening anything, NOT_BIND opens
	 * device binding, T1_NEVER_STARTED opens the process screen with type -1, and any other state
	 * opens T1AuthMainActivity.
	 */
	private void navigateByStatus()
	{
		Intent intent = null;
		SessionHelper.MerchantState sessionState = SessionHelper.MerchantState.fetchStatus(layer);
		if (posManager.checkPosBound())
		{// 检查成功，跳转其他页面，否则无操作
			switch (sessionState)
			{
			case LOG_OUT:
				return;
			case NOT_BIND:
				intent = new Intent(IndexOfVcPosActivity.this, BindDeviceSelectActivity.class);
				break;
			case T1_NEVER_STARTED:
				intent = new Intent(IndexOfVcPosActivity.this, T1AuthProcessActivity.class);
				intent.putExtra("type", -1);
				break;
			default:
				intent = new Intent(IndexOfVcPosActivity.this, T1AuthMainActivity.class);
				break;
			}
			if (intent != null)
			{
				layer.openActivity(intent);
			}
		}
	}

	/**
	 * A null session triggers logout and then the timeout toast. A posStatus of 0 (also the
	 * default when the key is missing) first confirms with the server through /heartBeat.action.
	 * Any other value, for example 3, goes straight to navigateByStatus.
	 */
	private void requestHeartBeat()
	{
		Session2 sessionState = layer.getSession();
		if (sessionState == null)
		{
			layer.logout();
			layer.showToast(R.string.login_timeout);
		}
		else
		{
			int posStatus = sessionState.getInt("posStatus", 0);
			if (posStatus == 0)
			{
				// The request's own loading UI is turned off and this dialog is shown by hand, so
				// both callbacks must hide it or it stays on screen.
				loadingView.showLoading();
				HttpRequest hr = new HttpRequest("/heartBeat.action", true, true);
				hr.setCancelable2(false);
				hr.setShowLoading(false);
				hr.addParam("appVersion", MainApp.getUserAgent());
				hr.addExtra("isKeepAlive", true);
				hr.execute(new HttpClient.ResponseCallback<ApiResponse>()
				{
					@Override
					public void onSuccess(int statusCode, ApiResponse response, Object... objects)
					{
						loadingView.hideLoading();
						// Only a successful response continues to navigation; a failed one shows
						// the server's respMsg and the user stays on this screen.
						if (response.success)
						{
							navigateByStatus();
						}
						else
						{
							layer.showToast(response.respMsg);
						}
					}

					@Override
					public void onFailure(int i, String s, int i1, Object... objects)
					{
						loadingView.hideLoading();
						layer.showToast(s);
					}
				});
			}
			else
			{
				navigateByStatus();
			}
		}
	}

	private void openReceiptTemp()
	{
		// Passes true to checkTradeAuth; the receipt template screen opens only if that check
		// returns true.
		if (posManager.checkTradeAuth(true))
		{
			Intent intent = new Intent(IndexOfVcPosActivity.this, ReceiptTempActivity.class);
			layer.openActivity(intent);
		}
	}

	private void openReplaceDevice()
	{
		// Device replacement opens only when checkMobileMerchant returns true.
		if (posManager.checkMobileMerchant())
		{
			Intent intent = new Intent(IndexOfVcPosActivity.this, ReplaceDevTipsActivity.class);
			layer.openActivity(intent);
		}
	}

	private void doNothing()
	{
		return;
	}

	private void openSwipeCard()
	{
		// && short-circuits, so checkDeviceIdle runs only after checkTradeAuth passes. An empty
		// amount is stored under the "SwipeCardActivity" name, with 3000L, before the swipe screen
		// opens.
		if (posManager.checkTradeAuth(true) && posManager.checkDeviceIdle())
		{
			Intent intent = new Intent(IndexOfVcPosActivity.this, SwipeCardActivity.class);
			SessionManager.obtain("SwipeCardActivity", 3000L).setAttribute("amount", "");
			layer.openActivity(intent);
		}
	}

	private class VcPosGridAdapter extends BaseAdapter
	{

		/**
		 * Six parallel entries. onItemClick has branches for positions 0, 1, 2, 4 and 5 only, so
		 * changing this order changes which action a cell runs.
		 */
		int[] drawableIds = { R.drawable.index_of_vcpos_show_me_the_money,
				R.drawable.index_of_vcpos_initialize_getting_money, R.drawable.index_of_vcpos_check_for_remaining,
				R.drawable.index_of_vcpos_initialize_d0, R.drawable.index_of_vcpos_transaction_record,
				R.drawable.index_of_vcpos_device_replacement };

		int[] labelIds = {
				R.string.index_of_vcpos_show_me_the_money_text,
				R.string.index_of_vcpos_initialize_getting_money_text,
				R.string.index_of_vcpos_check_for_remaining_text, 
				R.string.bank_manage, 
				R.string.index_of_vcpos_transaction_record_text,
				R.string.index_of_vcpos_device_replacement_text 
				};

		@Override
		public int getCount()
		{
			return drawableIds.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, boxed as an Integer.
			return position;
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
			convertView = View.inflate(IndexOfVcPosActivity.this.asContext(), R.layout.gridview_item, null);
			ImageView image = (ImageView) convertView.findViewById(R.id.iv_userfragment_itemimage);
			TextView text = (TextView) convertView.findViewById(R.id.tv_userfragment_itemname);
			image.setImageResource(drawableIds[position]);
			text.setText(labelIds[position]);
			return convertView;
		}
	}
}
