/*
 * Shows a web page inside the app and lets the page send a few commands back to the activity.
 * onCreate reads the address from the intent's "url" extra and optional request headers from a
 * session kept under this class's tag. It then configures the WebView, keeps navigation on the
 * starting host and loads the page. The page calls callback through the JavaScript object
 * "native". callback passes the event to the UI thread, which finishes the activity, goes back, or
 * records the merchant's POS status in the login session.
 */
package com.norlemex.android.swiper;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norlemex.android.http.ssl.PinnedWebViewClient;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.ui.UIBaseActivity;

import java.util.Map;

public class WebViewPOSActivity extends UIBaseActivity
{
	private static final String TAG = "WebViewPOSActivity";

	/**
	 * Event codes a page passes to callback; any other value is ignored.
	 */
	private static final int EVENT_FINISH = 1;
	private static final int EVENT_BACK = 2;
	private static final int EVENT_REFRESH_MERCHANT_STATUS = 4;

	private String url;
	private Map<String, String> params;
	private WebView webView;
	private View progressBar;
	/**
	 * When non-null, run as a javascript: URL after every page finishes loading.
	 */
	private String jsCallback;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_webview);

		url = getIntent().getStringExtra("url");

		Session2 session = SessionManager.getSession(TAG);
		if (session != null)
		{
			// The session is invalidated right after the map is read, and the map is passed only
			// to the first load below.
			params = (Map<String, String>) session.getAttribute("paramets");
			session.invalidate();
		}
		layer.setTitle("POS");
		layer.getBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		progressBar = findViewById(R.id.help_progressBar1);
		webView = (WebView) findViewById(R.id.help_webview);
		WebChromeClient webChrome = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				NorlemexLog.info(TAG, "title:" + title);
				layer.setTitle(title);
			}
		};

		webView.setWebChromeClient(webChrome);

		WebSettings webSettings = webView.getSettings();
		// 设置WebView属性，能够执行Javascript脚本
		webSettings.setJavaScriptEnabled(true);
		webSettings.supportMultipleWindows();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAllowFileAccess(true);

		webView.setWebViewClient(new PinnedWebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// 只在打开的站点内跳转：其它站点的页面不载入（页面可调用native）
				if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebViewPOSActivity.this.url).getHost()))
					return true;
				// Same-host links are loaded in this WebView with the progress bar shown;
				// returning true keeps the system from handling the link itself. TextUtils.equals
				// treats two null hosts as equal.
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 证书校验失败时不继续加载
				handler.cancel();
			};

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Hides the progress bar and shows the WebView after each page; the error handler
				// below does the same so the view is not left hidden.
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				if (jsCallback != null)
					webView.loadUrl("javascript:" + jsCallback);
			}

			@Override
			public void onReceivedError(WebView view, int errCode,
					String description, String failingUrl)
			{
				super.onReceivedError(view, errCode, description, failingUrl);
				NorlemexLog.info(TAG, "errCode:" + errCode + "  description:"
						+ description + "  ");
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				// The error description is shown to the user as a toast.
				layer.showToast(description);
			}
		});
		NorlemexLog.info(TAG, "url:" + url);
		// With params, loadUrl(url, params) sends the map as extra HTTP request headers; the log
		// shows only the userId entry.
		if (params != null)
		{
			NorlemexLog.info(TAG, "paramets:" +	params.get("userId"));
			webView.loadUrl(url, params);
		} else
		{
			webView.loadUrl(url);
		}
		// Exposes this activity's @JavascriptInterface methods to the page under the name
		// "native".
		webView.addJavascriptInterface(this, "native");
	}

	/**
	 * Called from the page's JavaScript off the UI thread, so the work is posted with
	 * runOnUiThread; the params string is only logged.
	 */
	@JavascriptInterface
	public void callback(final int event, String params)
	{
		NorlemexLog.info(TAG, event + "  " + params);
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				switch (event)
				{
				case EVENT_REFRESH_MERCHANT_STATUS:
					updateMerchantStatus();
					break;
				case EVENT_FINISH:
					finish();
					break;
				case EVENT_BACK:
					onBackPressed();
					break;
				}
			}
		});
	}

	/**
	 * Without a session the user is told the login timed out and is sent to login; otherwise the
	 * session is marked as a POS merchant with status 3 and the activity closes.
	 */
	private void updateMerchantStatus()
	{
		Session2 session = layer.getSession();
		if (session == null)
		{
			layer.showToast(R.string.login_timeout);
			layer.backToLogin();
		} else
		{
			layer.showToast("POS实名认证成功...");
			session.setAttribute("isPosMerchant", true);
			session.setAttribute("posStatus", 3);
			finish();
		}
	}

	/**
	 * Back steps through the WebView history first and leaves the activity only when there is no
	 * page to go back to.
	 */
	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		} else
		{
			super.onBackPressed();
			layer.afterBackPressed();
		}
	}
}
