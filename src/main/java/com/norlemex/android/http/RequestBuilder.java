/*
 * Collects url, method, params, headers, tag, request id and timeout through chained setters, then
 * hands itself to HttpRequest in build. build also stamps the common parameters and supplies a
 * request id when none was set.
 */
package com.norlemex.android.http;

import android.text.TextUtils;

import com.norlemex.android.http.util.AppIdProvider;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.Session2;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestBuilder {
    private static String TAG = RequestBuilder.class.getSimpleName();


    protected String url;
    protected String method;
    protected Map<String, String> params = new HashMap<>();
    protected Map<String, File> files = new HashMap<>();
    protected Map<String, String> headers = new HashMap<>();
    protected int requestId;
    protected Object tag = null;
    protected long timeout = 0;

    public RequestBuilder setUrl(String url) {
        // Relative paths get HttpRequest.baseUrl as read at this moment, so setHosts should
        // already have run.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            url = HttpRequest.baseUrl + url;
        }
        this.url = url;
        return this;
    }

    public RequestBuilder usePost() {
        this.method = "POST";
        return this;
    }

    public RequestBuilder useGet() {
        this.method = "GET";
        return this;
    }

    /**
     * Empty keys and null values are ignored.
     */
    public RequestBuilder addParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            params.put(key, value);
        }
        return this;
    }

    public RequestBuilder addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public RequestBuilder setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestBuilder setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    public RequestBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpRequest build() {
        // usePost or useGet must be called first; with method unset this line throws
        // NullPointerException.
        if (method.equals("GET") && files.size() != 0) {
            throw new RuntimeException(method + " Request cannot add file multipart entity");
        }

        String now = DateUtils.COMPACT_DATE_TIME_FORMAT.format(new Date());
        // Written with put, so these overwrite same-named params and may store null values. userId
        // is added only when there is a current session.
        params.put("reqTime", now);

        String userAgent = MainApp.getUserAgent();
        params.put("appVersion", userAgent);

        String appId = AppIdProvider.getAppId();
        params.put("appId", appId);

        Session2 session = MainApp.getInstance().getCurrentUser();
        if (session != null) {
            params.put("userId", session.getString("username"));
        }


        // A non-positive id is replaced by Random.nextInt(), which spans the whole int range, so
        // the new id may itself be zero or negative.
        if (requestId <= 0) {
            requestId = new Random().nextInt();
        }

        return new HttpRequest(this);
    }
}
