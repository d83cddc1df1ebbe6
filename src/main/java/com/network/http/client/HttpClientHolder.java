package com.network.http.client;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient the app configures at start; HttpClient and the app read it here.
 */
public class HttpClientHolder {

    private static final HttpClientHolder INSTANCE = new HttpClientHolder();
    private volatile OkHttpClient client;

    public static HttpClientHolder getInstance() {
        return INSTANCE;
    }

    public static void setClient(OkHttpClient okHttpClient) {
        INSTANCE.client = okHttpClient;
    }

    public OkHttpClient getOkHttpClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }
}
