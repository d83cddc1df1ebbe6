package com.network.http.client.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives the outcome of RequestCall.execute(Callback): parseNetworkResponse runs on the network
 * thread, onResponse and onError on the main thread.
 */
public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
