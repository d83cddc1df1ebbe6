/*
 * Builds a GET request: the collected params go into the query string and no files are passed.
 */
package com.network.http.client.builder;

import com.network.http.client.request.OkHttpRequest;
import com.network.http.client.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        return new RequestCall(new OkHttpRequest("GET", url, tag, params, headers, null, id));
    }
}
