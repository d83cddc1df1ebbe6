/*
 * Web page screen with a horizontal progress bar and an optional close button. createClient
 * configures the WebView settings and installs two clients: a PinnedWebViewClient subclass that
 * logs page events and cancels any load that reports an SSL error, and a chrome client that
 * mirrors loading progress on the bar. The same page client object is returned to the base class
 * as its HeaderHandler.
 */
package com.norlemex.android.swiper.webView;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norlemex.android.http.ssl.PinnedWebViewClient;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.LogUtil;

public class HorProgressWebActivity extends AbsWebViewActivity {
    public ProgressBar progressBar;
    /**
     * The cast in createClient requires this client to implement HeaderHandler, otherwise it
     * throws ClassCastException.
     */
    private WebViewClient pageClient = new PinnedWebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            LogUtil.debug(tag, "onPageStarted: " + url);
            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.debug(tag, "onPageFinished: " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.debug(tag, "shouldOverrideUrlLoading: " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the connection, so pages with certificate errors never load.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.debug(tag, "onReceivedError: " + errorCode + "  description:" + description + "  ");
        }
    };
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) {
                // At 100 the bar is hidden; any lower value shows it again, so a new navigation
                // reveals the bar once more.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        }
    };

    @Override
    protected void initLayout() {
        layer.setLayout(R.layout.activity_hor_progress_web);
    }

    @Override
    protected void initViews() {
        // Both view ids must exist in activity_hor_progress_web, otherwise webView stays null and
        // onCreate throws.
        progressBar = (ProgressBar) findViewById(R.id.help_progressBar1);
        webView = (WebView) findViewById(R.id.help_webview);
        // The close button finishes this activity and then closes the layer; subclasses return
        // false from isCloseEnabled to leave it unhandled.
        if(isCloseEnabled()){
            layer.getCloseButton().setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    finish();
                    layer.closeLayer();
                }
            });
        }
    }

    @Override
    protected HeaderHandler createClient(WebView webView){
        configureWebView(webView);
        return (HeaderHandler) pageClient;
    }
    public boolean isCloseEnabled(){
        return true;
    }
    private void configureWebView(WebView webView) {
        WebSettings ws = webView.getSettings();
        ws.setDatabaseEnabled(true);
        // Web SQL databases are kept in the app-private H5Cache directory (mode 0 is
        // Context.MODE_PRIVATE).
        ws.setDatabasePath(layer.context.getDir("H5Cache", 0).getPath());
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBlockNetworkImage(false);//解决图片不显示
        // Mixed content mode exists only from Lollipop, hence the version check; compatibility
        // mode lets some insecure subresources load on HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ws.supportMultipleWindows();
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setAllowFileAccess(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.requestFocus();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);
    }

}
