/*
 * Chat screen in a WebView that hands sms: and tel: links to other apps and lets the page pick
 * images from the device. The page client keeps http and https navigation in the WebView, and the
 * chrome client drives the progress bar and answers file-input requests. A file request stores the
 * page's callback and opens a system image chooser with request code 10000; onActivityResult later
 * delivers the chosen URIs back through that stored callback and clears it.
 */
package com.norlemex.android.swiper.webView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norlemex.android.http.ssl.PinnedWebViewClient;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.LogUtil;

public class RobotChatWebActivity extends AbsWebViewActivity {
    public ProgressBar progressBar;
    private ValueCallback<Uri> singleFileCallback;
    /**
     * Pending file-chooser callback from the page; non-null only between onShowFileChooser and the
     * matching activity result.
     */
    private ValueCallback<Uri[]> multiFileCallback;
    private WebViewClient pageClient = new PinnedWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.debug(tag, "shouldOverrideUrlLoading: " + url);
            boolean result;
            // Returning false lets the WebView load web URLs itself; returning true marks the URL
            // as handled here.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                result = false;
            } else if (url.startsWith("sms:") || url.startsWith("tel:")) {
                // sms: links open a compose screen via ACTION_SENDTO and tel: links open the
                // dialer via ACTION_VIEW; if no app can handle one, the error is only logged and
                // the WebView still skips the URL.
                Intent intent = new Intent(url.startsWith("sms:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.debug(tag, "no activity for: " + url);
                }
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, so the page is not shown.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            LogUtil.debug(tag, "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.debug(tag, "onPageFinished: " + url);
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
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            // Returning true commits to calling valueCallback later; the callback is held until an
            // activity result arrives.
            multiFileCallback = valueCallback;
            openImageChooser();
            return true;
        }
    };

    @Override
    protected void initLayout() {
        layer.setLayout(R.layout.activity_hor_progress_web);
    }

    @Override
    protected void initViews() {
        layer.setTitle(title);
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.help_progressBar1);
        webView = (WebView) findViewById(R.id.help_webview);
    }

    @Override
    protected HeaderHandler createClient(WebView webView) {
        configureWebView(webView);
        return (HeaderHandler) pageClient;
    }

    @SuppressLint("JavascriptInterface")
    private void configureWebView(WebView webView) {
        WebSettings ws = webView.getSettings();
        ws.setDatabaseEnabled(true);
        // Settings match HorProgressWebActivity; databases go to the app-private H5Cache
        // directory.
        ws.setDatabasePath(layer.context.getDir("H5Cache", 0).getPath());
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBlockNetworkImage(false);//解决图片不显示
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

    private void openImageChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooser = Intent.createChooser(i, "Image Chooser");
        // The request code 10000 here is the one onActivityResult and deliverMultiFiles check for.
        startActivityForResult(chooser, 10000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or with no pending callback, are ignored.
        if (requestCode != 10000 || (singleFileCallback == null && multiFileCallback == null)) {
            return;
        }
        Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
        if (multiFileCallback != null) {
            deliverMultiFiles(requestCode, resultCode, data);
        } else if (singleFileCallback != null) {
            singleFileCallback.onReceiveValue(result);
            singleFileCallback = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void deliverMultiFiles(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10000 || multiFileCallback == null) return;

        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
        }
        // Null is delivered on cancel too, so the pending request is answered, and the field is
        // cleared so the callback is used once.
        multiFileCallback.onReceiveValue(results);
        multiFileCallback = null;
    }

}
