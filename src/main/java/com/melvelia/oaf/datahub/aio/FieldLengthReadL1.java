/*
 * Reassembles frames from fragments: each L0ReadDone is appended to a buffer, complete frames are
 * cut out and posted as L1ReadDone, and the unfinished tail is kept for the next read. A
 * Disconnected event clears the buffer so no partial frame carries into a new link.
 */
package com.melvelia.oaf.datahub.aio;

import com.melvelia.common.ByteUtils;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.org.scf4a.Event;
import com.melvelia.org.scf4a.EventRead;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;

/**
 * 从链路读到的零散字节里按 "4C 4B + 两字节长度" 拼出整帧 (帧长 = 长度 + 6), 每帧发一个 L1ReadDone。
 * 帧头前的杂字节丢弃。
 */
public class FieldLengthReadL1 {
    private static final int HEAD = 4;
    private static final int OVERHEAD = 6;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public synchronized void onEvent(EventRead.L0ReadDone read) {
        // Appends first and then scans the whole buffer, so a header split across two reads is
        // still found.
        buffer.write(read.getData(), 0, read.getData().length);
        byte[] buf = buffer.toByteArray();
        int pos = 0;
        while (true) {
            int stx = findStx(buf, pos);
            if (stx < 0) {
                // 最后一个字节可能是下一帧的 4C
                pos = buf.length > 0 && buf[buf.length - 1] == PackageUtils.STX[0] ? buf.length - 1 : buf.length;
                break;
            }
            pos = stx;
            if (buf.length - pos < HEAD) {
                break;
            }
            // Example: 4C 4B 00 05 gives a frame length of 5 + 6 = 11 bytes, header included.
            int frameLen = ByteUtils.byte2int(buf[pos + 2], buf[pos + 3]) + OVERHEAD;
            if (buf.length - pos < frameLen) {
                break;
            }
            byte[] frame = new byte[frameLen];
            System.arraycopy(buf, pos, frame, 0, frameLen);
            pos += frameLen;
            EventBus.getDefault().post(new EventRead.L1ReadDone(frame));
        }
        // Keeps only the unconsumed bytes from pos on, dropping finished frames and junk before
        // the header.
        buffer.reset();
        buffer.write(buf, pos, buf.length - pos);
    }

    public synchronized void onEvent(Event.Disconnected disconnected) {
        buffer.reset();
    }

    private static int findStx(byte[] buf, int from) {
        for (int i = from; i + 1 < buf.length; i++) {
            if (buf[i] == PackageUtils.STX[0] && buf[i + 1] == PackageUtils.STX[1]) {
                return i;
            }
        }
        return -1;
    }
}
