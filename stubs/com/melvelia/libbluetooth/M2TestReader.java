/*
 * Stand-in for the Melvelia M2 card reader itself (the hardware behind the SPP link). It speaks the
 * M2 frame protocol (4C 4B, length, '/' request, 'o' ACK, 'O' response, pid, response code, 03, LRC)
 * and answers the driver's commands like a reader holding a test card: device info, master and
 * working keys (3DES, decrypted under the master key and checked against their check value), card
 * wait (magnetic, IC, contactless), track data encrypted with the track key, PBOC start with field 55
 * and second GAC, PIN block (ISO 9564 format 0 under the PIN key) and MAC (ANSI X9.19 under the MAC
 * key). Its keypad and card slot are set from outside: insertCard, setPinEntry, pressCancel, powerOff;
 * timeOut runs its card wait out.
 */
package com.melvelia.libbluetooth;

import com.melvelia.common.ByteUtils;
import com.melvelia.common.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class M2TestReader {

    /** What the keypad does when the reader asks for a PIN. */
    public static final String PIN_CANCEL = "CANCEL";
    public static final String PIN_TIMEOUT = "TIMEOUT";

    public static final String DEFAULT_TMK = "0123456789ABCDEFFEDCBA9876543210";

    private static final byte[] RC_OK = {'0', '0'};
    private static final byte[] RC_TIMEOUT = {'0', '7'};
    private static final byte[] RC_USER_CANCEL = {'0', ';'};
    private static final byte[] RC_UNSUPPORTED = {'0', '9'};

    private static final int KEY_USAGE_PIN = 5;
    private static final int KEY_USAGE_MAC = 6;
    private static final int KEY_USAGE_TRACK = 7;

    /** A card the reader can hold: kind 1 magnetic, 2 IC (contact), 4 contactless. */
    public static class TestCard {
        public final int kind;
        public final String pan;
        public final String expiry; // YYMM
        public final String serviceCode;
        public final int cardSeq;

        public TestCard(int kind, String pan, String expiry, String serviceCode, int cardSeq) {
            this.kind = kind;
            this.pan = pan;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
            this.cardSeq = cardSeq;
        }

        public static TestCard magnetic() {
            return new TestCard(1, "6222021234567890128", "2812", "101", 0);
        }

        public static TestCard ic() {
            return new TestCard(2, "6225881234567890", "2912", "220", 1);
        }

        public String track2() {
            return pan + "=" + expiry + serviceCode + "0000012345";
        }
    }

    private static M2TestReader instance;

    private final SecureRandom random = new SecureRandom();
    private String name = "M2-TEST";
    private String serial = "16000000000001";
    private String ksn = "FFFF1600000000000001";
    private byte[] tmk = ByteUtils.hexString2ByteArray(DEFAULT_TMK);
    private byte[] pinKey;
    private byte[] macKey;
    private byte[] trackKey;
    private boolean poweredOn = true;
    private TestCard card;
    private TestCard presented;
    private String pinEntry = "123456";
    private boolean cancelPressed;
    private boolean timedOut;
    private int atc = 1;
    private String amount = "000000000000";
    private String display;
    private Link link;

    public static synchronized M2TestReader getInstance() {
        if (instance == null) {
            instance = new M2TestReader();
        }
        return instance;
    }

    /** A fresh reader: default keys and settings, no card, powered on. */
    public static synchronized M2TestReader reset() {
        if (instance != null) {
            instance.powerOff();
        }
        instance = new M2TestReader();
        return instance;
    }

    public String getName() {
        return name;
    }

    public String getSerial() {
        return serial;
    }

    public synchronized void setMasterKey(byte[] tmk) {
        this.tmk = tmk.clone();
    }

    public synchronized void insertCard(TestCard card) {
        this.card = card;
        notifyAll();
    }

    public synchronized void removeCard() {
        card = null;
    }

    public synchronized void setPinEntry(String pinEntry) {
        this.pinEntry = pinEntry;
    }

    /** The cancel key: ends the card wait that is running or the next one. */
    public synchronized void pressCancel() {
        cancelPressed = true;
        notifyAll();
    }

    /** The card wait that is running (or the next one) runs out now, as once its timeout has passed. */
    public synchronized void timeOut() {
        timedOut = true;
        notifyAll();
    }

    public synchronized String getDisplay() {
        return display;
    }

    public synchronized void powerOff() {
        poweredOn = false;
        if (link != null) {
            link.close();
            link = null;
        }
        notifyAll();
    }

    public synchronized void powerOn() {
        poweredOn = true;
    }

    synchronized Link open(String mac) {
        if (!poweredOn) {
            return null;
        }
        if (link != null) {
            link.close();
        }
        link = new Link();
        final Link l = link;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(l);
            }
        }, "m2-reader");
        t.setDaemon(true);
        t.start();
        return link;
    }

    /** Both directions of one SPP connection. */
    public static class Link {
        private static final byte[] EOF = new byte[0];
        private final LinkedBlockingQueue<byte[]> toReader = new LinkedBlockingQueue<byte[]>();
        private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
        private volatile boolean closed;

        private final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed) {
                    throw new IOException("link closed");
                }
                toReader.offer(Arrays.copyOfRange(b, off, off + len));
            }
        };

        public OutputStream getOutputStream() {
            return out;
        }

        /** Next chunk from the reader, or null once the link is closed. */
        public byte[] read() {
            try {
                byte[] b = toHost.take();
                return b == EOF ? null : b;
            } catch (InterruptedException e) {
                return null;
            }
        }

        void send(byte[] frame) {
            if (!closed) {
                toHost.offer(frame);
            }
        }

        byte[] take() throws InterruptedException {
            byte[] b = toReader.take();
            return b == EOF ? null : b;
        }

        public void close() {
            if (!closed) {
                closed = true;
                toHost.offer(EOF);
                toReader.offer(EOF);
            }
        }
    }

    // ---------------------------------------------------------------- protocol

    private void serve(Link l) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            while (true) {
                byte[] chunk = l.take();
                if (chunk == null) {
                    return;
                }
                pending.write(chunk, 0, chunk.length);
                byte[] buf = pending.toByteArray();
                int pos = 0;
                while (buf.length - pos >= 4) {
                    if (buf[pos] != 0x4C || buf[pos + 1] != 0x4B) {
                        pos++;
                        continue;
                    }
                    int frameLen = ByteUtils.byte2int(buf[pos + 2], buf[pos + 3]) + 6;
                    if (buf.length - pos < frameLen) {
                        break;
                    }
                    byte[] frame = Arrays.copyOfRange(buf, pos, pos + frameLen);
                    pos += frameLen;
                    if (frame[4] == '/') {
                        handleRequest(l, frame);
                    }
                }
                pending.reset();
                pending.write(buf, pos, buf.length - pos);
            }
        } catch (InterruptedException e) {
            l.close();
        }
    }

    private void handleRequest(Link l, byte[] frame) throws InterruptedException {
        byte[] ins = {frame[5], frame[6]};
        byte pid = frame[7];
        if (CRC16.math_getlrc(frame, 2, frame.length - 1) != frame[frame.length - 1]) {
            l.send(ackFrame(ins, pid, new byte[]{'0', '5'}));
            return;
        }
        byte[] params = Arrays.copyOfRange(frame, 8, frame.length - 2);
        Thread.sleep(2);
        l.send(ackFrame(ins, pid, RC_OK));
        Reply reply = answer(ins, params);
        if (reply == null) {
            return;
        }
        Thread.sleep(2);
        l.send(responseFrame(ins, pid, reply.rc, reply.data));
    }

    private static byte[] ackFrame(byte[] ins, byte pid, byte[] rc) {
        byte[] f = {0x4C, 0x4B, 0x00, 0x06, 'o', ins[0], ins[1], pid, rc[0], rc[1], 0x03, 0};
        f[11] = CRC16.math_getlrc(f, 2, 11);
        return f;
    }

    private static byte[] responseFrame(byte[] ins, byte pid, byte[] rc, byte[] data) {
        int len = 6 + data.length;
        byte[] f = new byte[len + 6];
        f[0] = 0x4C;
        f[1] = 0x4B;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = 'O';
        f[5] = ins[0];
        f[6] = ins[1];
        f[7] = pid;
        f[8] = rc[0];
        f[9] = rc[1];
        System.arraycopy(data, 0, f, 10, data.length);
        f[f.length - 2] = 0x03;
        f[f.length - 1] = CRC16.math_getlrc(f, 2, f.length - 1);
        return f;
    }

    private static class Reply {
        final byte[] rc;
        final byte[] data;

        Reply(byte[] rc, byte[] data) {
            this.rc = rc;
            this.data = data;
        }
    }

    private static Reply ok(byte[] data) {
        return new Reply(RC_OK, data);
    }

    private static boolean is(byte[] ins, int a, int b) {
        return ins[0] == (byte) a && ins[1] == (byte) b;
    }

    private Reply answer(byte[] ins, byte[] p) throws InterruptedException {
        if (is(ins, 0xF1, 0x01)) {
            return ok(lv(ksn, serial, "M2-HW-1.0"));
        } else if (is(ins, 0xF1, 0x02)) {
            return ok(randomBytes(8));
        } else if (is(ins, 0xF8, 0x04)) {
            synchronized (this) {
                tmk = Arrays.copyOfRange(p, 2, p.length);
            }
            return ok(new byte[]{0});
        } else if (is(ins, 0xF8, 0x05)) {
            return loadWorkingKey(p);
        } else if (is(ins, 0xF8, 0x02)) {
            byte[] key = keyFor(p[0] & 0xff);
            return key == null ? ok(new byte[]{1}) : ok(concat(new byte[]{0}, kcv(key)));
        } else if (is(ins, 0xF8, 0x06)) {
            if (trackKey == null) {
                return ok(new byte[]{1});
            }
            byte[] data = pad8(Arrays.copyOfRange(p, 3, 3 + (p[2] & 0xff)), (byte) 0);
            return ok(concat(new byte[]{0}, tdes(trackKey, data, true)));
        } else if (is(ins, 0xD1, 0x21)) {
            return checkCard(p);
        } else if (is(ins, 0xD1, 0x22)) {
            return readTracks(p[0] & 0xff);
        } else if (is(ins, 0xD1, 0xA0)) {
            synchronized (this) {
                presented = null;
            }
            return ok(new byte[0]);
        } else if (is(ins, 0x1C, 0x05)) {
            return pbocStart(p);
        } else if (is(ins, 0x1C, 0x06)) {
            return secondGac(p);
        } else if (is(ins, 0x1C, 0x07)) {
            synchronized (this) {
                atc++;
            }
            return ok(new byte[0]);
        } else if (is(ins, 0x1A, 0x21)) {
            return pinBlock(p[1] & 0xff);
        } else if (is(ins, 0x1A, 0x22)) {
            return mac(p);
        } else if (is(ins, 0x1D, 0xE1)) {
            synchronized (this) {
                display = gb2312(Arrays.copyOfRange(p, 12, p.length));
            }
            return ok(new byte[]{0});
        } else if (is(ins, 0x1D, 0x08)) {
            // 关机: ACK 之后断开, 不再应答
            powerOff();
            return null;
        } else if (is(ins, 0x1D, 0xA9)) {
            return ok(new byte[]{85});
        } else if (is(ins, 0x1D, 0xA2)) {
            return ok(ByteUtils.string2ASCIIByteArray(serial));
        } else if (is(ins, 0x1D, 0xA0)) {
            serial = ByteUtils.asciiByteArray2String(p);
            return ok(new byte[0]);
        } else if (is(ins, 0x1D, 0xA8) || is(ins, 0x1D, 0xE0)) {
            return ok(new byte[]{0});
        } else if (is(ins, 0xFF, 0x0B)) {
            return ok(p);
        }
        return new Reply(RC_UNSUPPORTED, new byte[0]);
    }

    /**
     * The key data is one key (16 bytes, or 16 and its 4-byte check value) or the sign-in blob of n
     * keys: n ciphers of 16 bytes, then their n check values. Usage 5, 6, 7 take key 0, 1, 2 of it.
     */
    private Reply loadWorkingKey(byte[] p) {
        int usage = p[2] & 0xff;
        byte[] blob = Arrays.copyOfRange(p, 4, p.length);
        int slot = usage - KEY_USAGE_PIN;
        int n = blob.length == 16 ? 1 : blob.length / 20;
        if (slot < 0 || slot > 2 || n == 0 || (blob.length != 16 && blob.length % 20 != 0)) {
            return ok(new byte[]{2});
        }
        if (slot >= n) {
            slot = n - 1;
        }
        byte[] clear;
        synchronized (this) {
            clear = tdes(tmk, Arrays.copyOfRange(blob, slot * 16, slot * 16 + 16), false);
        }
        byte[] check = kcv(clear);
        int at = n * 16 + slot * 4;
        if (blob.length != 16 && !Arrays.equals(check, Arrays.copyOfRange(blob, at, at + 4))) {
            return ok(new byte[]{1});
        }
        synchronized (this) {
            if (usage == KEY_USAGE_PIN) {
                pinKey = clear;
            } else if (usage == KEY_USAGE_MAC) {
                macKey = clear;
            } else {
                trackKey = clear;
            }
        }
        return ok(concat(new byte[]{0}, check));
    }

    private synchronized byte[] keyFor(int usage) {
        return usage == KEY_USAGE_PIN ? pinKey : usage == KEY_USAGE_MAC ? macKey
                : usage == KEY_USAGE_TRACK ? trackKey : tmk;
    }

    /** Waits for an allowed card, the cancel key, or the timeout. */
    private synchronized Reply checkCard(byte[] p) throws InterruptedException {
        boolean noContactless = p[0] == 1;
        amount = ByteUtils.byteArray2HexString(Arrays.copyOfRange(p, 1, 7));
        int payType = p[7] & 0xff;
        long deadline = System.currentTimeMillis() + (p[8] & 0xff) * 1000L;
        presented = null;
        while (true) {
            if (!poweredOn) {
                return null;
            }
            if (cancelPressed) {
                cancelPressed = false;
                return new Reply(RC_USER_CANCEL, new byte[0]);
            }
            if (card != null && (card.kind & payType) != 0 && !(noContactless && card.kind == 4)) {
                presented = card;
                return ok(new byte[]{(byte) card.kind});
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || timedOut) {
                timedOut = false;
                return new Reply(RC_TIMEOUT, new byte[0]);
            }
            wait(left);
        }
    }

    /** Card record: state, type, ksn, random, PAN, expiry, track lengths, then cipher tracks. */
    private Reply readTracks(int encryptType) {
        TestCard c;
        byte[] tdk;
        synchronized (this) {
            c = presented;
            tdk = trackKey;
        }
        if (c == null || tdk == null) {
            return ok(new byte[]{(byte) 0xFF});
        }
        String track2 = c.track2().replace('=', 'D');
        byte[] track2Cipher = tdes(tdk, ByteUtils.hexString2ByteArray(padF(track2)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(encryptType);
        out.write(ByteUtils.hexString2ByteArray(ksn.substring(ksn.length() - 16)), 0, 8);
        out.write(randomBytes(8), 0, 8);
        String panF = (c.pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20);
        out.write(ByteUtils.hexString2ByteArray(panF), 0, 10);
        out.write(ByteUtils.hexString2ByteArray(c.expiry), 0, 2);
        out.write(0);
        out.write(track2.length());
        out.write(0);
        out.write(track2Cipher.length);
        out.write(track2Cipher, 0, track2Cipher.length);
        out.write(0);
        out.write(new byte[6], 0, 6);
        byte[] sc = ByteUtils.string2ASCIIByteArray(c.serviceCode);
        out.write(sc, 0, sc.length);
        return ok(out.toByteArray());
    }

    private Reply pbocStart(byte[] p) {
        TestCard c;
        synchronized (this) {
            c = presented;
        }
        if (c == null || c.kind == 1) {
            return ok(new byte[]{(byte) 0xFE});
        }
        String amt = ByteUtils.byteArray2HexString(Arrays.copyOfRange(p, 1, 7));
        String date = ByteUtils.byteArray2HexString(Arrays.copyOfRange(p, 7, 10));
        String un = ByteUtils.byteArray2HexString(randomBytes(4));
        String atcHex = String.format("%04x", atc & 0xffff);
        String arqc = cryptogram(c, amt + un + atcHex + date + "80");
        // Apart from 9F26, 9F37, 9F36, 9A, 9F02, 9F1E and 9F41, every tag in this field 55 is a
        // constant. These include the CID, IAD, TVR, AIP, AID, currency and country codes and
        // terminal capabilities. On a real terminal, the card and the terminal configuration
        // supply these values for each transaction. 9F27 is always 80 here, so every first GAC
        // asks for an online authorisation.
        String f55 = tlv("9F26", arqc) + tlv("9F27", "80") + tlv("9F10", "07010103a0a802010a010000000000")
                + tlv("9F37", un) + tlv("9F36", atcHex) + tlv("95", "0000000800") + tlv("9A", date)
                + tlv("9C", "00") + tlv("9F02", amt) + tlv("5F2A", "0156") + tlv("82", "7c00")
                + tlv("9F1A", "0156") + tlv("9F03", "000000000000") + tlv("9F33", "e0e1c8")
                + tlv("9F34", "420300") + tlv("9F35", "22")
                + tlv("9F1E", ByteUtils.byteArray2HexString(ByteUtils.string2ASCIIByteArray(serial.substring(serial.length() - 8))))
                + tlv("84", "a000000333010101") + tlv("9F09", "0020")
                + tlv("9F41", String.format("%08d", atc));
        byte[] head = {0x00, 0x01, (byte) c.cardSeq};
        return ok(concat(head, ByteUtils.hexString2ByteArray(f55)));
    }

    /** Approves with a TC when the host's 8A is "00", otherwise the card declines (status 03). */
    private Reply secondGac(byte[] p) {
        TestCard c;
        synchronized (this) {
            c = presented;
        }
        int len = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        String hostTlv = ByteUtils.byteArray2HexString(Arrays.copyOfRange(p, 2, 2 + len));
        String arc = hostTlv.startsWith("8a02") ? hostTlv.substring(4, 8) : "";
        // Approval depends only on the host data starting with tag 8A of length 2 whose value is
        // the ASCII digits "00". If 8A comes later in the data, or is missing, the card declines
        // here. An EMV card decides the second GENERATE AC by its own risk management, not by the
        // response code alone.
        boolean approved = "3030".equals(arc) && c != null;
        String tc = c == null ? "0000000000000000" : cryptogram(c, hostTlv + (approved ? "40" : "00"));
        String out = tlv("9F26", tc) + tlv("9F27", approved ? "40" : "00") + tlv("95", "0000000800")
                + tlv("9F36", String.format("%04x", atc & 0xffff));
        byte[] tlvBytes = ByteUtils.hexString2ByteArray(out);
        byte[] data = new byte[3 + tlvBytes.length];
        data[0] = approved ? (byte) 0x00 : (byte) 0x03;
        data[1] = (byte) (tlvBytes.length >> 8);
        data[2] = (byte) tlvBytes.length;
        System.arraycopy(tlvBytes, 0, data, 3, tlvBytes.length);
        return ok(data);
    }

    /** ISO 9564 format 0 PIN block under the PIN key: status 0 and 8 bytes, 1 cancelled, 2 timeout. */
    private Reply pinBlock(int seconds) throws InterruptedException {
        String entry;
        TestCard c;
        byte[] key;
        synchronized (this) {
            entry = pinEntry;
            c = presented;
            key = pinKey;
        }
        if (PIN_CANCEL.equals(entry)) {
            return ok(new byte[]{1});
        }
        // There is no keypad wait here. The PIN comes from setPinEntry, and PIN_CANCEL or
        // PIN_TIMEOUT stand for the holder's action. Only the timeout path, or a missing card or
        // PIN key, blocks the reader thread for the full number of seconds the host asked for,
        // before it reports status 2.
        if (PIN_TIMEOUT.equals(entry) || c == null || key == null) {
            Thread.sleep(seconds * 1000L);
            return ok(new byte[]{2});
        }
        String pinField = (String.format("%02d", entry.length()) + entry + "FFFFFFFFFFFFFF").substring(0, 16);
        String pan12 = c.pan.substring(c.pan.length() - 13, c.pan.length() - 1);
        byte[] a = ByteUtils.hexString2ByteArray(pinField);
        byte[] b = ByteUtils.hexString2ByteArray("0000" + pan12);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return ok(concat(new byte[]{0}, tdes(key, a, true)));
    }

    /** ANSI X9.19 MAC: DES-CBC under the key's left half, last block 3DES. */
    private Reply mac(byte[] p) {
        byte[] key;
        synchronized (this) {
            key = macKey;
        }
        int len = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        if (key == null) {
            return new Reply(RC_UNSUPPORTED, new byte[0]);
        }
        return ok(x919(key, pad8(Arrays.copyOfRange(p, 4, 4 + len), (byte) 0)));
    }

    // ---------------------------------------------------------------- helpers

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** Application cryptogram over the data with a card key derived from the PAN. */
    private String cryptogram(TestCard c, String dataHex) {
        // The cryptogram is computed by the reader itself as an X9.19 MAC. Its card key is derived
        // from the PAN and card sequence number under the fixed DEFAULT_TMK_BYTES, so a master key
        // loaded with F8 04 or setMasterKey never changes it. Under EMV, the chip card computes
        // the ARQC and TC with its own issuer-derived key, so a host cannot check these values the
        // way an issuer checks a real card's cryptogram.
        byte[] cardKey = tdes(DEFAULT_TMK_BYTES, ByteUtils.hexString2ByteArray(padF(c.pan + c.cardSeq)), true);
        cardKey = Arrays.copyOf(concat(cardKey, cardKey), 16);
        return ByteUtils.byteArray2HexString(x919(cardKey, pad8(ByteUtils.hexString2ByteArray(dataHex), (byte) 0)));
    }

    private static final byte[] DEFAULT_TMK_BYTES = ByteUtils.hexString2ByteArray(DEFAULT_TMK);

    private static byte[] lv(String... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String f : fields) {
            byte[] b = ByteUtils.string2ASCIIByteArray(f);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static String tlv(String tag, String valueHex) {
        return tag.toLowerCase() + String.format("%02x", valueHex.length() / 2) + valueHex.toLowerCase();
    }

    private static String padF(String s) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() % 16 != 0) {
            sb.append('F');
        }
        return sb.toString();
    }

    private static byte[] pad8(byte[] data, byte fill) {
        int n = data.length == 0 ? 8 : (data.length + 7) / 8 * 8;
        byte[] out = Arrays.copyOf(data, n);
        Arrays.fill(out, data.length, n, fill);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String gb2312(byte[] b) {
        try {
            return new String(b, "GB2312");
        } catch (IOException e) {
            return ByteUtils.byteArray2HexString(b);
        }
    }

    public static byte[] kcv(byte[] key) {
        return Arrays.copyOf(tdes(key, new byte[8], true), 4);
    }

    public static byte[] tdes(byte[] key16, byte[] data, boolean encrypt) {
        try {
            byte[] k = concat(key16, Arrays.copyOf(key16, 8));
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] des(byte[] key8, byte[] block, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key8, "DES"));
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] x919(byte[] key16, byte[] data) {
        byte[] left = Arrays.copyOf(key16, 8);
        byte[] right = Arrays.copyOfRange(key16, 8, 16);
        byte[] chain = new byte[8];
        for (int off = 0; off < data.length; off += 8) {
            for (int i = 0; i < 8; i++) {
                chain[i] ^= data[off + i];
            }
            chain = des(left, chain, true);
        }
        return des(left, des(right, chain, false), true);
    }
}
