// Stand-in for the i21 card reader plugged into the phone's audio jack (reader type 4), which
// can't be had here. It takes the command frames the SDK plays (00 cmd cmd mode len len data) and
// answers in the same frame shape behind a 2-byte length, as the i21 does:
// - 09 1B terminal type: device type, its terminal number (KSN) and version;
// - 09 07 exit: 0;
// - any other command: 0x02 (not supported).
// A reader is plugged in (plugIn) or pulled out (pullOut) as the headset jack sees it.
package com.soldania.android.audio;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInAudioReader {

    private static volatile StandInAudioReader plugged;

    private final byte[] ksn;
    private final String version;
    private final ExecutorService cpu = Executors.newSingleThreadExecutor();

    public StandInAudioReader(byte[] ksn, String version) {
        this.ksn = ksn;
        this.version = version;
    }

    public static void plugIn(StandInAudioReader reader) {
        plugged = reader;
    }

    public static void pullOut() {
        plugged = null;
    }

    static StandInAudioReader plugged() {
        return plugged;
    }

    boolean isPlugged() {
        return plugged == this;
    }

    /** A frame reaches the reader; its answer goes back into the phone's input. */
    void play(final byte[] frame, final WaitAckResult in) {
        cpu.execute(new Runnable() {
            @Override
            public void run() {
                if (frame.length < 6 || in == null) {
                    return;
                }
                int cmd = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
                switch (cmd) {
                    case 0x091B:
                        in.received(answer(frame, 0, terminalType()));
                        break;
                    case 0x0907:
                        in.received(answer(frame, 0, null));
                        break;
                    default:
                        in.received(answer(frame, 0x02, null));
                        break;
                }
            }
        });
    }

    private byte[] terminalType() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x04);            // device type i21
        out.write(0x00);
        out.write(0x03);            // terminal number and version follow
        out.write(0x00);
        out.write(ksn.length);
        out.write(ksn, 0, ksn.length);
        byte[] v = version.getBytes();
        out.write(v.length);
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    private static byte[] answer(byte[] request, int result, byte[] data) {
        int len = data == null ? 0 : data.length;
        int payload = 6 + len;
        byte[] out = new byte[2 + payload];
        out[0] = (byte) (payload >> 8);
        out[1] = (byte) payload;
        out[3] = request[1];
        out[4] = request[2];
        out[5] = (byte) result;
        out[6] = (byte) (len >> 8);
        out[7] = (byte) len;
        if (len > 0) {
            System.arraycopy(data, 0, out, 8, len);
        }
        return out;
    }
}
