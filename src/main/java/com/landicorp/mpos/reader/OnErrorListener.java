package com.landicorp.mpos.reader;

/**
 * Failure half of every reader listener: the reader's or the library's error code and its text.
 */
public interface OnErrorListener {
    void onError(int errorCode, String message);
}
