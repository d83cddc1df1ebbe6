/*
 * Backs a ListView with a List of items of type T, each row inflated from one layout id. getView
 * gets a ViewHolder through ViewHolder.obtain, which either inflates a new row or reuses the
 * holder tagged on a recycled view. It then passes the holder and the item at that position to the
 * subclass's bindView. The list is kept by reference, so getCount and getItem follow later changes
 * to it.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用ListView适配器抽象类，配合ViewHolder使用
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final int layoutId;
    protected List<T> items;
    protected Context context;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context ctx, List<T> items, int layoutId) {
        super();
        this.context = ctx;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = getHolder(position, convertView, parent);
        bindView(holder, getItem(position));
        return holder.getRootView();
    }

    private ViewHolder getHolder(int position, View convertView, ViewGroup parent) {
        return ViewHolder.obtain(context, convertView, parent, layoutId, position);
    }

    /**
     * Runs on every getView. A reused holder still shows the previous item's values, so
     * implementations must set every view they use.
     */
    public abstract void bindView(ViewHolder holder, T item);
}
