/*
 * Decodes the response body into a Bitmap on the network thread; BitmapFactory returns null, not
 * an exception, when the bytes are not an image.
 */
package com.network.http.client.callback;

import android.graphics.BitmapFactory;

import java.io.IOException;

import okhttp3.Response;

/**
 * Decodes the body as an image.
 */
public abstract class BitmapCallback extends Callback<Object> {

    @Override
    public Object parseNetworkResponse(Response response, int id) throws IOException {
        return BitmapFactory.decodeStream(response.body().byteStream());
    }
}
