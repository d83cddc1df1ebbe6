/*
 * Wraps a request body and forwards its content type, length and bytes to the delegate unchanged,
 * so the wrapped body sends exactly what the original would; getDelegate exposes the inner body.
 */
package com.network.http.client.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Wraps the body of a POST; getDelegate gives the wrapped body.
 */
public class CountingRequestBody extends RequestBody {
    private final RequestBody delegate;

    public CountingRequestBody(RequestBody delegate) {
        this.delegate = delegate;
    }

    public RequestBody getDelegate() {
        return delegate;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        delegate.writeTo(sink);
    }
}
