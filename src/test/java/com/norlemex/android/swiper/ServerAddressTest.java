package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Issue 4, job 9: the server address setting changes the base URL later requests go to.
 * Screens by name: runs once the app core is in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {

    private static final String PACKAGE = "com.norlemex.android.swiper.";

    private static void setBaseUrl(String url) throws Exception {
        Activity setHttp = AppTestSupport.open(PACKAGE + "SetHttpActivity", new Intent());
        ((EditText) setHttp.findViewById(R.id.edt_base_url)).setText(url);
        ((Button) setHttp.findViewById(R.id.btn_set)).performClick();
        assertEquals(url, Class.forName("com.norlemex.android.http.HttpRequest").getField("baseUrl").get(null));
    }

    @Test
    public void requestsGoToTheAddressSet() throws Exception {
        final MerchantServer server = AppTestSupport.server();
        final String mobile = "13900000002";
        final String key = mobile + "/registe";
        setBaseUrl("http://127.0.0.1:1");
        Activity register = AppTestSupport.open(PACKAGE + "RegisterActivity", new Intent());
        ((EditText) register.findViewById(R.id.et_phone_number)).setText(mobile);
        final Button getCode = (Button) register.findViewById(R.id.btn_get_verification_code);
        getCode.performClick();
        AppTestSupport.waitFor("the failed request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return getCode.isEnabled();
            }
        });
        assertFalse(server.store().smsCodes.containsKey(key));

        setBaseUrl(server.baseUrl());
        register = AppTestSupport.open(PACKAGE + "RegisterActivity", new Intent());
        ((EditText) register.findViewById(R.id.et_phone_number)).setText(mobile);
        ((Button) register.findViewById(R.id.btn_get_verification_code)).performClick();
        AppTestSupport.waitFor("the SMS code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.store().smsCodes.containsKey(key);
            }
        });
    }
}
