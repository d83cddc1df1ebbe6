/*
 * Supplies ViewPager pages that each show one image from a resource array, optionally repeating
 * without end. instantiateItem inflates a page, stores it keyed by pager position, adds it to the
 * container and tells the callback. destroyItem finds the page by that same position, removes it,
 * tells the callback and detaches its drawable. Positions map to images by position modulo the
 * array length.
 */
package com.norlemex.android.swiper;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Recycle views if they are moved out the visible area
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Both methods receive the image index (position modulo array length), not the pager position.
     */
    public interface Callback {
        void newView(View v, ViewGroup container, int id);
        void recycleView(View v, ViewGroup container, int id);
    }
    /**
     * Pages currently attached to the container, keyed by pager position; an entry lives from
     * instantiateItem until destroyItem.
     */
    private SparseArray<View> recycledViews = new SparseArray<View>();

    private Context c;
    private int count;
    private int[] imageResId;
    private Callback cb;

    /**
     * With infinite set, getCount reports Integer.MAX_VALUE. resId must be non-empty, since an
     * empty array makes the modulo in both item methods throw ArithmeticException.
     */
    public ViewPagerAdapter(Context context, boolean infinite, int[] resId, Callback callback) {
        c = context;
        imageResId = resId;

        if (infinite){
            count = Integer.MAX_VALUE;
        }else{
            count = resId.length;
        }

        cb = callback;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // For example, with three images, position 7 maps to image index 1.
        int imageRes = position % imageResId.length;

        View v = recycledViews.get(position);
        if (v != null){
            container.removeView(v);
            recycledViews.remove(position);

            if (cb != null){
                cb.recycleView(v, container, imageRes);
            }

            ImageView image = (ImageView) v.findViewById(R.id.viewpager_imageview);
            // Clears the drawable's callback so it no longer points at the discarded view.
            image.getDrawable().setCallback(null);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int imageRes = position % imageResId.length;

        View v = View.inflate(c, R.layout.item_viewpager, null);
        ImageView image = (ImageView) v.findViewById(R.id.viewpager_imageview);
        image.setImageResource(imageResId[imageRes]);

        recycledViews.put(position, v);

        container.addView(v);
        if (cb != null){
            cb.newView(v, container, imageRes);
        }

        return v;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as the key object.
        return view == object;
    }
}
