package com.norlemex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.norlemex.android.http.Http;
import com.norlemex.android.http.Resp;
import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.LauncherActivityOld;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.views.ProgressDialogBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old device sign-in: with a fix it posts the position to /signin.action and keeps the result
 * in the login session; with location off it asks for the settings and fails.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninUtilTest {

    private MainApp app;
    private Activity activity;
    private final boolean[] result = new boolean[2];

    private final SigninUtil.OnCallback callback = new SigninUtil.OnCallback() {
        @Override
        public void onSuccess() {
            result[0] = true;
        }

        @Override
        public void onFail() {
            result[1] = true;
        }
    };

    @Before
    public void setUp() {
        app = MainApp.getInstance();
        Http.init(app.getString(R.string.http_url_base_for_product), app.getString(R.string.h5_bind_pos_url_base_for_product),
                app.getString(R.string.http_url_update_for_product) + "/version/ws2_version.txt", app);
        activity = Robolectric.buildActivity(LauncherActivityOld.class).setup().get();
    }

    @Test
    public void signedInMerchantGetsTheSignInResultInTheSession() throws Exception {
        MerchantServer server = MerchantServer.startDefault();
        String loginName = "136" + (10000000 + (int) (Math.random() * 89999999));
        String password = Sha1Utils.sha1(app.getString(R.string.pwd, "abc12345"));
        server.registerUser(loginName, password, "赵六", "310101199001011234");
        server.bindReader(loginName, "AI15-9", "KSN0001", "AA:BB:CC:DD:EE:FF");
        Http login = new Http("/login.action", false, false);
        login.setParam("loginName", loginName);
        login.setParam("password", password);
        login.autoCompleteParam(app);
        assertTrue(login.request());
        POS.login(login.getResponse(), app, loginName);
        AppTestSupport.locationOn();
        AppTestSupport.deliverFix();

        new SigninUtil().signin(activity, new ProgressDialogBuilder(activity), callback,
                ((LauncherActivityOld) activity).getUILayer());
        AppTestSupport.waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] || result[1];
            }
        });
        assertTrue(result[0]);
        assertTrue(server.store().sessionOf(loginName).signedIn);
    }

    @Test
    public void locationOffAsksForTheSettingsAndFails() {
        SessionManager.newSession("signin-check", 60000);
        app.setCurrentUrl("signin-check");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        new SigninUtil().signin(activity, new ProgressDialogBuilder(activity), callback,
                ((LauncherActivityOld) activity).getUILayer());

        assertTrue(result[1]);
        assertEquals("位置服务设置有误，请检查！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
