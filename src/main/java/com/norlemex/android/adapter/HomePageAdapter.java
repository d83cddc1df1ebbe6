/*
 * Builds home page rows, each with a title and an icon. When the item has an image URL, the icon
 * is loaded through Universal Image Loader. A default drawable covers loading, an empty URI and
 * failure, and the image is cached in memory and on disk. Without a URL, the icon comes from a
 * local drawable resource id instead. Rows are reused through a HomePageHolder kept in the view's
 * tag.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.bean.HomePageItemBean;
import com.norlemex.android.swiper.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页的Adapter
 */
public class HomePageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HomePageItemBean> items;


    public HomePageAdapter(Context context, ArrayList<HomePageItemBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomePageHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_home_page, null);
            holder = new HomePageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HomePageHolder) convertView.getTag();
        }
        holder.title.setText(items.get(position).getTitle());
        //如果是url
        if (items.get(position).getImageUrl() != null) {
            // Turns off the image loader's logging globally, and does so again before every URL
            // load.
            com.nostra13.universalimageloader.utils.L.writeDebugLogs(false);
            com.nostra13.universalimageloader.utils.L.writeLogs(false);
            // The same options are built anew on each bind of a URL row. The default background
            // drawable stands in until the image arrives, and also when the URL is empty or the
            // load fails.
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_home_def_bg)
                    .showImageForEmptyUri(R.drawable.img_home_def_bg).showImageOnFail(R.drawable.img_home_def_bg)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
            ImageLoader.getInstance().displayImage(items.get(position).getImageUrl(), holder.icon, options);
        } else {
            // On a reused row, a load started earlier for a URL item could finish later and
            // overwrite the local icon set below. Cancelling it first prevents that.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            // A resource id of 0 means no local icon, and the ImageView is cleared.
            if (items.get(position).getResId() != 0) {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, items.get(position).getResId()));
            } else {
                holder.icon.setImageDrawable(null);
            }

        }
        return convertView;
    }

    class HomePageHolder {
        TextView title;
        ImageView icon;
        LinearLayout container;

        public HomePageHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.item_home_page_tv_title);
            this.icon = (ImageView) view.findViewById(R.id.item_home_page_iv_icon);
            this.container = (LinearLayout) view.findViewById(R.id.item_home_page_ll);
        }

    }
}
