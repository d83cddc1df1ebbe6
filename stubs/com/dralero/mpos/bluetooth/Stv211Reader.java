// Stand-in for the STV-211 (C35E) card reader at the far end of the Bluetooth SPP socket that
// BluetoothIO reads and writes. It reads the phone's frames (55 AA, type 01, sequence number,
// length low byte first, command code + data, LRC, CC 33; see FrameCodec), answers each with a
// type 02 frame of the same sequence number (code + status + data), and reports the end of a long
// step (card wait, PIN entry, PBOC, second issuance, qPBOC) as a type 03 frame numbered one above
// (code + status). It answers from its own state: the test master key, the PIN, MAC and track keys
// loaded under it (16 bytes 3DES-ECB under the master key + 4-byte check value each), the AIDs and
// public keys, and the test card the holder presents (magnetic, IC, contactless or none: the wait
// then times out) or the cancel key the holder presses. Card number, tracks (3DES-ECB under the
// track key), field 55 with its ARQC, the PIN block (ISO 9564 format 0 under the PIN key) and the
// MAC (ANSI X9.19 under the MAC key) are computed. All frames to the phone leave from one thread
// that lives as long as the link.
package com.dralero.mpos.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Stv211Reader {
    public static final String ADDRESS = "00:1B:21:10:00:15";
    public static final String TEST_TMK = "0123456789ABCDEFFEDCBA9876543210";
    public static final String TEST_PIN = "123456";
    public static final String KSN = "2110150000000001";
    /** Cards, as the bits of the swipe command's card mask: 1 magnetic, 2 IC, 4 contactless. */
    public static final int CARD_NONE = 0;
    public static final int CARD_MAGNETIC = 1;
    public static final int CARD_IC = 2;
    public static final int CARD_CONTACTLESS = 4;

    static final String IC_PAN = "6212340000000000012";
    static final String MAG_PAN = "6212340000000000020";
    /** Key the test IC card computes its cryptograms with. */
    static final String CARD_KEY = "404142434445464748494A4B4C4D4E4F";

    // Reply statuses (MPOSException's command errors).
    static final int OK = 0x00;
    static final int NO_WORK_KEY = 0x02;
    static final int CHECK_VALUE_ERROR = 0x03;
    static final int PARAM_ERROR = 0x04;
    static final int UNKNOWN_COMMAND = 0x0A;
    static final int LRC_ERROR = 0x0B;

    // Command codes (CommandCodes) as numbers.
    static final int INIT_DEVICE = 0x0001;
    static final int RESET_DEVICE = 0x0101;
    static final int AID = 0x0107;
    static final int RID = 0x0108;
    static final int SET_MODE = 0x0109;
    static final int DISPLAY = 0x010A;
    static final int GET_KSN = 0x010D;
    static final int LOAD_KEYS = 0x0201;
    static final int MAC = 0x0203;
    static final int TRANSACTION = 0x0301;
    static final int QUERY_STATUS = 0x0302;
    static final int READ_BLOCK = 0x0303;
    static final int SET_PIN_PARAMS = 0x0401;
    static final int GET_FLAG = 0x0402;
    static final int READ_INFO = 0x0403;
    static final int WRITE_TLV = 0x0503;
    static final int VERIFY_RESULT = 0x0504;
    static final int READ_REPLY = 0x0505;
    static final int WRITE_DATA = 0x0506;
    static final int CONFIRM_CODE = 0x0507;
    static final int READ_CARD_DATA = 0x0508;
    static final int SEND_TLV = 0x1001;
    static final int CHECK_ACK = 0x1002;
    static final int READ_CONTACTLESS = 0x1003;

    /** How long the holder takes to present a card or key in the PIN. */
    private static final long HOLDER_MS = 150;
    /** How long the reader takes to read and encrypt a swiped stripe. */
    private static final long STRIPE_MS = 300;

    private final byte[] masterKey = hex(TEST_TMK);
    private byte[] pinKey;
    private byte[] macKey;
    private byte[] trackKey;
    private final List<String> aids = new ArrayList<>();
    private final List<String> rids = new ArrayList<>();
    private int card = CARD_IC;
    /** The numbers of the test cards (chip, stripe). */
    private String icPan = IC_PAN;
    private String magPan = MAG_PAN;
    private boolean cancelKey;
    private String pin = TEST_PIN;
    private int atc = 1;

    private ScheduledExecutorService worker;
    private InputStream fromPhone;
    private OutputStream toPhone;
    private ScheduledFuture<?> pending;
    /** The sequence number of the card wait that runs out when pending runs, or -1; the cards it takes. */
    private int waiting = -1;
    private byte waitMask;
    /** The card read at the last card wait, its random, the trade's amount and type, the PIN block. */
    private int presented = CARD_NONE;
    /** The card of the last card wait that found one: its number goes into the PIN block. */
    private int lastCard = CARD_NONE;
    private byte[] random = new byte[4];
    private String amount = "000000000000";
    private String tradeType = "00";
    private byte[] pinBlock;
    /** The card's decision on the issuer's answer: 40 (TC) approved, 00 (AAC) declined. */
    private String cid = "00";
    private int resets;

    /** The card the holder presents at the running or next card wait (CARD_NONE: none, the wait times out). */
    public synchronized void setCard(int card) {
        this.card = card;
        if (waiting >= 0) {
            holderActs();
        }
    }

    /** The number the test cards carry (chip and stripe alike). */
    public synchronized void setCardNumber(String pan) {
        icPan = pan;
        magPan = pan;
    }

    /** The card wait running out now, as it does once its timeout has passed. */
    public synchronized void timeOut() {
        if (waiting >= 0) {
            report(waiting, QUERY_STATUS, 3, 0);
        }
    }

    /** Whether the holder presses the cancel key at the running or next card wait, or the next PIN entry. */
    public synchronized void setCancelKey(boolean cancelKey) {
        this.cancelKey = cancelKey;
        if (waiting >= 0) {
            holderActs();
        }
    }

    /** The PIN the holder keys in: "" presses enter without one, null keys nothing (timeout). */
    public synchronized void setPin(String pin) {
        this.pin = pin;
    }

    public synchronized List<String> getAids() {
        return new ArrayList<>(aids);
    }

    /** How many INIT_DEVICE frames (the SDK's reset, which ends a pending wait) the reader has taken. */
    public synchronized int getResets() {
        return resets;
    }

    /**
     * The phone opened the link: frames come in on fromPhone and go out on toPhone.
     */
    public synchronized void attach(InputStream fromPhone, OutputStream toPhone) {
        dropLink();
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        final ScheduledExecutorService w = Executors.newSingleThreadScheduledExecutor();
        worker = w;
        final InputStream in = fromPhone;
        Thread receiver = new Thread("Stv211Reader") {
            @Override
            public void run() {
                while (true) {
                    final byte[] frame = readFrame(in, w);
                    if (frame == null) {
                        return;
                    }
                    try {
                        w.execute(new Runnable() {
                            @Override
                            public void run() {
                                receive(frame);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        return;
                    }
                }
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * The link ends (reader switched off, out of range, or the phone closed its socket): the
     * phone's reads come to the end of the stream.
     */
    public synchronized void dropLink() {
        if (worker == null) {
            return;
        }
        worker.shutdownNow();
        worker = null;
        pending = null;
        waiting = -1;
        try {
            toPhone.close();
            fromPhone.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One frame from the phone, or null once the link is gone. */
    private byte[] readFrame(InputStream in, ScheduledExecutorService w) {
        while (true) {
            byte[] head = read(in, 2, w);
            if (head == null) {
                return null;
            }
            if (head[0] != 0x55 || head[1] != (byte) 0xAA) {
                continue;
            }
            byte[] field = read(in, 4, w);
            byte[] body = field == null ? null : read(in, (field[2] & 0xff) + ((field[3] & 0xff) << 8) + 3, w);
            if (body == null) {
                return null;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(head, 0, 2);
            frame.write(field, 0, 4);
            frame.write(body, 0, body.length);
            return frame.toByteArray();
        }
    }

    /**
     * n bytes, or null once the link is gone. A pipe whose last writer thread has ended reports
     * that as an error while the link is still up: the read is then tried again.
     */
    private byte[] read(InputStream in, int n, ScheduledExecutorService w) {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            try {
                int r = in.read(b, got, n - got);
                if (r < 0) {
                    return null;
                }
                got += r;
            } catch (IOException e) {
                if (w.isShutdown()) {
                    return null;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return null;
                }
            }
        }
        return b;
    }

    private synchronized void receive(byte[] frame) {
        int len = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
        int seq = frame[3] & 0xff;
        int code = (frame[6] & 0xff) << 8 | (frame[7] & 0xff);
        byte lrc = 0;
        for (int i = 2; i < 6 + len; i++) {
            lrc ^= frame[i];
        }
        if (lrc != frame[6 + len]) {
            reply(seq, code, LRC_ERROR, null);
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 8, 6 + len);
        try {
            execute(seq, code, data);
        } catch (GeneralSecurityException | RuntimeException e) {
            reply(seq, code, PARAM_ERROR, null);
        }
    }

    private void execute(int seq, int code, byte[] data) throws GeneralSecurityException {
        switch (code) {
            case INIT_DEVICE:
                resets++;
                stopPending();
                break;
            case RESET_DEVICE:
                reply(seq, code, OK, deviceInfo());
                return;
            case GET_KSN:
                reply(seq, code, OK, hex(KSN));
                return;
            case DISPLAY:
                break;
            case SET_MODE:
                stopPending();
                presented = CARD_NONE;
                break;
            case AID:
                keep(aids, data);
                break;
            case RID:
                keep(rids, data);
                break;
            case LOAD_KEYS: {
                byte[][] keys = new byte[3][];
                for (int i = 0; i < 3; i++) {
                    keys[i] = workKey(Arrays.copyOfRange(data, 4 + 22 * i, 24 + 22 * i));
                    if (keys[i] == null) {
                        reply(seq, code, CHECK_VALUE_ERROR, null);
                        return;
                    }
                }
                pinKey = keys[0];
                macKey = keys[1];
                trackKey = keys[2];
                break;
            }
            case MAC: {
                if (macKey == null) {
                    reply(seq, code, NO_WORK_KEY, null);
                    return;
                }
                int n = (data[4] & 0xff) << 8 | (data[5] & 0xff);
                reply(seq, code, OK, x919(macKey, Arrays.copyOfRange(data, 6, 6 + n)));
                return;
            }
            case TRANSACTION:
                reply(seq, code, OK, null);
                waitForCard(seq, data[0], data[5] & 0xff, toHex(Arrays.copyOfRange(data, 16, 22)));
                return;
            case READ_BLOCK: {
                // The reader takes a moment to read and encrypt the stripe; the phone's app asks
                // for the card data meanwhile (DraleroC35EDeviceImpl.startPBOCReadCipherData only
                // registers the listener that the block's arrival answers).
                final byte[] block = magneticBlock();
                worker.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Stv211Reader.this) {
                            reply(seq, code, OK, block);
                        }
                    }
                }, STRIPE_MS, TimeUnit.MILLISECONDS);
                return;
            }
            case SET_PIN_PARAMS:
                reply(seq, code, OK, null);
                // Byte 8 carries the entry timeout in seconds as the driver sends it.
                enterPin(seq, data[8] & 0xff);
                return;
            case READ_INFO: {
                byte[] info = new byte[pinBlock == null ? 9 : 17];
                System.arraycopy(random, 0, info, 1, 4);
                if (pinBlock != null) {
                    info[8] = 8;
                    System.arraycopy(pinBlock, 0, info, 9, 8);
                }
                reply(seq, code, OK, info);
                return;
            }
            case WRITE_TLV:
            case SEND_TLV: {
                Map<String, String> tlv = tlv(data);
                amount = tlv.containsKey("9F02") ? tlv.get("9F02") : amount;
                tradeType = tlv.containsKey("9C") ? tlv.get("9C") : tradeType;
                boolean contact = code == WRITE_TLV;
                reply(seq, code, OK, null);
                int status = presented == (contact ? CARD_IC : CARD_CONTACTLESS) ? OK : 0x31;
                report(seq, contact ? VERIFY_RESULT : CHECK_ACK, status, HOLDER_MS);
                return;
            }
            case READ_REPLY:
            case READ_CONTACTLESS:
                reply(seq, code, OK, icReply());
                return;
            case WRITE_DATA: {
                // 8A (authorisation response code) first, then the issuer's data.
                boolean approved = data.length > 3 && data[0] == (byte) 0x8A && data[2] == '0' && data[3] == '0';
                reply(seq, code, OK, null);
                cid = approved ? "40" : "00";
                report(seq, CONFIRM_CODE, OK, HOLDER_MS);
                return;
            }
            case READ_CARD_DATA:
                reply(seq, code, OK, hex(secondCryptogram()));
                return;
            default:
                reply(seq, code, UNKNOWN_COMMAND, null);
                return;
        }
        reply(seq, code, OK, null);
    }

    private void waitForCard(int seq, byte mask, int timeoutSeconds, String tradeAmount) {
        presented = CARD_NONE;
        pinBlock = null;
        amount = tradeAmount;
        new Random().nextBytes(random);
        waitMask = mask;
        report(seq, QUERY_STATUS, 3, timeoutSeconds * 1000L);
        waiting = seq;
        holderActs();
    }

    /** At the running card wait: the cancel key, or a card it takes; else the wait goes on. */
    private void holderActs() {
        int seq = waiting;
        if (cancelKey) {
            cancelKey = false;
            report(seq, QUERY_STATUS, 4, HOLDER_MS);
        } else if ((card & waitMask) == 0) {
            return;
        } else if (trackKey == null) {
            report(seq, QUERY_STATUS, 2, HOLDER_MS);
        } else {
            presented = card;
            lastCard = card;
            report(seq, QUERY_STATUS, card == CARD_MAGNETIC ? 0 : card == CARD_IC ? 5 : 7, HOLDER_MS);
        }
    }

    private void enterPin(int seq, int timeoutSeconds) throws GeneralSecurityException {
        pinBlock = null;
        if (cancelKey) {
            cancelKey = false;
            report(seq, GET_FLAG, 2, HOLDER_MS);
        } else if (pin == null) {
            report(seq, GET_FLAG, 3, timeoutSeconds * 1000L);
        } else if (pin.isEmpty()) {
            report(seq, GET_FLAG, 1, HOLDER_MS);
        } else if (pinKey == null) {
            report(seq, GET_FLAG, 2, HOLDER_MS);
        } else {
            pinBlock = des(pinKey, pinBlock(pin, lastCard == CARD_MAGNETIC ? magPan : icPan), true);
            report(seq, GET_FLAG, 0, HOLDER_MS);
        }
    }

    /** The swiped card: random, PAN (BCD, F-padded), expiry, track 2 cipher, no track 3. */
    private byte[] magneticBlock() throws GeneralSecurityException {
        byte[] track2 = trackCipher(magPan + "D28121010000000000");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(random, 0, 4);
        b.write(new byte[3], 0, 3);
        b.write(hex((magPan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20)), 0, 10);
        b.write(hex("2812"), 0, 2);
        b.write(track2.length);
        b.write(track2, 0, track2.length);
        b.write(0xFF);
        return b.toByteArray();
    }

    /**
     * The IC / contactless result: 03 (go online), random, track 2 cipher, then field 55, the card
     * sequence number (5F34) and track 2 equivalent data (57). The driver cuts field 55 at the
     * first "5F34" in its hex, so the random is drawn again until field 55 holds none.
     */
    private byte[] icReply() throws GeneralSecurityException {
        String field55;
        while (true) {
            field55 = field55();
            if (!field55.contains("5F34")) {
                break;
            }
            new Random().nextBytes(random);
        }
        String track2 = icPan + "D28122200000000000";
        byte[] cipher = trackCipher(track2);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(3);
        b.write(0);
        b.write(random, 0, 4);
        b.write(new byte[3], 0, 3);
        b.write(cipher.length);
        b.write(cipher, 0, cipher.length);
        String track2F = track2.length() % 2 == 0 ? track2 : track2 + "F";
        byte[] tail = hex(field55 + "5F340101" + "57" + String.format("%02X", track2F.length() / 2) + track2F);
        b.write(tail, 0, tail.length);
        return b.toByteArray();
    }

    /** Field 55 of the test IC card, with its ARQC over the trade data. */
    private String field55() throws GeneralSecurityException {
        String un = toHex(random);
        String date = new SimpleDateFormat("yyMMdd").format(new Date());
        String atcHex = String.format("%04X", atc);
        String cdol = amount + "000000000000" + "0156" + "0000000000" + "0156" + date + tradeType + un + "7C00" + atcHex;
        String arqc = toHex(x919(hex(CARD_KEY), hex(cdol)));
        return "9F2608" + arqc + "9F270180" + "9F100807010103A0A00001" + "9F3704" + un + "9F3602" + atcHex
                + "95050000000000" + "9A03" + date + "9C01" + tradeType + "9F0206" + amount + "5F2A020156"
                + "82027C00" + "9F1A020156" + "9F0306000000000000" + "9F3303E0E1C8" + "8408A000000333010101";
    }

    /** The card's answer to the issuer: TC (9F27 40) when approved, else AAC (9F27 00). */
    private String secondCryptogram() throws GeneralSecurityException {
        String atcHex = String.format("%04X", atc++);
        String ac = toHex(x919(hex(CARD_KEY), hex(amount + toHex(random) + atcHex + cid)));
        return "9F2608" + ac + "9F2701" + cid + "9F3602" + atcHex + "95050000000000";
    }

    private byte[] deviceInfo() {
        byte[] info = new byte[56];
        byte[] sn = "STV2110000000001".getBytes();
        System.arraycopy(sn, 0, info, 0, sn.length);
        info[33] = 0x10;
        info[34] = 0x21;
        System.arraycopy(hex(KSN), 0, info, 37, 8);
        byte[] model = "STV211".getBytes();
        System.arraycopy(model, 0, info, 48, model.length);
        return info;
    }

    /** A 20-byte block (key under the master key + check value) as the clear key, or null. */
    private byte[] workKey(byte[] block) throws GeneralSecurityException {
        byte[] key = des(masterKey, Arrays.copyOfRange(block, 0, 16), false);
        return Arrays.equals(checkValue(key), Arrays.copyOfRange(block, 16, 20)) ? key : null;
    }

    private byte[] trackCipher(String track) throws GeneralSecurityException {
        StringBuilder s = new StringBuilder(track);
        while (s.length() % 16 != 0) {
            s.append('F');
        }
        return des(trackKey, hex(s.toString()), true);
    }

    /** AID / RID command: type 1 clears the list, type 2 adds the data. */
    private static void keep(List<String> list, byte[] data) {
        if (data[0] == 1) {
            list.clear();
        } else {
            list.add(toHex(Arrays.copyOfRange(data, 1, data.length)));
        }
    }

    private void report(final int seq, final int code, final int status, long delayMs) {
        stopPending();
        final ScheduledExecutorService w = worker;
        pending = w.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Stv211Reader.this) {
                    pending = null;
                    waiting = -1;
                    send(0x03, seq == 0xFF ? 1 : seq + 1, new byte[] {(byte) (code >> 8), (byte) code, (byte) status});
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void stopPending() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
            waiting = -1;
        }
    }

    private void reply(int seq, int code, int status, byte[] data) {
        byte[] content = new byte[3 + (data == null ? 0 : data.length)];
        content[0] = (byte) (code >> 8);
        content[1] = (byte) code;
        content[2] = (byte) status;
        if (data != null) {
            System.arraycopy(data, 0, content, 3, data.length);
        }
        send(0x02, seq, content);
    }

    private void send(int type, int seq, byte[] content) {
        int len = content.length;
        byte[] frame = new byte[len + 9];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) type;
        frame[3] = (byte) seq;
        frame[4] = (byte) len;
        frame[5] = (byte) (len >> 8);
        System.arraycopy(content, 0, frame, 6, len);
        for (int i = 2; i < 6 + len; i++) {
            frame[6 + len] ^= frame[i];
        }
        frame[7 + len] = (byte) 0xCC;
        frame[8 + len] = 0x33;
        try {
            toPhone.write(frame);
            toPhone.flush();
        } catch (IOException e) {
            // the link is gone
        }
    }

    /** Flat BER-TLV as tag hex to value hex. */
    private static Map<String, String> tlv(byte[] data) {
        Map<String, String> map = new HashMap<>();
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1f) == 0x1f) {
                while ((data[i++] & 0x80) != 0) {
                }
            }
            String tag = toHex(Arrays.copyOfRange(data, start, i));
            int len = data[i++] & 0xff;
            map.put(tag, toHex(Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return map;
    }

    /** ISO 9564 format 0: PIN field XOR the 12 PAN digits left of the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        byte[] pinField = hex(String.format("%02d", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    /**
     * ANSI X9.19: single-DES CBC under the left half over the data padded with zeros, the last
     * block decrypted under the right half and encrypted under the left again.
     */
    public static byte[] x919(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] left = Arrays.copyOfRange(key, 0, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                block[j] ^= data[i + j];
            }
            block = des(left, block, true);
        }
        return des(left, des(right, block, false), true);
    }

    /** First 4 bytes of 3DES of eight zero bytes under the key. */
    static byte[] checkValue(byte[] key) throws GeneralSecurityException {
        return Arrays.copyOf(des(key, new byte[8], true), 4);
    }

    /** DES (8-byte key) or two-key 3DES (16-byte key), ECB. */
    static byte[] des(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        }
        return cipher.doFinal(data);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xff));
        }
        return s.toString();
    }
}
