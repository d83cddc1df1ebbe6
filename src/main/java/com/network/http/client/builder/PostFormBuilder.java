/*
 * Builds a POST whose params go out as a form body, or as a multipart body once at least one file
 * is added; files are sent in the order they were added.
 */
package com.network.http.client.builder;

import com.network.http.client.request.OkHttpRequest;
import com.network.http.client.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private final List<OkHttpRequest.FileInput> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new OkHttpRequest.FileInput(name, filename, file));
        return this;
    }

    @Override
    public RequestCall build() {
        return new RequestCall(new OkHttpRequest("POST", url, tag, params, headers, files, id));
    }
}
