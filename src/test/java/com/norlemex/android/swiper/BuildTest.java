/*
 * Checks under Robolectric, with a plain Application, that the app's package name, its own
 * app_name string and an appcompat string all resolve through the generated R classes.
 */
package com.norlemex.android.swiper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build: aapt's R and resource package reach the app and the support library under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildTest {

    @Test
    public void appAndLibraryResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.norlemex.android.swiper", context.getPackageName());
        assertEquals("刷卡器", context.getString(R.string.app_name));
        // "Done" is appcompat's default English value for this string.
        assertEquals("Done", context.getString(android.support.v7.appcompat.R.string.abc_action_mode_done));
    }
}
