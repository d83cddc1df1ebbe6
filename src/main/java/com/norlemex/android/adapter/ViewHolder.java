/*
 * Wraps one inflated list row for BaseListAdapter and caches lookups of its child views by id.
 * obtain either inflates a new row, whose tag is set to the new holder, or returns the holder
 * already tagged on a recycled view. The setters find a child through the cache and return the
 * holder, so calls can be chained.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 配合使用BaseListAdapter
 */
public class ViewHolder {
    private View convertView;
    private final SparseArray<View> views;//缓存已查找的控件，key为控件id
    /**
     * Set only when the holder is created and not updated when obtain reuses it.
     */
    private int position;

    /**
     * convertview.setTag(this)传入的是当前对象,findview就是得到的当前对象
     */
    private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
        this.position = position;
        this.views = new SparseArray<>();
        // Passing the parent with attachToRoot false gives the row layout params from the parent
        // without adding it to the parent.
        convertView = LayoutInflater.from(context).inflate(
                layoutId, parent, false);
        convertView.setTag(this);

    }

    /**
     * 拿到一个ViewHolder对象
     */
    public static ViewHolder obtain(Context context, View convertView,
                                    ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // A recycled view must have been built by this class, since its tag is cast to ViewHolder.
        // layoutId and position are ignored on this path.
        return (ViewHolder) convertView.getTag();
    }

    public View getRootView() {
        return convertView;
    }

    /**
     * 通过控件的Id获取对于的控件，如果没有则加入views
     */
    public <T extends View> T findView(int viewId) {
        // The first lookup of an id searches the row and caches the result. An id not found caches
        // null, so it is searched again on the next call.
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: the caller's target type must match the real view, or a
        // ClassCastException arises where the result is assigned.
        return (T) view;
    }

    /**
     * 根据ID设置View的可见性。
     */
    public ViewHolder setVisibility(int viewId, int visibility) {
        View view = findView(viewId);
        view.setVisibility(visibility);
        return this;
    }

    /**
     * Enables or disables the row's root view itself, not a child found by id.
     */
    public ViewHolder setEnabled(boolean enabled) {
        convertView.setEnabled(enabled);
        return this;

    }

    public ViewHolder setItemEnabled(int viewId, boolean enabled) {
        View view = findView(viewId);
        view.setEnabled(enabled);
        return this;

    }


    /**
     * 根据ID给TextView设置左右上下显示的图片
     */
    public ViewHolder setCompoundDrawables(int viewId, Drawable left,
                                            Drawable top, Drawable right, Drawable bottom) {
        View view = findView(viewId);
        // A view that is not a TextView is left unchanged without error. The drawables need their
        // bounds already set, because TextView.setCompoundDrawables does not set them.
        if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawables(left, top, right, bottom);
        }
        return this;
    }

    /**
     * 设置文本内容
     */
    public ViewHolder setText(int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }

    /**
     * 设置图片资源
     */
    public ViewHolder setImageResource(int viewId, int resId) {
        ((ImageView) findView(viewId)).setImageResource(resId);
        return this;
    }
}
