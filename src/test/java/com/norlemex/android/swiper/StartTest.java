package com.norlemex.android.swiper;

import android.app.AlertDialog;

import com.network.http.client.HttpClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainApp sets the app up, then the launcher screen runs its signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainAppSetsUpAndSplashShowsTheFailedSignatureCheck() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Class<?> mainApp = app.getClass();
        assertEquals("com.norlemex.android.swiper.MainApp", mainApp.getName());
        assertEquals(app, mainApp.getMethod("getInstance").invoke(null));
        // The API base comes from the resource (the stand-in server here), the client from initNetwork.
        assertEquals(app.getString(R.string.http_url_base_for_product),
                Class.forName("com.norlemex.android.http.HttpRequest").getField("baseUrl").get(null));
        assertEquals("android.swiper." + mainApp.getMethod("getChannel").invoke(null), mainApp.getMethod("getUserAgent").invoke(null));
        boolean signing = false;
        for (Interceptor interceptor : HttpClientHolder.getInstance().getOkHttpClient().interceptors()) {
            signing |= interceptor.getClass().getSimpleName().equals("RequestSigningInterceptor");
        }
        assertTrue(signing);

        AppTestSupport.signInstalledApk();
        android.app.Activity splash = Robolectric.buildActivity(AppTestSupport.screen("com.norlemex.android.swiper.SplashActivity")).setup().get();

        // No build here carries the release certificate, so the check fails and only its dialog shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.sign_error), shadowOf(dialog).getMessage().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
