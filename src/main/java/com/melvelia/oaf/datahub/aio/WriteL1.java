/*
 * Forwards frames to the current WriteL0. A Disconnected event drops that link, so writes fail
 * with IOException until setL0 is called again.
 */
package com.melvelia.oaf.datahub.aio;

import com.melvelia.org.scf4a.Event;

import java.io.IOException;

/**
 * 把一段字节交给当前链路的 L0; 链路断开后不再写
 */
public class WriteL1 {
    private volatile WriteL0 l0;

    public void setL0(WriteL0 l0) {
        this.l0 = l0;
    }

    public void write(byte[] data) throws IOException {
        // The volatile field is read once so that a Disconnected clearing it mid-call cannot cause
        // a null dereference.
        WriteL0 cur = l0;
        if (cur == null) {
            throw new IOException("no link");
        }
        cur.write(data);
    }

    public void onEvent(Event.Disconnected disconnected) {
        l0 = null;
    }
}
