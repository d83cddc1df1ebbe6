/*
 * Shows a grid of device images whose drawable ids come from MposConfigLoader. onCreate copies the
 * ids into imgIds, and the inner adapter reads that array for both the cell count and each cell's
 * image, so the array is filled before the adapter is attached. Leaving by the back view or the
 * back key sets result code 55456 before closing.
 */
package com.norlemex.android.swiper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.MposConfigLoader;

import java.util.List;

public class QuickPaySupportDeviceActivity extends UIBaseActivity {
	private GridView gridView;
	/**
	 * Filled once in onCreate; getCount and getView index into it directly.
	 */
	private Integer[] imgIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayout(R.layout.activity_support_devices_for_quick);
		layer.setTitleText(R.string.support_device_model_title);
		List<Integer> receivers = MposConfigLoader.getNfcDrawableIds(this);

		imgIds = new Integer[receivers.size()];
		receivers.toArray(imgIds);

		layer.getBackView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		gridView = (GridView) findViewById(R.id.gridview);
		SupportDeviceAdapter adapter = new SupportDeviceAdapter(this);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed so it is in place when the activity
		// finishes.
		setResult(55456);
		super.onBackPressed();
	}

	private class SupportDeviceAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public SupportDeviceAdapter(Context c) {
			context = c;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return imgIds.length;
		}

		/**
		 * Items are identified by their position only; no data object is returned.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder hold = null;
			// A new cell is inflated only when no recycled view is passed in. Its ImageView is
			// kept in a holder tag, so reused cells skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.girdview_item_support, null);
				hold = new ViewHolder();
				hold.icon = (ImageView) convertView.findViewById(R.id.support_image);
				convertView.setTag(hold);
			} else {
				hold = (ViewHolder) convertView.getTag();
			}
			hold.icon.setImageResource(imgIds[position]);
			return convertView;
		}

		class ViewHolder {
			private ImageView icon;
		}
	}
}
