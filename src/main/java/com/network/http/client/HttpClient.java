package com.network.http.client;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.network.http.client.builder.GetBuilder;
import com.network.http.client.builder.PostFormBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The app's HTTP client: request builders over the shared OkHttpClient of HttpClientHolder, and the
 * callback types the app implements.
 */
public class HttpClient {

    private static volatile HttpClient instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return HttpClientHolder.getInstance().getOkHttpClient();
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void cancelTag(Object tag) {
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Result of a request parsed into T. Must stay an interface: the parse target is read from the
     * implementer's first generic interface.
     */
    public interface ResponseCallback<T> {
        void onSuccess(int requestId, T response, Object... extras);

        void onFailure(int requestId, String message, int code, Object... extras);
    }

    /**
     * A downloaded image; implementers override onSuccess/onFailure or onBitmap/onBitmapError.
     */
    public interface BitmapCallback {
        default void onSuccess(int requestId, Bitmap bitmap) {
            onBitmap(requestId, bitmap);
        }

        default void onFailure(int requestId, String message, int code) {
            onBitmapError(requestId, message, code);
        }

        default void onBitmap(int requestId, Bitmap bitmap) {
        }

        default void onBitmapError(int requestId, String message, int code) {
        }
    }
}
