package com.network.http.client.log;

import android.util.Log;

/**
 * Where HttpLoggingInterceptor writes its lines: the Android log, tag "HttpClient".
 */
public class LogSink {
    public static final String TAG = "HttpClient";

    public void log(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
