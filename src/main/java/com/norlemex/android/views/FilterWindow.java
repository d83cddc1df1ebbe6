/*
 * Full-screen popup that shows a list of filter strings over a translucent backdrop. Tapping a row
 * dismisses the popup, marks that position as selected in the adapter and passes the row's string
 * to the registered OnFilterItemClickListener. Tapping the black layer only dismisses. On Android
 * 7.0 and later, the showAsDropDown overrides resize the window to the space below the anchor
 * before showing it.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norlemex.android.adapter.FilterWindowAdapter;
import com.norlemex.android.swiper.R;

public class FilterWindow extends PopupWindow {

    private View mContentView;
    private LinearLayout mLayoutRoot;
    private LinearLayout mLayoutBlackLayer;
    private ListView mListView;
    private String[] mFilterItem;
    private Context mContext;
    private OnFilterItemClickListener mOnFilterItemClickListener;
    private FilterWindowAdapter mAdapter;
    private LayoutInflater mInflater;


    /**
     * 过滤器Window
     *
     * @param filterItems 过滤器数据
     * @param context     context
     */
    public FilterWindow(String[] filterItems, Context context) {

        mContext = context;
        mFilterItem = filterItems;
        mInflater = LayoutInflater.from(context);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // The layout is built immediately, so setData and the listeners can be used right after
        // construction.
        initWindow();
    }

    public void initWindow() {
        mContentView = mInflater.inflate(R.layout.layout_listview, null);

        mLayoutRoot = (LinearLayout) mContentView.findViewById(R.id.layout_root);
        // Alpha runs from 0 to 255, so 80 leaves the root background about 31% opaque.
        mLayoutRoot.getBackground().setAlpha(80);
        mListView = (ListView) mContentView.findViewById(R.id.listView);
        mLayoutBlackLayer = (LinearLayout) mContentView.findViewById(R.id.layout_black_layer);
        mAdapter = new FilterWindowAdapter(mFilterItem, mContext);
        mListView.setAdapter(mAdapter);

        setContentView(mContentView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the selection is recorded and reported, so the
                // listener runs with the popup already closing.
                dismiss();
                mAdapter.setSelectedItem(position);
                // With no listener set, a tap only dismisses the popup and updates the selection.
                if (null != mOnFilterItemClickListener) {
                    // The position indexes mFilterItem directly, so the array must match the
                    // adapter's rows; setData keeps the two in step.
                    mOnFilterItemClickListener.getFilterString(mFilterItem[position]);
                }
            }
        });

        mLayoutBlackLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 设置数据源
     *
     * @param filterItems 数据源
     */
    public void setData(String[] filterItems) {
        mFilterItem = filterItems;
        // Both the array and the adapter are replaced, because the click handler reads the string
        // from mFilterItem.
        mAdapter.setData(filterItems);
    }

    /**
     * 返回数据源
     *
     * @return 数据源
     */
    public String[] getData() {
        return mFilterItem;
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        mOnFilterItemClickListener = listener;
    }

    @Override
    public void showAsDropDown(View anchor) {
        Log.e("xxxx", "showAsDropDown: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // The height is the screen height minus the anchor's visible bottom edge; for example,
            // 1920 − 300 gives 1620 pixels. Below N, the MATCH_PARENT height from the constructor
            // is kept.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            // Same sizing as the one-argument overload. The offsets are passed on unchanged and do
            // not enter the height.
            setHeight(h);
        }
        super.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * Receives the selected filter string after the popup has been dismissed.
     */
    public interface OnFilterItemClickListener {
        public void getFilterString(String filter);
    }
}
