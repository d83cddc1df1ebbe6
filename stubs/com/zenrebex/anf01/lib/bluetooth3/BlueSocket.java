// Stand-in for the zenrebex AF SDK's Bluetooth classic RFCOMM socket (closed vendor library): the link to
// the test reader at an address (standin.reader.TestReader). It opens and closes the link
// and reports its state; the reader's commands are answered by the stand-in BlueManager, so no raw frame
// protocol is spoken here: SendData only counts what it writes and ReceiveData_StopFlg has no frame to give.
package com.zenrebex.anf01.lib.bluetooth3;

import android.content.Context;

import standin.reader.TestReader;

public class BlueSocket {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final String address;
    private TestReader reader;
    private int state = STATE_NONE;

    public BlueSocket() {
        this.address = null;
    }

    public BlueSocket(String address, Context context) {
        this.address = address;
    }

    public BlueSocket(String address, posReceived receiveCbk) {
        this.address = address;
    }

    public boolean createConn(long delay) {
        if (address == null) {
            return false;
        }
        state = STATE_CONNECTING;
        if (delay > 0) {
            try {
                Thread.sleep(Math.min(delay, 200));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        TestReader r = TestReader.of(address);
        if (r.connect(null)) {
            reader = r;
            state = STATE_CONNECTED;
            return true;
        }
        state = STATE_NONE;
        return false;
    }

    public boolean isConnect() {
        return reader != null && state == STATE_CONNECTED && reader.isConnected();
    }

    public void closeConn() {
        if (reader != null) {
            reader.disconnect();
        }
        state = STATE_NONE;
    }

    public int SendData(byte[] data, int receiveLine) {
        return isConnect() && data != null ? data.length : 0;
    }

    public byte[] ReceiveData_StopFlg() {
        return null;
    }

    public int getState() {
        return state;
    }

    public String getBlueName() {
        return reader == null ? null : reader.name;
    }

    public String getBlueAddress() {
        return address;
    }

    public int getBlueRssi() {
        return reader == null ? 0 : -60;
    }
}
