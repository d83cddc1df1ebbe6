/*
 * Builds and runs HTTP calls through HttpClient and routes each result to a ResponseCallback or
 * BitmapCallback. A request comes either from a RequestBuilder or from the deprecated setter-based
 * constructors. buildCall turns method, headers, params and files into a GET or POST builder.
 * execute and loadBitmap then add url, id, tag and timeouts, and store the resulting call so
 * cancel and isRunning can reach it. Response handlers read the UpdateKey and ForcedToUpgrade
 * headers to turn a success into a relogin dialog or an update check, and describeError maps
 * IOExceptions to user messages.
 */
package com.norlemex.android.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.norlemex.android.http.bean.BaseResp;
import com.norlemex.android.http.exception.HttpException;
import com.norlemex.android.http.parser.DataResponseParser;
import com.norlemex.android.http.parser.GsonParser;
import com.norlemex.android.http.util.AppIdProvider;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.lifecycle.ActivityStack;
import com.network.http.client.HttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequest {

    /**
     * Prefix for relative request paths, read each time a request is created; it stays null until
     * setHosts runs.
     */
    public static String baseUrl = null;
    public static String altBaseUrl = null;
    public static String otherBaseUrl = null;

    /**
     * Hosts are resolved in order base, alt, other. A malformed one aborts with
     * IllegalArgumentException, and any host resolved before it in the same call stays assigned.
     */
    public static void setHosts(String appHost, String altHost, String otherHost) {
        try {
            HttpRequest.baseUrl = resolveHost(appHost);
            HttpRequest.altBaseUrl = resolveHost(altHost);
            HttpRequest.otherBaseUrl = resolveHost(otherHost);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("interface host url format is not correct");
        }

        NorlemexLog.debug("Http", "API address is " + HttpRequest.baseUrl);
    }

    private static String resolveHost(String host) throws MalformedURLException {
        URL mbaseurl = new URL(host);
        String tmpProtocol = mbaseurl.getProtocol() + "://";
        String tmpHost = tmpProtocol + mbaseurl.getHost();
        int tmpPort = mbaseurl.getPort();
        tmpHost += (tmpPort == -1 ? "" : ":" + tmpPort);
        String tmpUrl = tmpHost + mbaseurl.getPath();
        NorlemexLog.error("Http", "Temp Url =" + tmpUrl);

        return tmpUrl;
    }

    private String url;
    private String method;
    private Map<String, String> params = new HashMap<>();
    private Map<String, File> files = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    /**
     * requestId is the id handed to HttpClient and to callbacks; timeout is passed unchanged to
     * both readTimeOut and writeTimeOut, including 0.
     */
    private int requestId;
    private Object tag = null;
    private long timeout = 0;

    /**
     * Takes the builder's maps by reference, so later changes made through the builder also change
     * this request.
     */
    HttpRequest(RequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.params = builder.params;
        this.files = builder.files;
        this.headers = builder.headers;
        this.requestId = builder.requestId;
        this.timeout = builder.timeout;
        this.tag = builder.tag;
    }

    @Deprecated
    public HttpRequest(String url, boolean autoAddCommonParams, boolean isGet, Context context) {
        this.method = isGet ? "GET" : "POST";
        // Only URLs starting with http: or https: are used as given; anything else, such as
        // /heartBeat.action, gets baseUrl in front.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            url = HttpRequest.baseUrl + url;
        }
        this.url = url;
    }

    @Deprecated
    public HttpRequest(String url, boolean autoAddCommonParams) {
        this(url, autoAddCommonParams, false);
    }

    @Deprecated
    public HttpRequest(String url, boolean autoAddCommonParams, boolean isGet) {
        this(url, autoAddCommonParams, isGet, null);
    }

    @Deprecated
    public void addParam(String key, String value) {
        // Blank keys and null values are dropped without notice.
        if (!TextUtils.isEmpty(key) && value != null) {
            params.put(key, value);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Deprecated
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Deprecated
    public void addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            headers.put(key, value);
        }
    }

    @Deprecated
    public void addExtra(@Nullable String key, @Nullable Object value) {
    }

    @Deprecated
    public void addFile(String key, File file) {
        // Only the POST branch of buildCall sends files, so GET requests reject them at once.
        if (method.equals("GET")) {
            throw new RuntimeException(method + " Request cannot add file martipart entity");
        }
        this.files.put(key, file);
    }

    /**
     * Most recent call started by execute or loadBitmap. Each start replaces it, so cancel and
     * isRunning see only the latest one.
     */
    private com.network.http.client.request.RequestCall call;

    public void cancel() {
        // Cancels only this request's latest call; cancelTag cancels every call started with the
        // same tag.
        if (call != null) call.cancel();
    }

    public static void cancelTag(Object tag) {
        HttpClient.getInstance().cancelTag(tag);
    }

    public boolean isRunning() {
        // Running means the underlying OkHttp call sits in the shared dispatcher's queued or
        // running list. A request that has never started reports false.
        return call != null && (HttpClient.getInstance().getOkHttpClient().dispatcher().queuedCalls().contains(call.getCall())
                || HttpClient.getInstance().getOkHttpClient().dispatcher().runningCalls().contains(call.getCall()));
    }

    @Deprecated
    public void setShowLoading(boolean showLoading) {
    }

    @Deprecated
    public void setCancelable2(boolean cancelableOnCloseLoading2) {
    }

    public void setCancelable(boolean cancelable) {
        setCancelable2(cancelable);
    }

    public void setShowProgress(boolean showProgress) {
        setShowLoading(showProgress);
    }

    public void setCacheable(boolean cacheable) {
    }

    /** Adds the common parameters (reqTime, appVersion, appId, userId). */
    public HttpRequest setContext(Context context) {
        return addCommonParams(context);
    }

    public HttpRequest addContext(Context context) {
        return addCommonParams(context);
    }

    public void setParams(Map<String, String> params) {
        // Merges into the existing map: keys already present are overwritten and all others are
        // kept.
        this.params.putAll(params);
    }

    public <T> void send(final HttpClient.ResponseCallback<T> callback) {
        execute(callback);
    }

    public <T> void executeWithTag(final HttpClient.ResponseCallback<T> callback) {
        execute(callback);
    }

    public <T> void executeWithTag(final HttpClient.ResponseCallback<T> callback, int requestId) {
        execute(callback, requestId);
    }

    public void sendForBitmap(final HttpClient.BitmapCallback callback, final View view) {
        loadBitmap(callback, view);
    }

    public void download(final HttpClient.BitmapCallback callback, final View view) {
        loadBitmap(callback, view);
    }

    @Deprecated
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /* it may block current thread */
    public Response execute() {

        Response response = null;

        try {
            // Runs on the calling thread. On an IOException the error goes through describeError
            // and null is returned, so callers must check for null.
            call = buildCall().url(url).id(requestId).tag(tag).build().readTimeOut(timeout).writeTimeOut(timeout);
            response = call.execute();
        } catch (IOException e) {
            describeError(e);
        }

        return response;
    }

    public <T> void execute(final HttpClient.ResponseCallback<T> responseCallback) {
        // Uses the field requestId. The two-argument form overrides the id only for the call and
        // the callback, while notifyFailure and retryAfterLogin still report the field.
        execute(responseCallback, requestId);
    }

    public <T> void execute(final HttpClient.ResponseCallback<T> callback, int requestId) {

        call = buildCall().url(url).id(requestId).tag(tag).build().writeTimeOut(timeout).readTimeOut(timeout);

        // The handler's fields carry what parseNetworkResponse learned from the raw response over
        // to onError and onResponse. code stays 0 when no response was parsed.
        com.network.http.client.callback.ParserCallback handle = new com.network.http.client.callback.ParserCallback() {

            boolean needRelogin;
            int code;
            boolean forcedUpgrade;

            @Override
            public Object parseNetworkResponse(Response response, int id) {
                code = response.code();

                // Header checks are skipped for the logout URL, so a logout reply never raises the
                // relogin dialog or the update check.
                if (!TextUtils.isEmpty(url) && !url.contains("/logout.action")) {
                    String updateKey = response.header("UpdateKey");
                    if (!TextUtils.isEmpty(updateKey) && "loginInter".equals(updateKey)) {
                        needRelogin = true;
                    }

                    if (!TextUtils.isEmpty(response.header("ForcedToUpgrade"))) {
                        forcedUpgrade = true;
                    }

                }

                return super.parseNetworkResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, final int id) {
                // An HttpException whose headers include ForcedToUpgrade is handled like a forced
                // upgrade: an empty message plus an update request.
                if (e instanceof HttpException) {
                    Map headers = ((HttpException) e).getHeader();
                    if (headers != null && headers.size() != 0) {
                        if (headers.get("ForcedToUpgrade") != null) {
                            notifyFailure(code, callback);
                            return;
                        }
                    }
                }
                if (callback != null) {
                    String errStr = "未知错误";
                    // Errors that are not IOExceptions keep the fixed unknown-error text.
                    if (e instanceof IOException) {
                        errStr = describeError((IOException) e);
                    }
                    callback.onFailure(id, errStr, code);
                }
            }

            @Override
            public void onResponse(Object response, int id) {
                // Relogin takes priority over forced upgrade. In both cases the callback gets
                // onFailure instead of onSuccess, and the parsed response serves only as the
                // dialog message source.
                if (needRelogin) {
                    retryAfterLogin(response, code, callback);
                } else {
                    if (forcedUpgrade) {
                        notifyFailure(code, callback);
                    } else {
                        if (callback != null) {
                            // Unchecked cast; it holds because the parser set below was given the
                            // callback's own type argument.
                            callback.onSuccess(id, (T) response);
                        }
                    }
                }
            }
        };

        // the parsed type is the type argument of the callback's first generic interface
        Class<?> clazz = ApiResponse.class;
        // The callback's class must list a parameterized interface first, as an anonymous new
        // ResponseCallback<X>() does; otherwise the cast or the index fails. With X as
        // ApiResponse, or with no callback, DataResponseParser is used. Any other X, for example
        // BaseResp, is parsed by GsonParser into that class.
        if (callback != null) {
            Type[] genericInterfaces = callback.getClass().getGenericInterfaces();
            Type[] actualTypeArguments = ((ParameterizedType) genericInterfaces[0]).getActualTypeArguments();
            clazz = (Class<?>) actualTypeArguments[0];
        }

        if (clazz == ApiResponse.class) {
            handle.setResponseClass(ApiResponse.class);
            handle.setParser(new DataResponseParser());
        } else {
            handle.setResponseClass(clazz);
            handle.setParser(new GsonParser());
        }

        // Asynchronous; results arrive through the handler's callback methods.
        call.execute(handle);
    }

    private void notifyFailure(int code, HttpClient.ResponseCallback callback) {
        if (callback != null) {
            callback.onFailure(requestId, "", code, new Object[0]);
        }

        // The update request runs even when callback is null.
        UpdateChecker.getInstance().requestUpdate();
    }

    /**
     * The message is the respMsg of an ApiResponse or a BaseResp, else a fixed text. The callback is
     * told of failure before any dialog appears.
     */
    private void retryAfterLogin(Object response, int code, HttpClient.ResponseCallback callback) {
        String respMsg = "请重新登录";
        if (response instanceof ApiResponse) {
            respMsg = ((ApiResponse) response).respMsg;
        } else if (response instanceof BaseResp) {
            respMsg = ((BaseResp) response).respMsg;
        }

        // loadBitmap passes null here so its caller, already told of the failure, is not told
        // twice.
        if (callback != null) {
            callback.onFailure(requestId, "", code, new Object[0]);
        }

        final BaseActivity currentPage = ActivityStack.getInstance().getCurrentPageUi();
        if (currentPage != null) {
            final Activity activity = currentPage.activity;
            // The page's showingDialog flag stops a second relogin dialog from stacking over an
            // open one. Only the OK button resets the flag, just before onDialogConfirmed runs.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !currentPage.showingDialog) {
                currentPage.showingDialog = true;
                new AlertDialog.Builder(activity).
                        setTitle(R.string.notice).
                        setMessage(respMsg).
                        setCancelable(false).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentPage.showingDialog = false;
                                currentPage.onDialogConfirmed();
                            }
                        }).create().show();
            }
        }
    }

    public void loadBitmap(final HttpClient.BitmapCallback callback, final View view) {
        call = buildCall().url(url).id(requestId).tag(tag).build().writeTimeOut(timeout).readTimeOut(timeout);
        call.execute(new com.network.http.client.callback.BitmapCallback() {

            int code;
            boolean needRelogin;

            @Override
            public Object parseNetworkResponse(Response response, int id) throws IOException {
                return decodeResponse(response, id);
            }

            @Override
            public void onResponse(Object response, int id) {
                if (needRelogin) {
                    // The caller is told of failure directly. Because the response is a Bitmap
                    // rather than ApiResponse or BaseResp, the dialog shows its fixed default
                    // text.
                    if (callback != null) {
                        callback.onFailure(id, "", code);
                    }
                    retryAfterLogin(response, code, null);
                    return;
                }
                onBitmap((Bitmap) response, id);
            }

            // Records the status code and the UpdateKey relogin flag before decoding, because
            // onResponse and onError read them. The body stream and target view go to
            // ImageUtils.decodeSampled. Unlike the JSON path, neither ForcedToUpgrade nor the
            // logout URL is checked here.
            public Bitmap decodeResponse(Response response, int id) throws IOException {
                InputStream is;
                ResponseBody body = response.body();
                is = body.byteStream();

                code = response.code();

                String updateKey = response.header("UpdateKey");
                if (!TextUtils.isEmpty(updateKey) && "loginInter".equals(updateKey)) {
                    needRelogin = true;
                }

                return ImageUtils.decodeSampled(is, view);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (callback != null) {
                    String errStr = "";
                    // Non-IO errors are logged and reported with an empty message.
                    if (e instanceof IOException) {
                        errStr = describeError((IOException) e);
                    } else {
                        com.network.http.client.log.LogSink.e(e.toString());
                    }

                    callback.onFailure(id, errStr, code);
                }
            }

            public void onBitmap(Bitmap response, int id) {
                if (callback != null) {
                    callback.onSuccess(id, response);
                }
            }
        });
    }

    /**
     * Returns null for any method other than GET or POST, so method must be one of those before
     * execute or loadBitmap. Each file is added under its map key with the file's own name.
     */
    private com.network.http.client.builder.OkHttpRequestBuilder buildCall() {
        com.network.http.client.builder.OkHttpRequestBuilder builder = null;
        if ("GET".equals(method)) {
            com.network.http.client.builder.GetBuilder getBuilder = HttpClient.get().headers(headers);
            builder = getBuilder.params(params);
        } else if ("POST".equals(method)) {
            com.network.http.client.builder.PostFormBuilder postBuilder = HttpClient.post().headers(headers);
            builder = postBuilder.params(params);
            for (Map.Entry<String, File> fileEntry : files.entrySet()) {
                ((com.network.http.client.builder.PostFormBuilder) builder).addFile(fileEntry.getKey(), fileEntry.getValue().getName(), fileEntry.getValue());
            }
        }
        return builder;
    }


    ///////////////////////////////////////////////////////////////////////////
    // completing request necessary params
    ///////////////////////////////////////////////////////////////////////////

    @Deprecated
    public HttpRequest addCommonParams(Context context) {
        return addCommonParams(context, false);
    }

    @Deprecated
    public HttpRequest addCommonParams(Context context, boolean checkSum) {
        return addCommonParams(context, checkSum, false);
    }

    /**
     * Adds reqTime, appVersion and appId through addParam, which drops null values, plus userId
     * when a user is logged in. With checkSum and a session, it also sends a per-session reqNo
     * counter.
     */
    @Deprecated
    public HttpRequest addCommonParams(Context context, boolean checkSum, boolean relogin) {
        String now = DateUtils.COMPACT_DATE_TIME_FORMAT.format(new Date());
        this.addParam("reqTime", now);

        String userAgent = MainApp.getUserAgent();
        this.addParam("appVersion", userAgent);

        String appId = AppIdProvider.getAppId();
        this.addParam("appId", appId);

        Session2 session = MainApp.getInstance().getCurrentUser();
        if (session != null) {
            this.addParam("userId", session.getString("username"));
        }

        // context must be non-null and its application must be a MainApp, or this line throws.
        Session2 sessionCheck = ((MainApp) context.getApplicationContext()).getCurrentUser();
        if (sessionCheck != null && checkSum) {
            int reqNo = sessionCheck.getInt("reqNo", 1);

            this.addParam("reqNo", String.valueOf(reqNo));
            NorlemexLog.error("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   reqNo（放入Param的）:" + reqNo);

            // With relogin, the number and time sent now are saved before the counter moves on.
            if (relogin) {
                sessionCheck.setAttribute("lastReqNo", String.valueOf(reqNo));
                sessionCheck.setAttribute("lastReqTime", now);
                NorlemexLog.error("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam    SESSION_LAST_REQNO:" + sessionCheck.getString("lastReqNo") + "    SESSION_LAST_REQTIME:"
                        + sessionCheck.getString("lastReqTime"));
            }

            // Keeps the counter in 1..999999: 5 becomes 6, and 999999 wraps to 999999 % 999999 + 1
            // = 1.
            reqNo = (reqNo % 999999) + 1;// 模max+1
            NorlemexLog.error("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   reqNo（累加之后的）:" + reqNo);
            sessionCheck.setAttribute("reqNo", reqNo);

            NorlemexLog.error("4testCheckSum", this.getClass().getSimpleName() + "-------   autoCompleteParam   SESSION_REQNO_KEY:" + sessionCheck.getInt("reqNo", 1));
        }

        return this;
    }

    /**
     * The first matching branch wins, so the check for an IllegalStateException cause runs before
     * the SSL, parse and HttpException checks. For any other exception, a message of Canceled or
     * Socket closed yields Canceled, and any other message, or none, yields the unknown-error
     * text.
     */
    private final String describeError(IOException e) {

        String errStr = "未知错误";

        if (e instanceof SocketTimeoutException) {
            errStr = "连接超时，如果频繁出现，请检查网络";
        } else if (e instanceof UnknownHostException || e instanceof ConnectException) {
            errStr = "无法连接到服务器";
        } else if (e instanceof ProtocolException) {
            errStr = "连接服务失败，请更新您的客户端";
        } else if (e.getCause() instanceof IllegalStateException) {
            errStr = "数据内容无法重复获取，可能需要重启手机";
        } else if (e instanceof SSLPeerUnverifiedException) {
            errStr = "无法验证服务器证书，请联系客服";
        } else if (e instanceof SSLHandshakeException) {
            errStr = "服务器证书验证失败，请联系客服";
        } else if (e instanceof com.network.http.client.exception.ResponseParseException) {
            errStr = "系统异常，请稍后再试";
        } else if (e instanceof HttpException) {
            errStr = ((HttpException) e).getMessage();
        } else if (e.getMessage() != null) {
            String message = e.getMessage();
            if (!"Canceled".equals(message)) {
                if (!"Socket closed".equals(message)) {
                    errStr = "未知错误";
                } else {
                    errStr = "Canceled";
                }
            } else {
                errStr = "Canceled";
            }
        }

        Log.e("Http", "processIOExceptionCallback: " + e.getClass().getName() + "    " + e.getMessage());
        return errStr;
    }

}
