/*
 * Loads one page into a WebView from Intent extras, leaving the layout, the WebView and its client
 * to subclasses. onCreate runs a fixed sequence: layout, session check, readIntent, initViews,
 * createClient, JavaScript bridge, title and back button, then loadContent by GET or POST. The
 * params and headers maps are shared state that subclass hooks and extras fill and loadContent
 * consumes. Back presses walk the page history before finishing, and onDestroy releases the
 * WebView.
 */
package com.norlemex.android.swiper.webView;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsWebViewActivity extends UIBaseActivity {
    public String tag = getClass().getSimpleName();
    protected String title;
    protected String url;
    protected String method;
    protected boolean needSession;
    protected WebView webView;

    /**
     * Shared request fields; readIntent fills them from the subclass hooks first and the Intent
     * extras second, so an extra replaces a hook entry with the same key.
     */
    protected HashMap<String, String> params = new HashMap<>();
    protected HashMap<String, String> headers = new HashMap<>();

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initLayout();
        // Read before readIntent so that addHeaders overrides can already see whether a session is
        // required.
        needSession = getIntent().getBooleanExtra("isNeedSession", false);
        // With a required but missing session the user is logged out and nothing loads.
        if (needSession && this.layer.getSession() == null) {
            layer.logout();
            layer.showToast(R.string.login_timeout);
        } else {
            readIntent();
            initViews();
            if (webView == null) {
                throw new NullPointerException("init webView in method 'initView()' first !");
            }
            // The returned handler receives the headers for a POST, since postUrl takes no header
            // map.
            HeaderHandler redirectHandler = createClient(webView);
            if (isJsEnabled()) {
                webView.getSettings().setJavaScriptEnabled(true);
                // Exposes this activity to page scripts as window.native, so @JavascriptInterface
                // methods of subclasses are callable from JavaScript.
                webView.addJavascriptInterface(this, "native");
            }
            layer.setTitle(title);
            layer.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            loadContent(webView, redirectHandler);
        }
    }

    protected boolean isJsEnabled() {
        return true;
    }

    protected void addParams(HashMap<String, String> params) {
    }

    protected void addHeaders(HashMap<String, String> headers) {
    }

    protected abstract void initLayout();

    protected abstract void initViews();

    protected abstract HeaderHandler createClient(WebView webView);

    private void readIntent() {
        this.addHeaders(headers);
        this.addParams(params);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        method = intent.getStringExtra("method");
        if (TextUtils.isEmpty(method)) method = "GET";

        @SuppressWarnings("unchecked")
        HashMap<String, String> intentParams = (HashMap<String, String>) intent.getSerializableExtra("params");
        @SuppressWarnings("unchecked")
        HashMap<String, String> intentHeaders = (HashMap<String, String>) intent.getSerializableExtra("headers");
        if (intentParams != null && intentParams.size() != 0) params.putAll(intentParams);
        if (intentHeaders != null && intentHeaders.size() != 0) headers.putAll(intentHeaders);
    }

    private void loadContent(WebView webView, HeaderHandler redirectHandler) {
        // Method matching is case-sensitive; anything other than GET or POST throws
        // IllegalArgumentException.
        if ("GET".equals(this.method)) {
            if (params != null && params.size() != 0) {
                StringBuilder urlBuilder = new StringBuilder(url + "?");
                for (HashMap.Entry<String, String> entry : params.entrySet()) {
                    try {
                        urlBuilder.append(String.format("%s=%s&", entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                url = urlBuilder.deleteCharAt(urlBuilder.lastIndexOf("&")).toString();
            }
            if (headers != null && headers.size() != 0)
                webView.loadUrl(url, headers);
            else webView.loadUrl(url);
        } else if ("POST".equals(this.method)) {
            String postParams = null;
            if (params != null && params.size() != 0) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    try {
                        builder.append(String.format("%s=%s&", entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // drop the trailing '&'
                postParams = builder.length() > 0 ? builder.deleteCharAt(builder.length() - 1).toString() : "";
            }
            if (headers != null && headers.size() != 0) redirectHandler.applyHeaders(headers);
            // Without params the body is empty; the encoded form text is pure ASCII, so the
            // default charset of getBytes does not alter it.
            webView.postUrl(url, postParams == null ? new byte[0] : postParams.getBytes());
        } else {
            throw new IllegalArgumentException("method must be GET or POST");
        }
        LogUtil.debug("url", url);
        LogUtil.debug("params", params.toString());
        // header values may carry the session, so only the names are logged
        LogUtil.debug("headers", headers.keySet().toString());
    }

    public void evaluateJs(final String script) {
        // Below KitKat the script runs through a javascript: URL and no result is reported;
        // otherwise the result string goes to onJsResult along with the script.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + script);
        } else {
            webView.evaluateJavascript("javascript:" + script, new android.webkit.ValueCallback() {
                @Override
                public void onReceiveValue(Object ret) {
                    onResultReceived((String) ret);
                }

                public void onResultReceived(String result) {
                    onJsResult(script, result);
                }
            });
        }
    }

    public void onJsResult(String script, String result) {
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Only reached once the page has no history left to step back through.
            setResult(55459);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
