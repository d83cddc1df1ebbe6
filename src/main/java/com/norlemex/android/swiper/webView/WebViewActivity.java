/*
 * General web screen that adds an appVersion parameter and a Date header to its request, plus a
 * session header when the caller asks for a session. Its page client shows load errors to the
 * user, and its chrome client shows the WebView once progress reaches 100.
 */
package com.norlemex.android.swiper.webView;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norlemex.android.http.ssl.PinnedWebViewClient;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.LogUtil;

import java.util.HashMap;

public class WebViewActivity extends AbsWebViewActivity {
    private ProgressBar progressBar;
    private WebViewClient pageClient = new PinnedWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onReceivedError(WebView errView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(errView, errorCode, description, failingUrl);
            LogUtil.debug("WebViewActivity", "errCode:" + errorCode + "  description:" + description + "  ");
            // Load errors are shown to the user as a message as well as logged.
            layer.showMessage(description);
        }
    };
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    // Visibility is only ever set to VISIBLE here, so the page view stays visible
                    // for later loads.
                    view.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        }
    };

    @Override
    protected void initLayout() {
        layer.setLayout(R.layout.activity_webview);
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.help_webview);
        progressBar = (ProgressBar) findViewById(R.id.help_progressBar1);
    }

    @Override
    public HeaderHandler createClient(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        return (HeaderHandler) pageClient;
    }

    @Override
    public void addParams(HashMap<String, String> params) {
        // Sent as a query parameter for GET and in the form body for POST; an appVersion extra in
        // the Intent replaces it.
        params.put("appVersion", MainApp.getUserAgent());
    }

    @Override
    protected void addHeaders(HashMap<String, String> headers) {
        headers.put("Date", AppUtils.getHttpDate());
        // needSession is already set because onCreate reads it before readIntent calls this hook.
        if (needSession) headers.put(MainApp.sessionHeaderName, layer.getSessionId());
    }
}
