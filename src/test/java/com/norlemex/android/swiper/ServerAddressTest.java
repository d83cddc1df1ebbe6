package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.norlemex.android.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server address setting changes the base URLs later requests go to; a field
 * left empty keeps its current address.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {

    private static final String PACKAGE = "com.norlemex.android.swiper.";

    @Test
    public void requestsGoToTheAddressSet() throws Exception {
        final MerchantServer server = AppTestSupport.server();
        final MerchantServer other = MerchantServer.start(0);
        try {
            String h5 = HttpRequest.altBaseUrl;
            Activity setHttp = AppTestSupport.open(PACKAGE + "SetHttpActivity", new Intent());
            assertEquals(server.baseUrl(), ((EditText) setHttp.findViewById(R.id.edt_base_url)).getText().toString());
            ((EditText) setHttp.findViewById(R.id.edt_base_url)).setText(other.baseUrl());
            ((EditText) setHttp.findViewById(R.id.edt_h5_url)).setText("");
            ((EditText) setHttp.findViewById(R.id.edt_update_url)).setText(other.baseUrl() + "/update");
            ((Button) setHttp.findViewById(R.id.btn_set)).performClick();
            assertTrue(setHttp.isFinishing());
            assertEquals(h5, HttpRequest.altBaseUrl);
            assertEquals(other.baseUrl() + "/update", HttpRequest.otherBaseUrl);

            final String key = "13900000002/registe";
            Activity register = AppTestSupport.open(PACKAGE + "RegisterActivity", new Intent());
            ((EditText) register.findViewById(R.id.et_phone_number)).setText("13900000002");
            ((Button) register.findViewById(R.id.btn_get_verification_code)).performClick();
            AppTestSupport.waitFor("the SMS code from the server set", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return other.store().smsCodes.containsKey(key);
                }
            });
            assertFalse(server.store().smsCodes.containsKey(key));
        } finally {
            other.stop();
        }
    }
}
