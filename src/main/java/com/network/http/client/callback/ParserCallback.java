/*
 * Reads the whole body into a string and gives it, with the target class, to the parser; setParser
 * and setResponseClass must both be called before the request runs.
 */
package com.network.http.client.callback;

import com.httpkit.core.client.parser.ResponseParser;

import java.io.IOException;

import okhttp3.Response;

/**
 * Parses the body text into the class set by setResponseClass with the parser set by setParser.
 */
public abstract class ParserCallback extends Callback<Object> {
    private Class<?> responseClass;
    private ResponseParser parser;

    public void setResponseClass(Class<?> responseClass) {
        this.responseClass = responseClass;
    }

    public void setParser(ResponseParser parser) {
        this.parser = parser;
    }

    @Override
    public Object parseNetworkResponse(Response response, int id) {
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            // A body read failure is wrapped in DataParseException, which RequestCall then reports
            // as a ResponseParseException.
            throw new com.httpkit.core.client.exception.DataParseException(e);
        }
        return parser.parse(body, responseClass);
    }
}
