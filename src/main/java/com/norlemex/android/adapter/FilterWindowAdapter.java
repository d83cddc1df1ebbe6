/*
 * Feeds a list of filter labels to a list view. The string array is the whole data set: setData
 * swaps it and refreshes the list, and getView fills one recycled row per label. Each row keeps a
 * Holder in its tag, so later binds reuse the views already looked up.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;

public class FilterWindowAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[] mFilterItem;
    private int mCurrSelectedItem = -1; // 当前列表选中的项
    private Context mContext;

    public FilterWindowAdapter(String[] filterItem, Context context) {
        this.mFilterItem = filterItem;
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Null or empty arrays are ignored, so the old labels stay shown; a non-empty array replaces
     * the reference and triggers a redraw.
     */
    public void setData(String[] data) {
        if (data != null && data.length > 0) {
            this.mFilterItem = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list shows nothing before data arrives.
        return (mFilterItem == null || mFilterItem.length <= 0) ? 0 : mFilterItem.length;
    }

    public void setSelectedItem(int index) {
        this.mCurrSelectedItem = index;
    }

    @Override
    public Object getItem(int position) {
        return mFilterItem[position];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder = null;
        // A fresh row is inflated and tagged with its Holder once; a recycled row gets the Holder
        // back from its tag instead of searching the views again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_filter, null);
            mHolder = new Holder(convertView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        // Null and empty labels both render as empty text, which also wipes any text left over
        // from the recycled row.
        if (mFilterItem[position] != null && !"".equals(mFilterItem[position])) {
            mHolder.mTvFilterName.setText(mFilterItem[position]);
        } else {
            mHolder.mTvFilterName.setText("");
        }
        return convertView;
    }

    class Holder {
        public TextView mTvFilterName;

        public RelativeLayout mLayoutFilterItem;

        public Holder(View v) {
            mTvFilterName = (TextView) v.findViewById(R.id.tv_filter_name);
            mLayoutFilterItem = (RelativeLayout) v.findViewById(R.id.layout_filter_item);
        }
    }
}
