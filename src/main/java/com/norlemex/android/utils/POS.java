package com.norlemex.android.utils;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.Http;
import com.norlemex.android.http.Resp;
import com.norlemex.android.http.interceptor.RequestSigningInterceptor;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.SessionHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The old generation's session and sign-in results: SessionHelper under the old names, for the
 * replies of the old Http.
 */
public class POS {

    /** 认证审核状态 (the values of SessionHelper.AuthStatus). */
    public enum Status {
        UNSUBMIT, SUBMITTED, VERIFIED, INVALID, SUSPEND
    }

    /**
     * Opens the login session under the signing token the login went out with, keeps what the
     * login reply holds in it and starts the keep-alive.
     */
    public static void login(Resp resp, MainApp app, String username) {
        String sessionId = RequestSigningInterceptor.getToken();
        SessionManager.newSession(sessionId, MainApp.sessionExpiredTime * 1000L);
        app.setCurrentUrl(sessionId);
        SessionHelper.saveSession(toApiResponse(resp), app, username);
        Http.scheduleKeepAlive();
    }

    public static boolean parserForSign(Resp resp, MainApp app, UILayer ui, Runnable mustRun, Runnable runOnSuccess) {
        return SessionHelper.handleSignResult(toApiResponse(resp), app, (BaseActivity) ui, mustRun, runOnSuccess);
    }

    public static boolean parserForSign(Resp resp, MainApp app, UILayer ui, Runnable mustRun, Runnable runOnSuccess,
            boolean isPay) {
        return SessionHelper.handleSignResult(toApiResponse(resp), app, (BaseActivity) ui, mustRun, runOnSuccess, isPay);
    }

    /** The review state at index + offset of SessionHelper.STATUS_KEYS, null without a session. */
    public static Status fetchStatusAccordingToPossition(int index, int offset, UILayer ui) {
        SessionHelper.AuthStatus status = SessionHelper.getAuthStatusAt(index, offset, (BaseActivity) ui);
        return status == null ? null : Status.valueOf(status.name());
    }

    private static ApiResponse toApiResponse(Resp resp) {
        try {
            return new ApiResponse(JsonObjectWrapper.wrap(new JSONObject(resp.json.toString())));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
