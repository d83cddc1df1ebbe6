/*
 * Hosts a WebView for card application pages. onCreate reads the title, URL and launch style from
 * the session registered under TAG, builds the views, configures the WebView and loads the URL.
 * The WebViewClient keeps navigation on the current page's host and records each started URL. It
 * also keeps a pageError flag that the back handling consults, and after each successful load it
 * picks a title-bar style from the URL. Pages call creditCard through the "native" JavaScript
 * bridge to store a progress-query URL and load an address; the title-bar tool button later loads
 * the stored URL.
 */
package com.norlemex.android.swiper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.config.WebConstants;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.galterix.android.http.Options;

import java.util.Arrays;
import java.util.Map;

public class WebCreditCardActivity extends UIBaseActivity implements View.OnClickListener {

	private String title;
	private String url;
	private Options options;
	private Map<String, String> header;
	private String js;
	private Map<String, Object> params;
	private WebView webView;
	private TextView title_back;
	private TextView title_finish;
	/**
	 * Set by onReceivedError and cleared when any page other than about:blank starts. While it is
	 * true, back leaves the activity instead of walking the history.
	 */
	private boolean pageError;
	private View progressBar;
	private ProgressBar progressBarHor;
	public static final String TAG = "WebCreditCardActivity";
	/**
	 * Style codes chosen by changeTitleStyle: ONE for URLs in creditList, NORMAL for URLs ending
	 * in card.html, TWO for everything else.
	 */
	public static final int STYLE_TYPE_NORMAL = -1;
	public static final int STYLE_TYPE_ONE = 0;
	public static final int STYLE_TYPE_TWO = 1;
	public static final String H5Cache = "H5Cache";
	public static final String CURR_URL = "CURR_URL";
	private int webViewTitleType = STYLE_TYPE_NORMAL;
	/**
	 * Compared with the loaded URL by exact string equality, so an added query string makes a
	 * listed page fall through to STYLE_TYPE_TWO.
	 */
	private String[] creditList = new String[] { WebConstants.indexActivityUrl, WebConstants.basicInfoUrl,
			WebConstants.detailInfoUrl, WebConstants.confirmUrl, WebConstants.submitUrl };

	private String[] queueList = new String[] { WebConstants.applyProgressUrl };
	private String linkContent;
	/**
	 * Set from the second argument of creditCard and loaded by the title-bar tool button only if
	 * it is a network URL.
	 */
	private String queueH5Url;// 查询进度

	/**
	 * initView must run before initWebViewSettings, because the settings are applied to the
	 * webView that initView looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_web_credit_card);
		// url is always empty on a fresh instance, so the session data is read here.
		if (TextUtils.isEmpty(url)) {
			initData();
		}
		initView();
		initWebViewSettings();
		if (header != null && !header.isEmpty()) {
			for (String key : header.keySet()) {
				String value = header.get(key);
				NorlemexLog.error("web", "header  key:" + key + "  value:" + value);
			}
			webView.loadUrl(url, header);
		} else {
			if (TextUtils.isEmpty(url)) {
				// With no session, url stays null; it is replaced by an empty string before
				// loading.
				url = "";
			}
			webView.loadUrl(url);
		}
	}

	/**
	 * When no session exists, every field keeps its default: url null and style NORMAL. params and
	 * options are copied only when they have the expected type.
	 */
	private void initData() {
		Session2 session = SessionManager
				.getSession(TAG);
		if (session != null) {
			NorlemexLog.error("web", "session != null");
			title = session.getString(WebConstants.titleKey);
			url = session.getString(WebConstants.urlKey);
			Object objParams = session.get(WebConstants.paramsKey);
			Object objOptions = session.get(WebConstants.optionsKey);
			webViewTitleType = session
					.getInt(WebConstants.titleTypeKey, STYLE_TYPE_NORMAL);
			NorlemexLog.info("web", "title:" + title + "   url:" + url
					+ "   webViewTitleType:" + webViewTitleType);
			if (objParams != null && objParams instanceof Map) {
				params = (Map<String, Object>) objParams;
			}
			if (objOptions != null && objOptions instanceof Options) {
				options = (Options) objOptions;
			}
			session.invalidate();
		}
	}

	private void initView() {
		layer.setTitle(title);
		progressBar = findViewById(R.id.help_progressBar1);
		progressBarHor = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.help_webview);
		title_back = layer.getBackBtnTextView();
		title_back.setOnClickListener(this);
	}

	private void initWebViewSettings() {
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);

		// enable database
		setting.setDatabaseEnabled(true);
		// getDir with mode 0 (MODE_PRIVATE) creates or returns the app-private H5Cache directory
		// used for the WebView database.
		String path = layer.activity.getDir(H5Cache, 0).getPath();
		setting.setDatabasePath(path);

		// enable local storage
		setting.setDomStorageEnabled(true);

		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);

		setting.setSupportZoom(true); // 支持缩放
		setting.setBuiltInZoomControls(true); // 启用内置缩放装置
		// setDisplayZoomControls exists only from Honeycomb (API 11); it hides the on-screen
		// buttons while pinch zoom stays on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setting.setDisplayZoomControls(false);// 禁用缩放控件
		}

		setting.setAppCacheEnabled(true);
		webView.requestFocus();

		setting.supportMultipleWindows();
		setting.setJavaScriptCanOpenWindowsAutomatically(true);

		setting.setLoadsImagesAutomatically(true); // 图片自动加载

		setting.setAllowFileAccess(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		// Exposes this activity to page script as the object "native"; from API 17 only methods
		// marked @JavascriptInterface, here creditCard, are callable.
		webView.addJavascriptInterface(this, "native");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The back label is reset on every resume.
		title_back.setText("返回");
	}

	/**
	 * Ordering in this client matters: onReceivedError sets pageError before loading about:blank,
	 * and onPageStarted deliberately leaves the flag alone for that blank page.
	 */
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			NorlemexLog.info("web", "shouldOverrideUrlLoading   url:" + url);
			// 只在当前页面的站点内跳转：其它站点的页面不载入（页面可调用native）
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebCreditCardActivity.this.url).getHost())) {
				return true;
			}
			progressBar.setVisibility(View.VISIBLE);
			// Loads the link in this same WebView; returning true stops the WebView from also
			// handling it.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			NorlemexLog.info("web", "onPageStarted   url:" + url);
			if (!"about:blank".equals(url)) {
				pageError = false;
			}
			progressBarHor.setVisibility(View.VISIBLE);
			// This URL becomes the host reference for the next shouldOverrideUrlLoading check.
			WebCreditCardActivity.this.url = url;
			if (url.contains("/appErrorAction.htm")
					|| url.contains("NEED_LOGIN")) {
				NorlemexLog.error("web", "服务器通知下线，本地登出");
				layer.signoff();
			}
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			NorlemexLog.info("web", "onPageFinished   url:" + url
					+ "   view.getTitle():" + view.getTitle());
			// The about:blank page loaded after an error finishes with pageError still true, so
			// the spinner, title style and script steps are skipped for it.
			if (!pageError) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				changeTitleStyle(url);
				if (!TextUtils.isEmpty(js)) {
					view.loadUrl("javascript:" + js);
				}
			}
		};

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			NorlemexLog.info("web", "onReceivedError  errCode:" + errorCode
					+ "  description:" + description + "   failingUrl:"
					+ failingUrl);
			pageError = true;
			progressBar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			view.loadUrl("about:blank");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			NorlemexLog.info("web", "onReceivedSslError   error:" + error);
			// Any certificate error cancels the load; the page is never shown.
			handler.cancel();
		}
	};

	/**
	 * Only ONE and TWO wire the finish view to onClick, and only ONE labels the tool view for the
	 * progress query; TWO and NORMAL hide the tool view, and NORMAL also hides the finish view.
	 */
	private void changeTitleStyle(String url) {
		if (Arrays.asList(creditList).contains(url)) {
			if (webViewTitleType != STYLE_TYPE_ONE) {
				webViewTitleType = STYLE_TYPE_ONE;
			}
		} else if (url.endsWith("card.html")) {
			if (webViewTitleType != STYLE_TYPE_NORMAL) {
				webViewTitleType = STYLE_TYPE_NORMAL;
			}
		} else {
			if (webViewTitleType != STYLE_TYPE_TWO) {
				webViewTitleType = STYLE_TYPE_TWO;
			}
		}
		NorlemexLog.info("web", "webViewTitleType   :" + webViewTitleType);

		if (webViewTitleType == STYLE_TYPE_ONE) {
			title_finish = layer.getTitleFinishtextview();
			title_finish.setOnClickListener(this);
			layer.getToolTextView().setText("进度查询");
			layer.getToolTextView().setOnClickListener(this);

		}

		if (webViewTitleType == STYLE_TYPE_TWO) {
			layer.getToolTextView().setVisibility(View.GONE);
			title_finish = layer.getTitleFinishtextview();
			title_finish.setOnClickListener(this);
		}
		if (webViewTitleType == STYLE_TYPE_NORMAL) {
			layer.getToolTextView().setVisibility(View.GONE);
			layer.getTitleFinishtextview().setVisibility(View.GONE);
		}
	}

	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress below 100 shows and updates the bar; 100 hides it.
			if (newProgress == 100) {
				progressBarHor.setVisibility(View.GONE);
			} else {
				progressBarHor.setVisibility(View.VISIBLE);
				progressBarHor.setProgress(newProgress);
			}

		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			NorlemexLog.info("web", "onReceivedTitle title:" + title);
		}
	};

	/**
	 * Called from page script on a WebView background thread, so loadUrl is posted to the main
	 * thread. selects is stored even when address is not an http or https URL and nothing loads.
	 */
	@JavascriptInterface
	public void creditCard(final String address, String selects) {

		NorlemexLog.info("web", "address---" + address + "       selects:---" + selects);
		queueH5Url = selects;
		if (!URLUtil.isNetworkUrl(address)) {
			return;
		}
		AppUtils.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(address);
			}
		});
	}

	/**
	 * Goes back in history only if there is history and the last load did not fail; otherwise it
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack() && !pageError) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// The back text repeats the onBackPressed rule but calls finish directly, while the finish
		// text closes the activity regardless of history.
		switch (v.getId()) {
		case R.id.title_text_back:
			if (webView.canGoBack() && !pageError) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.title_text_finish:
			finish();
			NorlemexLog.info("web", "title_text_finish");
			break;
		case R.id.title_action_tool_tv:
			NorlemexLog.info("web", "title_tv_function");
			// Does nothing until a page has called creditCard with a network URL as its second
			// argument.
			if (queueH5Url != null && URLUtil.isNetworkUrl(queueH5Url)) {
				webView.loadUrl(queueH5Url);
			}
			break;
		default:
			break;
		}
	}

}
