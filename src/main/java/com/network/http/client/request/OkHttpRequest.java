/*
 * Holds one request's method, URL, tag, params, headers, files and id; generateRequest turns them
 * into an okhttp3 Request when a RequestCall builds its call. A GET puts the params into the query
 * string; any other method is sent as a POST body, form-encoded without files and multipart with
 * them.
 */
package com.network.http.client.request;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One GET or POST (form, or multipart when files are attached) made into an okhttp3 Request.
 */
public class OkHttpRequest {
    final String method;
    final String url;
    final Object tag;
    final Map<String, String> params;
    final Map<String, String> headers;
    final List<FileInput> files;
    final int id;

    public OkHttpRequest(String method, String url, Object tag, Map<String, String> params,
                         Map<String, String> headers, List<FileInput> files, int id) {
        // A null URL fails here, at build(), not later when the call is made.
        if (url == null) {
            throw new IllegalArgumentException("url can not be null.");
        }
        this.method = method;
        this.url = url;
        this.tag = tag;
        // The maps and the file list are kept by reference, not copied.
        this.params = params;
        this.headers = headers;
        this.files = files;
        this.id = id;
    }

    Request generateRequest() {
        Request.Builder builder = new Request.Builder();
        if (tag != null) {
            builder.tag(tag);
        }
        // A map holds one value per name, so each header name is added at most once.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if ("GET".equals(method)) {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        RequestBody body;
        // Without files the body is application/x-www-form-urlencoded and holds only the params.
        if (files == null || files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                multipart.addFormDataPart(param.getKey(), param.getValue());
            }
            for (FileInput file : files) {
                // Each file is sent whole as application/octet-stream under its own part name.
                multipart.addFormDataPart(file.key, file.filename,
                        RequestBody.create(MediaType.parse("application/octet-stream"), file.file));
            }
            body = multipart.build();
        }
        // Both body kinds are wrapped in CountingRequestBody, which writes the same bytes.
        return builder.url(url).post(new CountingRequestBody(body)).build();
    }

    public static class FileInput {
        public final String key;
        public final String filename;
        public final File file;

        public FileInput(String key, String filename, File file) {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }
}
