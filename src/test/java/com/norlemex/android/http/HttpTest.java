/*
 * Exercises the Http request class against a local merchant server: a good login, a wrong-password
 * login and a request cut off by HttpManager's interrupt. setUp registers a new user with the
 * server and initialises Http with the app's product URLs, as the app's start-up does, before any
 * request is built. The two login tests hash the password the same way as the registration, so
 * only the password text decides the outcome. The third test waits on a socket that never answers,
 * to check that interrupt ends a request that is already running.
 */
package com.norlemex.android.http;

import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.Sha1Utils;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.server.MerchantServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The old HTTP stack: Http, initialised as MainApp does, goes out signed with the app's work key
 * and its reply is read into Resp, a refusal as a failed Resp with the server's code.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private MainApp app;
    private String loginName;

    @Before
    public void setUp() {
        app = MainApp.getInstance();
        MerchantServer server = MerchantServer.startDefault();
        // A new name each run: "139" plus eight digits from 10000000 to 99999998, so earlier
        // registrations do not clash with this one.
        loginName = "139" + (10000000 + (int) (Math.random() * 89999999));
        server.registerUser(loginName, Sha1Utils.sha1(app.getString(R.string.pwd, "abc12345")), "李四", "310101199001011234");
        // as MainApp.initNetwork does
        Http.init(app.getString(R.string.http_url_base_for_product), app.getString(R.string.h5_bind_pos_url_base_for_product),
                app.getString(R.string.http_url_update_for_product) + "/version/ws2_version.txt", app);
    }

    @Test
    public void signedLoginIsAnsweredAndParsed() throws Exception {
        Http http = new Http("/login.action", false, false);
        http.setParam("loginName", loginName);
        http.setParam("password", Sha1Utils.sha1(app.getString(R.string.pwd, "abc12345")));
        http.setParam("position", "121.47,31.23");
        http.autoCompleteParam(app);

        // request() returning true means an answer was read; the server's verdict is in
        // resp.success.
        assertTrue(http.request());
        Resp resp = http.getResponse();
        assertTrue(resp.respMsg, resp.success);
        assertNotNull(resp.time);
        assertEquals("李四", resp.json.getString("name"));
        assertFalse(resp.json.getBoolean("isMobileMerchant"));
    }

    @Test
    public void refusedLoginIsReadAsAFailure() throws Exception {
        Http http = new Http("/login.action", false, false);
        http.setParam("loginName", loginName);
        http.setParam("password", Sha1Utils.sha1(app.getString(R.string.pwd, "wrong-pass1")));
        http.autoCompleteParam(app);

        // A refused login still reads as a completed request, with the refusal only in the Resp
        // and its code.
        assertTrue(http.getErrorMessage(), http.request());
        Resp resp = http.getResponse();
        assertFalse(resp.success);
        assertEquals("password_not_correct", resp.respCode);
    }

    @Test
    public void managerInterruptCancelsTheRunningRequest() throws Exception {
        // A server that takes the request and does not answer it.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Request<String> request = new Request<String>("http://127.0.0.1:" + silent.getLocalPort() + "/slow", true);
        Thread caller = new Thread() {
            @Override
            public void run() {
                request.synchRequest();
            }
        };
        caller.start();
        // accept returns only once the caller has connected, so the request is running before the
        // interrupt.
        Socket taken = silent.accept();

        HttpManager.getHttpManager(HttpManager.KEY_DEFAULT_MANAGER).interrupt();
        caller.join(5000);
        // Read before the socket is closed, since closing it would end the caller's read whether
        // or not the interrupt worked.
        boolean stillWaiting = caller.isAlive();
        taken.close();
        silent.close();
        // Waits without a limit, so the caller thread is gone before the test ends either way.
        caller.join();
        assertFalse("the request still waits for its answer", stillWaiting);
    }
}
