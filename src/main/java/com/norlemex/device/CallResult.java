/*
 * Generic result carrier: status starts at 0, while the payload, code and message are left unset.
 */
package com.norlemex.device;

public class CallResult<T> {
    public int status = 0;
    public T data;
    public int code;
    public String message;
}
