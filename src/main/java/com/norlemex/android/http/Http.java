/*
 * Builds, signs and sends the app's API requests, turns each JSON reply into a Resp, and keeps the
 * login session alive from a Handler. init must run first: it fixes BASE_URL, which each
 * constructor prefixes to the request path, creates the shared KeepAliveHandler and installs
 * SigningCallback as the hook of the default HttpManager. The constructor stores needSession in
 * the request options, and SigningCallback reads it back to choose the headers. autoCompleteParam
 * fills the time, version and serial-number parameters from the shared login session. The
 * keepalive chain reschedules itself through scheduleKeepAlive until a heartbeat is refused or the
 * login session changes.
 */
package com.norlemex.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.norlemex.android.http.interceptor.RequestSigningInterceptor;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.MacUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.utils.JSONObjectExt;
import com.norlemex.android.utils.Logger;
import com.norlemex.android.utils.SessionManager;
import com.norlemex.android.utils.TimeUtils;
import com.galterix.android.http.Config;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.Options;
import com.galterix.android.http.Request;
import com.squareup.okhttp.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Http extends Request<Resp> {

	private static final String TAG = "Http";
	public final static boolean isDebug = false;

	public static final int SESSION_KEEPALIVE = 1;
	public static final int IC_INIT_NOTIFY = 2;

	public static final String SESSION_LAST_REQNO = "lastReqNo";// 最后一次有效请求的reqno
	public static final String SESSION_LAST_REQTIME = "lastReqTime";// 最后一次有效请求的reqtime
	/** 请求流水号 */
	public static final String SESSION_REQNO_KEY = "reqNo";
	public static String SESSION_OP_TYPE = "op_type";
	public static final String SESSION_LAST_TRANSTIME = "lastTransTime";

	/**
	 * 未提交原因：类型
	 */
	public final static String SESSION_REASON_TYPE = "reasonType";
	/**
	 * 未提交原因：账户信息
	 */
	public final static String SESSION_FAIL_REASON_ACCOUNT = "3";
	/**
	 * 未提交原因：身份信息
	 */
	public final static String SESSION_FAIL_REASON_ID = "2";

	/**
	 * 	是否已签约
	 */
	public static final String SESSION_IS_SIGNINED = "isSigned";
	public static final String SESSION_USERNAME = "username";
	public static final String SESSION_NAME = "name";
	public static final String SESSION_QUICK_PAY = "quick";

	public static final String UNREAD_COUNT = "unReadCount";
	public static final String SESSION_POS_STATUS = "posStatus";

	public static final String SESSION_MCC_ID= "mccId";
	/**
	 * 	费率
	 */
	public static final String SESSION_FEERATE = "feeRate";
	/**
	 * 	附加费率
	 */
	public static final String SESSION_MERCHANTADDFEERATE = "merchantAddFeeRate";
	/**
	 * 是否为秒到商户
	 */
	public static final String SESSION_ISMERCHANTD0 = "isMerchantD0";

	/**
	 * 是否为代理商户
	 */
	public static final String SESSION_AGENCYTRADE = "agencyTrade";

	public static final String SESSION_MERCHANT_STATUS = "merchantStatus";
	public static final String SESSION_MERCHANT_REASON = "merchantReason";
	public static final String SESSION_MERCHANTFEERATE = "merchantFeeRate";
	public static final String SESSION_IS_POS_MERCHANT = "isPosMerchant";
	public final static String SESSION_IS_MOBILE_MERCHANT = "isMobileMerchant";
	public final static String SESSION_PERFECT_BILL = "perfectBill";
	public final static String SESSION_REAL_STATUS = "realStatus";
	public static final String SESSION_ID_NUMBER = "identityCard";
	public final static String SESSION_SIGNATURE_STATUS = "signatureStatus";
	public final static String SESSION_PERFECT_BILLBLACK_STATUS = "perfectBillBlackStatus";
	public final static String SESSION_ACCOUNT_STATUS = "accountStatus";

	public static final String SESSION_ACCOUNT_D0_STATUS = "accountD0Status";
	public static final String SESSION_KSNNO = "ksnNo";
	public static final String SESSION_DEVICETYPE = "deviceType";
	public static final String SESSION_MCC_LIST = "mccList";
	public static final String SESSION_STARTTIME = "startTime";
	public static final String SESSION_ENDTIME = "endTime";
	public static final String SESSION_REAL_REASON = "realReason";
	public static final String SESSION_SIGNATURE_REASON = "signatureReason";
	public static final String SESSION_ACCOUNT_REASON = "accountReason";
	public static final String SESSION_STROKE_NUMBER = "strokeNumber";
	public static final String SESSION_ISHOLIDAY = "isHoliday";
	public static final String SESSION_MERCHANTTRADESTATUS = "merchantTradeStatus";
	public static final String SESSION_TARGET_DEVICE = "targetDevice";
	public static final String SESSION_JISHIFU_SECOND_FEERATE = "d0SecondFeeRate";
	public static final String SESSION_JISHIFU_D0SECONDMINSETTLEAMOUNT = "d0SecondMinSettleAmount";

	/**
	 * 结算账户D0状态
	 */
	public static final String SESSION_D0_HEAD_ID_REASON = "handIdCardReason";
	public static final String SESSION_D0_ACCOUNT_REASON = "d0AccountReason";
	// 是否D0含有未认证
	public static final String SESSION_D0_NEVER_SUBMITTED = "d0AllUnsubmit";
	// 是否D0认证审核中
	public static final String SESSION_D0_VERIFICATION_REVIEWING = "d0Reviewing";
	// D0是否都已经认证过
	public static final String SESSION_D0_ALL_PASSED = "d0AllPassed";
	// 失败原因
	public static final String SESSION_D0_APPLY_FAIL_INFO = "failReason";
	/**
	 * 结算账户T1状态
	 */
	// 是否为T1 最先认证信息
	public static final String SESSION_T1_AUTH_HAS_PASSED = "T1AuthFirstPass";
	// 是否都没有提交过
	public static final String SESSION_T1_NEVER_SUBMITTED = "t1AllUnsubmit";
	// 是否有未提交的
	public static final String SESSION_T1_HAVE_ONE_UNSUBMIT = "t1HaveOneUnSubmit";
	// 是否有审核中
	public static final String SESSION_T1_HAVE_ONE_REVIEWING = "t1HaveOneReviewing";
	// 是否审核中
	public static final String SESSION_T1_VERIFICATION_REVIEWING = "t1Reviewing";
	// 是否都已经认证过
	public static final String SESSION_T1_ALL_PASSED = "t1AllPassed";

	public static int UNREAD_COUNT_NOT_EXIST_IN_HTTP_HEAD = -1;
	public static int HEAD_NOT_EXIST_IN_HTTP = -2;
	public static int UNREAD_COUNT_NOT_EXIST_IN_SESSION = -3;
	public static String LOGIN_LOCATION = "LOGIN_LOCATION";

	public static final String STATUS = "status";

	public static final String MIN_SESSION_KEEPALIVE_IN_SEC_KEY = "min_session_keepalive_timeout_in_sec";

	/**
	 * Options passed with every request made through the overloads below; holds needSession plus
	 * any entries added by setAsyncOption.
	 */
	private final Options opt = new Options();

	private final boolean validSession;

	/**
	 * Single shared handler set by init; scheduleKeepAlive and ICInitialized dereference it, so
	 * calling them before init throws NullPointerException.
	 */
	private static KeepAliveHandler keepAliveHandler;

	/**
	 * API Base URL
	 */
	public static String BASE_URL = null;
	/**
	 * H5绑定POS的域名地址
	 */
	public static String H5_BIND_POS_BASE_URL = null;
	/**
	 * Update URL
	 */
	public static String UPDATE_URL = null;

	public static void init(
		final String httpBaseUrl, final String h5BindPosBaseUrl, String updateUrl, MainApp main) {
		// Binds the keepalive handler to the calling thread's Looper, so this overload belongs on
		// a thread that has one, such as the main thread.
		init(httpBaseUrl, h5BindPosBaseUrl, updateUrl, Looper.myLooper(), main);
	}

	public static void init(
		final String httpBaseUrl, final String h5BindPosBaseUrl, String updateUrl, Looper looper, MainApp main) {
		try {
			// A malformed URL raises IllegalArgumentException, so the handler and HttpManager are
			// not set up; URLs assigned before the failing one stay assigned.
			BASE_URL = getStandardUrl(httpBaseUrl);
			H5_BIND_POS_BASE_URL = getStandardUrl(h5BindPosBaseUrl);
			UPDATE_URL = getStandardUrl(updateUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("interface host url format is not correct");
		}
		keepAliveHandler = new KeepAliveHandler(looper, main);
		HttpManager.createDefaultHttpManager(new SigningCallback(main), main);
		Logger.d(TAG, "API address is " + BASE_URL);
	}

	/**
	 * Rebuilds the URL from protocol, host, optional port and path only, so user info, query and
	 * fragment are dropped; getPort() is -1 when no port is named, which adds nothing, while port
	 * 8080 adds ":8080". The path is kept as is, and each request path is appended directly after
	 * it.
	 */
	private static String getStandardUrl(String HTTPBaseUrl) throws MalformedURLException{
		URL url = new URL(HTTPBaseUrl);
		String temp = url.getProtocol();
		temp = temp + "://";
		temp = temp + url.getHost();
		temp = temp + (url.getPort() == -1 ? "" : ":" + url.getPort());
		temp = temp + (url.getPath());
		Logger.e(TAG, "Temp Url =" + temp);
		return temp;
	}

	/**
	 * Forms the full URL by plain concatenation, so BASE_URL must be set by init first or the
	 * string starts with "null". needSession goes into the options, where
	 * SigningCallback.onRequest reads it to decide on the session header.
	 */
	public Http(String path, boolean needSession, boolean isGet) {
		super(BASE_URL + path, isGet);
		validSession = needSession;
		opt.put("needSession", Boolean.valueOf(validSession));
	}

	public Http(String path, boolean needSession) {
		this(path, needSession, false);
	}

	/**
	 * 设置异步请求选项
	 */
	public void setAsyncOption(String key, Object value) {
		// Empty keys and null values are dropped silently rather than stored.
		if (!TextUtils.isEmpty(key) && value != null) {
			opt.put(key, value);
		}
	}

	public boolean request() throws ParseException {
		return request(opt);
	}

	/**
	 * Source of the request id when the caller gives none; ids are random, so two requests may
	 * share one.
	 */
	private static Random rand = new Random();

	public Thread asyncRequest(ResponseListener<Resp> listener) {
		return asyncRequest(listener, rand.nextInt(), opt);
	}

	public Thread asyncRequest(ResponseListener<Resp> listener, int requestId) {
		return asyncRequest(listener, requestId, opt);
	}

	public Thread asyncRequest(
		ResponseListener<Resp> listener, int requestId, Object... args) {
		return asyncRequest(listener, requestId, opt, args);
	}

	public Thread asyncDownloadImage(ResponseImageListener imageListener, View view) {
		return asyncDownloadImage(imageListener, rand.nextInt(), opt, view);
	}

	/**
	 * 自动生成 reqTime（请求时间）请求参数
	 *
	 * @param context 上下文
	 */
	public Http autoCompleteParam(Context context) {
		return autoCompleteParam(context, false);
	}

	/**
	 * 自动生成 reqTime（请求时间）、请求参数
	 *
	 * @param context 上下文
	 * @param isReqNo 是否自动生成流水号
	 */
	public Http autoCompleteParam(Context context, boolean isReqNo) {
		return autoCompleteParam(context, isReqNo, false);
	}

	/**
	 * 自动生成 reqTime（请求时间）、请求参数
	 *
	 * @param context 上下文
	 * @param isReqNo 是否自动生成流水号
	 * @param isTrade 是否是交易请求
	 */
	public Http autoCompleteParam(Context context, boolean isReqNo, boolean isTrade) {
		// reqTime is formatted once and reused for both the parameter and, on trade requests, the
		// stored last request time, so the two always match.
		String reqTime = TimeUtils.DATETIME.format(new Date());
		setParam("reqTime", reqTime);
		Logger.e("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   reqTime（放入Param的）:" + reqTime);
		setParam("appVersion", MainApp.getAppVersion());

		// The cast requires the application object to be a MainApp; the session is only used when
		// isReqNo is set.
		Session2 session = ((MainApp) context.getApplicationContext()).getLoginSession();
		if (isReqNo) {
			// The serial number starts at 1 when the session holds none; the value sent is the
			// stored one, and only afterwards is the next number written back.
			int reqNo = session.getInt(SESSION_REQNO_KEY, 1);
			setParam(SESSION_REQNO_KEY, String.valueOf(reqNo));
			Logger.e("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   " +
				"reqNo（放入Param的）:" + reqNo);

			// Trade requests also record the number and time they actually used, before the
			// counter advances.
			if (isTrade){
				session.put(SESSION_LAST_REQNO, String.valueOf(reqNo));
				session.put(SESSION_LAST_REQTIME, reqTime);
				Logger.e("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam    " +
					"SESSION_LAST_REQNO:" + session.getString(SESSION_LAST_REQNO) +
					"    SESSION_LAST_REQTIME:" + session.getString(SESSION_LAST_REQTIME));
			}

			// Worked values: 41 becomes 42, and 999999 becomes 0 + 1 = 1.
			reqNo = reqNo % 999999 + 1;     //流水号保证 1~999999
			Logger.e("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   " +
				"reqNo（累加之后的）:" + reqNo);
			session.put(SESSION_REQNO_KEY, reqNo);
			Logger.e("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   " +
				"SESSION_REQNO_KEY:" + session.getInt(SESSION_REQNO_KEY, 1));
		}

		return this;
	}

	public Map<String, String> getParams() {
		return super.getParam();
	}

	/**
	 * Checksum input is built by MacUtils from the current parameters, so it must be taken after
	 * every setParam and autoCompleteParam call that should be covered; the V1 variant below also
	 * takes the caller's mac value.
	 */
	public byte[] getChecksumBlock() {
		return MacUtils.buildKeyBytes(getParam(), 8);
	}

	public String getChecksumBlockForV1(String mac) {
		return MacUtils.buildV1MacData(getParam(), mac);
	}

	/**
	 * Clears any pending keepalive and schedules a fresh one at the default delay.
	 */
	public static void scheduleKeepAlive() {
		keepAliveHandler.scheduleKeepAlive();
	}

	/**
	 * Posts IC_INIT_NOTIFY to the handler's looper, which sends the download-finished notice only
	 * if a login session exists when the message is handled.
	 */
	public static void ICInitialized() {
		keepAliveHandler.sendEmptyMessage(IC_INIT_NOTIFY);
	}

	@Override
	protected Resp parse(String content) throws ParseException {
		try {
			JSONObject json = new JSONObject(content);
			return new Resp(JSONObjectExt.wrap(json));
		} catch (JSONException e) {
			Logger.e(TAG, "content:" + content);
			throw new ParseException(e);
		}
	}

	/**
	 * Hooks of the default HttpManager. Each request goes out signed with the app's work key (the
	 * headers of RequestSigningInterceptor; a request without session fetches the key when none is
	 * held), with the session header when it needs the login session. An UpdateKey reply ends the
	 * login session.
	 */
	private static final class SigningCallback implements HttpManager.CustomHttpCallback {

		private final MainApp app;

		private SigningCallback(MainApp app) {
			this.app = app;
		}

		@Override
		public void onRequest(com.squareup.okhttp.Request.Builder builder, Options ops) {
			// Missing options count as not needing the session.
			boolean needSession = ops != null && ops.getBoolean("needSession", false);
			HashMap<String, String> headers = RequestSigningInterceptor.getAuthHeaders();
			// Only requests without session fetch a key on demand; a session request with no key
			// held goes out with just the session header.
			if (headers == null && !needSession) {
				new RequestSigningInterceptor().requestSecretKey(null);
				headers = RequestSigningInterceptor.getAuthHeaders();
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					// builder.header replaces any header of the same name already set.
					builder.header(header.getKey(), header.getValue());
				}
			}
			// The session header is skipped when no session id is held, even for requests that
			// need one.
			if (needSession && app.getSessionId() != null) {
				builder.header(MainApp.sessionHeaderName, app.getSessionId());
			}
		}

		@Override
		public void onResponse(Response response, Options ops) {
			// response.header returns null when the header is absent, and TextUtils.isEmpty treats
			// null and "" alike, so only a non-empty UpdateKey with a live session ends that
			// session.
			if (!TextUtils.isEmpty(response.header("UpdateKey")) && app.getSessionId() != null) {
				Logger.d(TAG, "session ended by the server");
				SessionManager.delSession(app.getSessionId());
			}
		}
	}

	/**
	 * Handles two messages on the looper given to init: SESSION_KEEPALIVE, whose obj is the delay
	 * in milliseconds it was scheduled with, and IC_INIT_NOTIFY. Keepalive is a chain in which
	 * each heartbeat reply schedules the next one.
	 */
	private static final class KeepAliveHandler extends Handler {

		private final MainApp app;
		private final long minSessionKeepAliveTimeout;

		private KeepAliveHandler(Looper looper, MainApp main) {
			super(looper);
			this.app = main;
			// configured in seconds, kept in milliseconds
			minSessionKeepAliveTimeout = Config.getInt(MIN_SESSION_KEEPALIVE_IN_SEC_KEY, main) * 1000L;
		}

		@Override
		public void handleMessage(Message msg) {
			// Read on each message, so a logout between scheduling and delivery makes both cases
			// do nothing.
			Session2 session = app.getLoginSession();
			switch (msg.what) {
				case SESSION_KEEPALIVE:
					if (session != null) {
						log("login session keep alive sent");
						final String sid = session.getSessionId();
						// The cast holds because sendDelayed stores the delay as the message
						// object, autoboxed to Long.
						final long time = (Long) msg.obj;
						// The heartbeat is a GET that needs the session; the isKeepAlive option
						// marks it in its options.
						Http http = new Http("/heartBeat.action", true, true);
						http.setDebug(isDebug);
						http.setParam("appVersion", MainApp.getAppVersion());
						http.setAsyncOption("isKeepAlive", true);
						http.asyncRequest(new Request.ResponseListener<Resp>() {
							@Override
							public void onResp(int id, Resp resp, Object... param) {
								if (resp.success) {
									log("RESET session expired time on successful responding~");
									// bump session expired time
									SessionManager.getSession(sid, true);
									scheduleKeepAlive();
								} else {
									log("REMOVE SESSION, session expired");
									SessionManager.delSession(sid);
								}
							}

							@Override
							public void onErr(int msgID, String err, int code, Object... param) {
								// Network errors retry at half of this attempt's delay, raised to
								// the configured minimum: with a 60 s minimum, a 600 s delay
								// retries after 300 s, and a 90 s delay after 60 s instead of 45
								// s.
								long delay = time / 2;
								delay = delay > minSessionKeepAliveTimeout ? delay : minSessionKeepAliveTimeout; // not below the minimum timeout
								// Reference comparison: it retries only while the session for sid
								// is still the current login session, so a logout or new login
								// ends this chain.
								if (SessionManager.getSession(sid, false) == app.getLoginSession()) {
									log("keepalive error = " + err);
									scheduleKeepAlive(delay);
								}
							}
						});
					}
					break;
				case IC_INIT_NOTIFY:
					if (session != null) {
						log("login ic downloaded notify sent");
						// The download-finished notice is a POST needing the session; its outcome
						// is only logged, with no retry.
						Http http = new Http("/downloadFinished.action", true);
						http.setParam("appVersion", MainApp.getAppVersion());
						http.setDebug(isDebug);
						http.asyncRequest(new Request.ResponseListener<Resp>() {
							@Override
							public void onResp(int id, Resp resp, Object... param) {
								if (resp.success) {
									log("NOTIFY IC CALLBACK success~");
								} else {
									log("NOTIFY IC CALLBACK failure~");
								}
							}

							@Override
							public void onErr(int msgID, String err, int code, Object... param) {
								log("NOTIFY IC CALLBACK connect err=" + err);
							}
						});
					}
					break;
			}
		}

		private void scheduleKeepAlive() {
			// -1 selects the default delay computed below.
			scheduleKeepAlive(-1);
		}

		private void scheduleKeepAlive(long time) {
			Session2 session = app.getLoginSession();
			// Removing first keeps a single queued keepalive; with no login session the removal
			// alone stops the chain.
			keepAliveHandler.removeMessages(SESSION_KEEPALIVE);
			if (session != null) {
				// A negative time means half of the value getLastActiveTime returns, e.g.
				// 1,200,000 ms gives 600,000 ms; the chosen delay also becomes the message object
				// for a later error retry.
				time = time < 0 ? session.getLastActiveTime() / 2 : time /* session expired time */;
				log("Reschedule keep alive in " + time / 1000 + "s~");
				sendDelayed(SESSION_KEEPALIVE, time, time);
			}
		}

		/**
		 * obj travels with the message so handleMessage can read back the delay it was sent with.
		 */
		private void sendDelayed(int what, Object obj, long expired) {
			Message msg = obtainMessage(what, obj);
			sendMessageDelayed(msg, expired);
		}

		private void log(String msg) {
			Logger.d(TAG, msg);
		}
	}
}
