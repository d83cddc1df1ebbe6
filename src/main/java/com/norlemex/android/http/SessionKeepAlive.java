/*
 * Runs a heartbeat loop on a main-thread Handler while a user session exists. Message 1 sends a
 * GET to /heartBeat.action. A successful reply refreshes the session and schedules the next beat
 * at half the session's getLastActiveTime value. An unsuccessful reply removes the session without
 * scheduling another beat, and a network failure retries after half the previous delay, never
 * below a configured minimum. Message 2 posts /downloadFinished.action once and only logs the
 * result, and start, restart and stop control message 1 alone.
 */
package com.norlemex.android.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;

public class SessionKeepAlive {

    private static String TAG = SessionKeepAlive.class.getSimpleName();

    /**
     * Created during class initialization, which also reads the minimum interval through
     * MainApp.getInstance(), so the app instance must exist before this class is first used.
     */
    private static KeepAliveHandler handler = new KeepAliveHandler(Looper.getMainLooper());

    public static void start() {
        handler.scheduleDefault();
    }

    public static void restart() {
        stop();
        start();
    }

    public static void stop() {
        if (handler != null) {
            // Only pending keep-alive messages are dropped; a queued download notice still runs.
            handler.removeMessages(1);
        }
    }

    public static void notifyDownloadFinished() {
        // Sent at once. Nothing is posted if no user is logged in when the message is handled.
        handler.sendEmptyMessage(2);
    }

    private static final class KeepAliveHandler extends Handler {

        /**
         * Configured in seconds and stored in milliseconds: 30 becomes 30000.
         */
        private final long minIntervalMs = com.network.http.client.ConfigUtils.getInt("min_session_keepalive_timeout_in_sec",
                MainApp.getInstance()) * 1000L;

        private KeepAliveHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read when the message is handled, not when it was queued.
            final Session2 session2 = MainApp.getInstance().getCurrentUser();

            switch (msg.what) {
                case 1:
                    // With no current user, nothing is sent and no further beat is queued, which
                    // ends the loop.
                    if (session2 != null) {
                        logDebug("login session keep alive sent");
                        // The session id and the delay behind this beat are captured for callbacks
                        // that run later; obj is the Long delay set by scheduleNext.
                        final String tempSession2ID = session2.getSessionId();
                        final long timeToLive = (Long) msg.obj;

                        HttpRequest httpRequest = new HttpRequest("/heartBeat.action", true, true);
                        httpRequest.addParam("appVersion", MainApp.getUserAgent());
                        httpRequest.addExtra("isKeepAlive", true);

                        httpRequest.execute(new com.network.http.client.HttpClient.ResponseCallback<ApiResponse>() {

                            @Override
                            public void onSuccess(int reqid, ApiResponse response, Object... tag) {
                                if (response.success) {
                                    // keep alive successfully, reschedule another check~
                                    logDebug("RESET session expired time on successful responding~");

                                    SessionManager.getSession(tempSession2ID, true);
                                    scheduleDefault();
                                } else {
                                    logDebug("REMOVE SESSION, session expired");
                                    SessionManager.removeSession(tempSession2ID);
                                }
                            }

                            @Override
                            public void onFailure(int reqid, String errorMessage, int errorCode, Object... tag) {
                                // Backoff: each failure halves the last delay, with minIntervalMs
                                // as the floor. For example, 300000 ms with a 60000 ms floor gives
                                // 150000, then 75000, then 60000 from then on.
                                long backTimeout = timeToLive / 2;
                                backTimeout = (backTimeout > minIntervalMs) ? backTimeout : minIntervalMs;

                                Session2 currentSession2 = SessionManager.getSession(tempSession2ID,
                                        false);
                                // Reschedules only if the session found by the captured id is the
                                // same object as the current user; otherwise no further beat is
                                // queued.
                                if (currentSession2 == MainApp.getInstance().getCurrentUser()) {
                                    logDebug("keepalive error = " + errorMessage);
                                    scheduleNext(backTimeout);
                                }
                            }
                        });
                    }
                    break;

                case 2:
                    if (session2 != null) {
                        logDebug("login ic downloaded notify sent");
                        HttpRequest httpRequest = new HttpRequest("/downloadFinished.action", true);
                        httpRequest.addParam("appVersion", MainApp.getUserAgent());
                        httpRequest.setCancelable2(false);
                        httpRequest.execute(new com.network.http.client.HttpClient.ResponseCallback<ApiResponse>() {
                            @Override
                            public void onSuccess(int reqid, ApiResponse response, Object... tag) {
                                if (response.success) {
                                    logDebug("NOTIFY IC CALLBACK success~");
                                } else {
                                    logDebug("NOTIFY IC CALLBACK failure~");
                                }

                            }

                            @Override
                            public void onFailure(int reqid, String errorMessage, int errorCode, Object... tag) {
                                logDebug("NOTIFY IC CALLBACK connect err=" + errorMessage);
                            }
                        });

                    }
                    break;
            }
        }

        private void scheduleDefault() {
            scheduleNext(-1);
        }

        private void scheduleNext(long backTimeout) {
            final Session2 session2 = MainApp.getInstance().getCurrentUser();

            // Clearing first keeps at most one keep-alive message pending.
            handler.removeMessages(1);
            if (session2 != null) {
                // A negative backTimeout selects the default, half of getLastActiveTime(); for
                // example, 600000 gives a 300000 ms delay. The delay also travels as obj so that a
                // failure can halve it.
                long timeToLive = backTimeout < 0 ? session2.getLastActiveTime() / 2 : backTimeout;

                logDebug("Reschedule keep alive in " + (timeToLive / 1000) + "s~");

                sendDelayed(1, timeToLive, timeToLive);
            }
        }

        private void sendDelayed(int what, Object object, long delay) {
            sendMessageDelayed(obtainMessage(what, object), delay);
        }

        private void logDebug(String message) {
            NorlemexLog.debug(TAG, message);
        }
    }

}
