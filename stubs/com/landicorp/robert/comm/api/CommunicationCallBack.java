/*
 * Stand-in for com.landicorp.robert.comm.api.CommunicationCallBack of Landi's closed
 * communication library: how one exchange with the reader ends.
 */
package com.landicorp.robert.comm.api;

public interface CommunicationCallBack {
    /** The command could not be written to the link. */
    int ERROR_SEND = 1;
    /** The link to the reader went down before the answer came. */
    int ERROR_LINK_LOST = 2;

    void onReceive(byte[] data);

    void onTimeout();

    void onError(int code, String msg);
}
