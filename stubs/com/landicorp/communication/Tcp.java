/*
 * Stand-in for com.landicorp.communication.Tcp of Landi's closed communication library
 * (andcomlib). The test servers its screens name are not reachable here: it connects to the host
 * in the system property landi.test.host (default 127.0.0.1) on the port given.
 */
package com.landicorp.communication;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Tcp {
    private static final String TAG = "landi_tag_Tcp";
    private Socket socket;

    /**
     * 0 when connected within timeout ms, -1 otherwise.
     */
    public int connectSocket(String ip, int port, int timeout) {
        String host = System.getProperty("landi.test.host", "127.0.0.1");
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "connect " + ip + " (" + host + "):" + port, e);
            return -1;
        }
    }
}
