/*
 * Updates the app's session state from each response: requests pass through onRequest unchanged.
 * onResponse invalidates the app session when UpdateKey is loginInter or loginOutside. Any other
 * response, except heartbeats, marks an existing session active, restarts SessionKeepAlive and
 * copies the posStatus header into the session. The token from RequestSigningInterceptor is only
 * logged.
 */
package com.norlemex.android.http.interceptor;

import android.text.TextUtils;

import com.norlemex.android.http.SessionKeepAlive;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用于获取,保存更新S_ID.
 */
public class SessionInterceptor implements Interceptor {
    private final String TAG = SessionInterceptor.class.getSimpleName();
    private static String sid = "";

    public SessionInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return onResponse(chain, chain.proceed(onRequest(chain, chain.request())));
    }

    public Request onRequest(Chain chain, Request request) {
        return request;
    }

    public Response onResponse(Chain chain, Response response) {
        String oldSid = MainApp.getInstance().getSessionId();
        String newSid = RequestSigningInterceptor.getToken();
        // Logs only whether each id is present, not the ids.
        NorlemexLog.debug(TAG, "onResponse newSid set: " + (newSid != null) + " oldSid set: " + (oldSid != null));
        String updateKey = response.header("UpdateKey");
        if (!TextUtils.isEmpty(updateKey)) {
            // Both known values invalidate the app session the same way; an unknown value does
            // nothing.
            if ("loginInter".equalsIgnoreCase(updateKey)) {
                if (oldSid != null) {
                    SessionManager.invalidate(oldSid);
                }
            } else if ("loginOutside".equalsIgnoreCase(updateKey)) {
                if (oldSid != null) {
                    SessionManager.invalidate(oldSid);
                }
            }
        } else if (!chain.request().url().toString().contains("/heartBeat.action")
                && !TextUtils.isEmpty(oldSid)) {
            SessionManager.setActive(oldSid, true);
            SessionKeepAlive.restart();
            Session2 session = MainApp.getInstance().getSession();
            if (session != null) {
                String posStatus = response.header("posStatus");
                if (!TextUtils.isEmpty(posStatus)) {
                    // A non-numeric posStatus throws NumberFormatException out of onResponse.
                    session.put("posStatus", Integer.valueOf(Integer.valueOf(posStatus)));
                }
            }
        }

        return response;
    }
}
