/*
 * Shows a web page inside the app's layered activity, in a JavaScript-enabled WebView. The title
 * and URL come from intent extras or, when the intent has no url, from a named session that can
 * also supply script to run once a page finishes loading. It adds the app version and an optional
 * name=value query pair to the URL, builds request headers with an HTTP date and, when asked, the
 * session id, then loads the page. The WebView client keeps link navigation inside this view,
 * cancels on SSL errors, and hides the progress view when loading ends or fails.
 */
package com.norlemex.android.swiper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Title: WebViewActivity.java<br>
 * Description: Web请求页面<br>
 */
public class WebViewActivity extends UIBaseActivity {
	public static final String TAG = "WebViewActivity";

	private View pb;
	private String name;
	private String title;
	private String url;
	private String prameter;
	private Map<String, String> paramets;
	private boolean isNeedSession;
	private String js;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_webview);
		layer.getLoginSession();
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		name = intent.getStringExtra("name");
		prameter = intent.getStringExtra("prameter");
		isNeedSession =intent.getBooleanExtra("isNeedSession",false);
		// startWebviewActivity(title, url, javascript) hands its page over in the session of this name.
		Session2 page = SessionManager.getSession(TAG);
		// The intent's url wins; the session is read only when that extra is absent, and it is
		// invalidated so its values are used once.
		if (url == null && page != null) {
			title = page.getString("title");
			url = page.getString("url");
			js = page.getString("js");
			page.invalidate();
		}
		// Example: "/help" becomes "/help?appVersion=V", so the name pair below joins with "&",
		// giving "/help?appVersion=V&id=7" for name "id" and prameter "7".
		url =url+"?appVersion="+MainApp.getAppVersion();
		if (!TextUtils.isEmpty(name)) {
			StringBuilder builder = new StringBuilder(url);
			builder.append("&").append(name).append("=").append(prameter);
			url = builder.toString();
		}
		Map<String, String> header = new HashMap<String, String>();
		// 自定义客户端时间格式
		String date = AppUtils.getHttpDate();
		header.put("Date", date);
		if(isNeedSession){
			String sessionId = layer.getSessionId();
			// With no session id the user is signed off and onCreate returns before the title,
			// listeners or WebView are set up, so no page loads.
			if (TextUtils.isEmpty(sessionId)) {
				layer.signoff();
				layer.toast(R.string.login_timeout);
				return;
			}
			header.put(MainApp.sessionHeaderName, sessionId);
		}
		
		layer.setTitle(title);
		layer.getBackBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		pb = findViewById(R.id.help_progressBar1);
		final WebView webView = (WebView) findViewById(R.id.help_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading here keeps followed links in this WebView; these
				// loads go without the custom headers.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书校验失败时拒绝加载
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pb.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				// js stays set, so the script runs after every finished page, including ones
				// reached by links.
				if (js != null) {
					webView.loadUrl("javascript:" + js);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errCode, description, failingUrl);
				NorlemexLog.info(TAG, "errCode:"+errCode +"  description:"+description+"  ");
				pb.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				layer.toast(description);
			}
		});
		// 只记录头名称，避免会话标识写入日志
		NorlemexLog.info(TAG,"header:"+header.keySet());
		NorlemexLog.info(TAG,"url:"+url);
		webView.loadUrl(url, header);
	}

	public void callback(String title){
		NorlemexLog.info(TAG, "callback title:" + title);
		layer.setTitle(title);
	}
	
	public void onBackPressed() {
		// The quit animation is started after the default back handling.
		super.onBackPressed();
		layer.quitAnimation();
	}

}
