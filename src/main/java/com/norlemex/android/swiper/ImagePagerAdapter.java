/*
 * Supplies a ViewPager with pages that each show one image from an array of drawable resource ids,
 * and can repeat the images without end. instantiateItem inflates a page, stores it in viewCache
 * under its adapter position, adds it to the container and tells the listener. destroyItem looks
 * the page up by that same position, removes it and tells the listener. The listener receives the
 * index into the image array, not the adapter position.
 */
package com.norlemex.android.swiper;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImagePagerAdapter extends PagerAdapter
{
    private Context                       context;
    private int[]                         imageResIds;
    /**
     * Keyed by adapter position, not image index, so in infinite mode two live pages that show the
     * same image keep separate entries.
     */
    private SparseArray<View>             viewCache = new SparseArray<>();
    private int                           count;
    private ItemLifecycleListener         listener;

    public ImagePagerAdapter(Context context, boolean infinite,
            int[] imageResIds, ItemLifecycleListener listener)
    {
        this.context = context;
        this.imageResIds = imageResIds;
        if (infinite)
        {
            // Reported as the page count so the pager can scroll almost without end;
            // instantiateItem and destroyItem fold positions back onto the array with a modulo.
            count = Integer.MAX_VALUE;

        } else
        {
            count = imageResIds.length;
        }

        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // With 3 images, adapter position 7 maps to image index 7 % 3 = 1.
        int realPos = position % imageResIds.length;
        View view = viewCache.get(position);
        if (view != null)
        {
            container.removeView(view);
            viewCache.remove(position);
            if (listener != null)
                listener.onItemDestroyed(view, container, realPos);

            ImageView img = (ImageView) view
                    .findViewById(R.id.viewpager_imageview);
            // Clears the drawable's callback so the drawable no longer refers to the removed view.
            img.getDrawable().setCallback(null);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        int realPos = position % imageResIds.length;
        View view = View.inflate(context, R.layout.item_viewpager, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.viewpager_imageview);
        imageView.setImageResource(imageResIds[realPos]);

        viewCache.put(position, view);
        container.addView(view);

        if (listener != null)
            listener.onItemInstantiated(view, container, realPos);

        return view;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Matches by identity because instantiateItem returns the page view itself as the key
        // object.
        return view == object;
    }

    public interface ItemLifecycleListener
    {
        void onItemInstantiated(View view, ViewGroup parent, int position);

        void onItemDestroyed(View view, ViewGroup parent, int position);
    }
}
