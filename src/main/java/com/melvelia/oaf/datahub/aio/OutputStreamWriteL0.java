/*
 * Sends each frame to the SPP output stream given to setOut and flushes it straight away.
 */
package com.melvelia.oaf.datahub.aio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SPP: 写到 RFCOMM 输出流
 */
public class OutputStreamWriteL0 extends WriteL0 {
    private OutputStream out;

    public void setOut(OutputStream out) {
        this.out = out;
    }

    /**
     * Synchronized so two frames never interleave on the stream. Without a stream it throws
     * instead of dropping the data.
     */
    @Override
    public synchronized void write(byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("spp not connected");
        }
        out.write(data);
        out.flush();
    }
}
