/*
 * Logs each request line before the call proceeds and the status line with elapsed milliseconds
 * after it, plus the headers at Level.HEADERS.
 */
package com.network.http.client.log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor writing request and response lines to a LogSink; Level.NONE writes nothing.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {NONE, BASIC, HEADERS}

    private final LogSink sink;
    /**
     * Volatile, so a setLevel call from another thread applies from the next request on.
     */
    private volatile Level level;

    public HttpLoggingInterceptor(LogSink sink, Level level) {
        this.sink = sink;
        this.level = level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        sink.log("--> " + request.method() + " " + request.url());
        if (level == Level.HEADERS) {
            sink.log(request.headers().toString());
        }
        long start = System.nanoTime();
        // If proceed throws, the exception passes straight through and no response line is logged.
        Response response = chain.proceed(request);
        // Elapsed time is whole milliseconds, e.g. 250,400,000 ns logs as 250ms.
        sink.log("<-- " + response.code() + " " + request.url() + " (" + (System.nanoTime() - start) / 1000000 + "ms)");
        if (level == Level.HEADERS) {
            sink.log(response.headers().toString());
        }
        return response;
    }
}
