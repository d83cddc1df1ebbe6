/*
 * Launch screen that shows for 1.5 seconds and then opens LoginActivity, or opens it at once on a
 * touch. It first finishes itself when it is not the task root. It stops behind a non-cancelable
 * dialog if SecurityUtils2.verifySignature fails. While waiting, it fetches a work key from
 * /getWorkKey.action with signed headers and records when the request headers finished sending. It
 * then hands the key and a time offset to the client's RequestSigningInterceptor. A push payload
 * in the launch intent is stored in PushHolder.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.TextView;

import com.norlemex.android.bean.PushBean;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.http.bean.SecretKey;
import com.norlemex.android.http.events.HttpEventLogger;
import com.norlemex.android.http.interceptor.RequestSigningInterceptor;
import com.norlemex.android.http.util.RequestSigner;
import com.norlemex.android.receiver.PushHolder;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.SecurityUtils2;
import com.network.http.client.HttpClient;
import com.network.http.client.HttpClientHolder;

import okhttp3.EventListener;
import okhttp3.Interceptor;

public class SplashActivity extends UIBaseActivity implements Runnable {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes at once when this activity is not the root of its task, so no splash timer,
        // work-key request or login screen is started. handler is not created on this path.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        layer.setContentLayout(R.layout.activity_splash);

        // On failed verification no timer starts and no work key is loaded; the dialog button,
        // which finishes the activity, is the only way out.
        if (!SecurityUtils2.verifySignature(this)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.sign_error))
                    .setPositiveButton(getString(R.string.bt_activite_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        PushBean pushBean = getIntent().getParcelableExtra("jpush_extra");
        if (pushBean != null) {
            PushHolder.setPushBean(pushBean);
        }
        handler = new Handler();
        // run() opens the login screen after 1500 ms unless a touch triggers it sooner.
        handler.postDelayed(this, 1500);
        TextView noticeTextView = (TextView) findViewById(R.id.splash_notice);
        noticeTextView.setText(noticeTextView.getText() + "\n" + MainApp.getEnvironmentLabel() + MainApp.getUserAgent());

        loadWorkKey();

    }

    private void loadWorkKey() {
        // deviceId and nonce are two separate request ids. The signature header is computed over
        // nonce and timestamp, and deviceId is passed with the key to the interceptor.
        final String deviceId = RequestSigner.createRequestId();
        final String nonce = RequestSigner.createRequestId();
        final String timestamp = String.valueOf(System.currentTimeMillis());
        final HttpRequest request = new RequestBuilder()
                .addHeader("NorlemexCaKey", "YOUR_CA_KEY")
                .addHeader("NorlemexCaNonce", nonce)
                .addHeader("NorlemexCaSignature", RequestSigner.signPair(nonce, timestamp))
                .addHeader("NorlemexCaTimestamp", timestamp)
                .addHeader("NorlemexCaDevice", deviceId)
                .setUrl("/getWorkKey.action")
                .setTimeout(10000L)
                .useGet()
                .setTag((Object) "SplashActivity")
                .build();

        // 记录请求头发送完成的时间，用于计算与服务器的时间差
        final long[] times = new long[1];
        // The one-element array lets this anonymous listener store the header-sent time where the
        // response callback can read it. The value stays 0 if the requestHeadersEnd event never
        // arrives.
        final HttpEventLogger.EventListener2 httpListener = new HttpEventLogger.EventListener2() {
            @Override
            public void onEvent(HttpEventLogger.EventType type) {
                switch (type) {
                    case requestHeadersEnd:
                        times[0] = System.currentTimeMillis();
                        break;
                }
            }
        };
        // The timing listener is attached only when the client's event listener factory yields an
        // HttpEventLogger; otherwise times[0] stays 0.
        EventListener eventListener = HttpClientHolder.getInstance().getOkHttpClient().eventListenerFactory().create(null);
        if (eventListener instanceof HttpEventLogger) {
            ((HttpEventLogger) eventListener).addListener(httpListener);
        }

        request.execute(new HttpClient.ResponseCallback<SecretKey>() {
            @Override
            public void onSuccess(int statusCode, SecretKey responseObject, Object... userData) {
                // Looks for the RequestSigningInterceptor by exact class, so subclasses are
                // skipped. The key is stored only when the response reports success.
                for (Interceptor interceptor : HttpClientHolder.getInstance().getOkHttpClient().interceptors()) {
                    if (interceptor.getClass() != RequestSigningInterceptor.class) {
                        continue;
                    }
                    if (responseObject.isSuccess) {
                        // serverTime is replaced by the local header-sent time minus the server's
                        // time, giving the clock offset. Example: headers sent at 1,000,500 ms
                        // locally and a server time of 1,000,000 give 500.
                        responseObject.serverTime = times[0] - responseObject.serverTime;
                        ((RequestSigningInterceptor) interceptor).storeSecretKey(responseObject, deviceId);
                        break;
                    }
                }
                // The timing listener is removed after the response, whether it succeeds or fails.
                EventListener eventListener = HttpClientHolder.getInstance().getOkHttpClient().eventListenerFactory().create(null);
                if (eventListener instanceof HttpEventLogger) {
                    ((HttpEventLogger) eventListener).removeListener(httpListener);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, int nErrType, Object... userData) {
                EventListener eventListener = HttpClientHolder.getInstance().getOkHttpClient().eventListenerFactory().create(null);
                if (eventListener instanceof HttpEventLogger) {
                    ((HttpEventLogger) eventListener).removeListener(httpListener);
                }

            }
        });
    }

    /**
     * A touch down removes the pending delayed run and calls run directly, so the login screen is
     * opened once, not twice.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                handler.removeCallbacks(this);
                run();
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void run() {
        NorlemexLog.verbose("SplashActivity", "startTime loading");
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        layer.startActivityPage(intent);
        finish();
    }

    /**
     * Back cancels the work-key request by its tag and removes the pending run, so the login
     * screen does not open after the splash is left.
     */
    @Override
    public void onBackPressed() {
        HttpRequest.cancelTag("SplashActivity");
        super.onBackPressed();
        handler.removeCallbacks(this);
    }

}
