package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old launcher offers no update for the version installed, pages through its images in a loop,
 * moving the checked dot, and opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityOldTest {

    private static int dot(ViewGroup indicators, int index) {
        ImageView image = (ImageView) indicators.getChildAt(index).findViewById(R.id.item_pointer_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesThroughTheImagesAndOpensLogin() {
        AppTestSupport.server().store().latestVersion = "1.0"; // the version this build carries
        AppTestSupport.locationOn();
        LauncherActivityOld launcher = Robolectric.buildActivity(LauncherActivityOld.class).setup().get();
        // its version check done (on the checker's thread), no update is offered
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Update_Api_Dispatcher".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ViewPager pager = (ViewPager) launcher.findViewById(R.id.viewpager);
        ViewGroup indicators = (ViewGroup) launcher.findViewById(R.id.ll_viewpager_indicator);
        assertEquals(3, indicators.getChildCount());
        assertEquals(R.drawable.pointer_checked, dot(indicators, 0));

        // three pages on, the loop is back at the first image
        int start = pager.getCurrentItem();
        pager.setCurrentItem(start + 1);
        assertEquals(R.drawable.pointer_checked, dot(indicators, 1));
        assertEquals(R.drawable.pointer_unchecked, dot(indicators, 0));
        pager.setCurrentItem(start + 3);
        assertEquals(R.drawable.pointer_checked, dot(indicators, 0));
        assertEquals(R.drawable.pointer_unchecked, dot(indicators, 1));

        launcher.findViewById(R.id.launcher_login_btn).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(com.norlemex.android.swiper.login.LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
