package com.httpkit.core.client.parser;

/**
 * Turns a response body into an object of the given class.
 */
public interface ResponseParser {
    <T> T parse(String source, Class<T> clazz);
}
