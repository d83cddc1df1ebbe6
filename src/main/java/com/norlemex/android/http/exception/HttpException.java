/*
 * IOException subclass that can carry response header name and value pairs alongside the usual
 * message and cause.
 */
package com.norlemex.android.http.exception;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpException extends IOException {

    private static final long serialVersionUID = 7268081628529616496L;
    /**
     * Starts empty and is filled only through addHeader.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public HttpException() {
        super();
    }

    public HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Backed by a HashMap, so adding a name again replaces the earlier value, and null names or
     * values are stored as given.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Returns the live map as a raw Map, so callers see later additions and can change it.
     */
    public Map getHeader() {
        return headers;
    }
}
