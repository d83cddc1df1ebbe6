/*
 * Shows a three-image introduction pager that the user can leave only through the button on the
 * last page, because the back key is swallowed. setupViewPager builds one indicator dot per image,
 * with the first one checked. The page listener then unchecks the dot at currentPage and checks
 * the newly selected one, so currentPage must stay equal to the checked dot. The adapter inflates
 * pages on demand and removes them when the pager discards them.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;

public class NewFeaturesShowActivity extends UIBaseActivity {

    private ViewPager viewPager;
    private ViewGroup pointerContainer;
    /**
     * Index of the checked dot; it starts at 0 to match the dot that setupViewPager checks first.
     */
    private int currentPage;

    /**
     * The array length sets both the page count and the number of indicator dots, so the two stay
     * in step.
     */
    private int[] featureImages = new int[]{
            R.drawable.new_feature_1,
            R.drawable.new_feature_2,
            R.drawable.new_feature_3,
    };


    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Relies on the indicator children being in page order; for example, moving from page
            // 0 to page 2 unchecks child 0 and checks child 2.
            ImageView imageView = (ImageView) pointerContainer.getChildAt(currentPage).findViewById(R.id.item_pointer_image);
            imageView.setImageResource(R.drawable.pointer_unchecked);

            imageView = (ImageView) pointerContainer.getChildAt(position).findViewById(R.id.item_pointer_image);
            imageView.setImageResource(R.drawable.pointer_checked);

            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return featureImages.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            NorlemexLog.info("UIBaseActivity", "Object:" + object);
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewPagerItem = View.inflate(NewFeaturesShowActivity.this, R.layout.item_viewpager, null);
            ImageView imageView = (ImageView) viewPagerItem.findViewById(R.id.viewpager_imageview);
            imageView.setImageResource(featureImages[position]);
            // Only the last page, index length - 1 (2 with three images), shows the button;
            // clicking it finishes the activity.
            if (featureImages.length - 1 == position) {
                Button buttonOpendExperienceMachine = (Button) viewPagerItem.findViewById(R.id.btn_open_world);
                buttonOpendExperienceMachine.setVisibility(View.VISIBLE);
                buttonOpendExperienceMachine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            container.addView(viewPagerItem);
            return viewPagerItem;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_newfeatures);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pointerContainer = (LinearLayout) findViewById(R.id.ll_viewpager_indicator);
        setupViewPager();
    }

    private void setupViewPager() {
        for (int i = 0; i < featureImages.length; i++) {
            View inflate = View.inflate(this, R.layout.item_home_pointer, null);
            ImageView imageView = (ImageView) inflate.findViewById(R.id.item_pointer_image);
            if (i == 0) {
                imageView.setImageResource(R.drawable.pointer_checked);
            } else {
                imageView.setImageResource(R.drawable.pointer_unchecked);
            }
            pointerContainer.addView(inflate);
        }
        viewPager.setAdapter(pagerAdapter);
        // Attached after the adapter so that page selections update the dots built above.
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Leaving out the call to super stops the default finish, so the button on the last page is
     * the only way out.
     */
    @Override
    public void onBackPressed() {
        // 禁止用户返回按钮
    }

}
