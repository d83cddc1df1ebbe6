package com.httpkit.core.client.exception;

/**
 * A ResponseParser could not read the body.
 */
public class DataParseException extends RuntimeException {
    public DataParseException(Throwable cause) {
        super(cause);
    }
}
