// Stand-in for the i21 card reader plugged into the phone's audio jack (reader type 4), which
// can't be had here. It takes the command frames the SDK plays (00 cmd cmd mode len len data) and
// answers in the same frame shape behind a 2-byte length, as the i21 does:
// - 09 1B terminal type: device type, its terminal number (KSN) and version;
// - 02 00 KSN: the terminal number as ASCII, then the 7-byte version;
// - every other command (IC parameters 09 22, read card 02 A0, online result 09 23, exit 09 07,
//   ...) as the i21 answers it on Bluetooth (StandInReader.i21), with the card the test presents;
//   unknown commands get 0x02 (not supported).
// The app loads no work key into it: it holds the one its factory loaded (loadWorkKey) as PIN, MAC
// and track key.
// A reader is plugged in (plugIn) or pulled out (pullOut) as the headset jack sees it; a reader
// with a flat battery (setPowered(false)) stays in the jack and answers nothing.
package com.soldania.android.audio;

import com.soldania.android.bluetooth.StandInReader;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInAudioReader {

    private static volatile StandInAudioReader plugged;

    private final byte[] ksn;
    private final String version;
    private final ExecutorService cpu = Executors.newSingleThreadExecutor();
    private volatile boolean powered = true;
    private final StandInReader i21;

    public StandInAudioReader(byte[] ksn, String version) {
        this(ksn, version, new byte[16]);
    }

    /** A reader whose card commands run with keys under the given master key. */
    public StandInAudioReader(byte[] ksn, String version, byte[] masterKey) {
        this.ksn = ksn;
        this.version = version;
        StringBuilder hex = new StringBuilder();
        for (byte b : ksn) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        this.i21 = StandInReader.i21("i21", hex.toString(), masterKey);
    }

    /** The work key its factory loaded (the app loads none into it): tracks, card MAC and PIN go under it. */
    public void loadWorkKey(byte[] key) {
        i21.loadWorkKey(key);
    }

    /** The card is inserted or swiped; a read waiting for a card takes it. */
    public void presentCard(StandInReader.Card card) {
        i21.presentCard(card);
    }

    /** True while a card read has been acknowledged and the reader waits for the card. */
    public boolean isWaitingForCard() {
        return i21.isWaitingForCard();
    }

    /** The cardholder presses the reader's cancel key. */
    public void pressCancel() {
        i21.pressCancel();
    }

    /** The reader's card wait runs out now, as it does once the trade's timeout has passed. */
    public void timeOut() {
        i21.timeOut();
    }

    public static void plugIn(StandInAudioReader reader) {
        plugged = reader;
    }

    public static void pullOut() {
        plugged = null;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    static StandInAudioReader plugged() {
        return plugged;
    }

    /** A frame reaches the reader; its answer goes back into the phone's input. */
    void play(final byte[] frame, final WaitAckResult in) {
        int command = frame.length < 6 ? 0 : ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        if (in != null && powered && command != 0x091B && command != 0x0200) {
            i21.receive(frame, new StandInReader.Sink() {
                @Override
                public void reply(byte[] payload) {
                    byte[] out = new byte[2 + payload.length];
                    out[0] = (byte) (payload.length >> 8);
                    out[1] = (byte) payload.length;
                    System.arraycopy(payload, 0, out, 2, payload.length);
                    in.received(out);
                }
            });
            return;
        }
        cpu.execute(new Runnable() {
            @Override
            public void run() {
                if (frame.length < 6 || in == null || !powered) {
                    return;
                }
                int cmd = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
                switch (cmd) {
                    case 0x091B:
                        in.received(answer(frame, 0, terminalType()));
                        break;
                    case 0x0200:
                        byte[] v = (version + "       ").substring(0, 7).getBytes();
                        byte[] data = new byte[ksn.length + 7];
                        System.arraycopy(ksn, 0, data, 0, ksn.length);
                        System.arraycopy(v, 0, data, ksn.length, 7);
                        in.received(answer(frame, 0, data));
                        break;
                    default:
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
