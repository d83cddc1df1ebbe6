/*
 * Supplies one shared HttpClient.ResponseCallback, typed to BaseResp, whose success and failure
 * methods discard every argument. A request can pass it when its result needs no handling.
 */
package com.norlemex.android.http.events;

import com.norlemex.android.http.bean.BaseResp;
import com.network.http.client.HttpClient;

public interface NoOpEventListeners {
    /**
     * As an interface field it is implicitly public, static and final, so every caller gets the
     * same instance.
     */
    HttpClient.ResponseCallback noOpListener = new HttpClient.ResponseCallback<BaseResp>() {
        @Override
        public void onSuccess(final int requestCode, final BaseResp resp, final Object... extras) {
            /* no-op */
        }

        @Override
        public void onFailure(final int requestCode, final String message, final int errorCode, final Object... extras) {
            /* no-op */
        }

    };
}
