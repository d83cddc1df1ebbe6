package com.network.http.client.exception;

import java.io.IOException;

/**
 * A response body that could not be parsed.
 */
public class ResponseParseException extends IOException {
    public ResponseParseException() {
    }

    public ResponseParseException(Throwable cause) {
        super(cause);
    }
}
