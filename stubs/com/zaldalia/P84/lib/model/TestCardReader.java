// Stand-in for the card reader hardware behind the zaldalia P84 ("xingzhe" 208) and zenrebex AFV-106/205
// drivers: one reader per Bluetooth address, holding a test card (or one of the number presented). It keeps
// the keys loaded into it and computes the PIN block (ISO 9564-0), the MAC (ANSI X9.19), the track cipher
// and field 55 (with an ARQC) from them. The cardholder's part (which card is presented, the PIN typed, the
// cancel key, the link dropping, the reader's own timer running out) is set through presentCard / enterPin /
// holdPin / pressCancel / dropLink / timeOut.
package com.zaldalia.P84.lib.model;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TestCardReader {

    /** What the cardholder does at the next card prompt. */
    public enum Card {
        /** swipes a stripe-only card */
        MAGNETIC,
        /** swipes the stripe of a chip card (the reader asks for the chip) */
        CHIP_SWIPED,
        /** inserts the chip card */
        IC,
        /** taps the chip card */
        RF
    }

    public enum Outcome { CARD, PIN, TIMEOUT, APP_CANCEL, DEVICE_CANCEL, LINK_LOST }

    private static final Map<String, TestCardReader> READERS = new LinkedHashMap<>();

    /** The reader at this address (brought into range on first use). */
    public static synchronized TestCardReader of(String address) {
        TestCardReader r = READERS.get(address);
        if (r == null) {
            r = new TestCardReader(address);
            READERS.put(address, r);
        }
        return r;
    }

    public static synchronized List<TestCardReader> all() {
        return new ArrayList<>(READERS.values());
    }

    /** Forgets every reader (between tests). */
    public static synchronized void reset() {
        READERS.clear();
    }

    // test card: one chip card (service code 201) and one stripe-only card (101)
    public static final String CHIP_PAN = "6226090000000048";
    public static final String STRIPE_PAN = "6228480402564890018";
    public static final String TEST_MAIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
    public static final String EXPIRY = "2512";
    private static final byte[] CARD_AC_KEY = hex("0123456789ABCDEFFEDCBA9876543210");

    public final String address;
    public String name;
    public volatile boolean inRange = true;
    public final String serial;

    private boolean connected;
    private Runnable onLinkLost;
    private boolean waiting;
    private boolean appCancel;
    private boolean deviceCancel;
    private boolean timedOut;
    private Card offered;
    private String offeredPan;
    private Card current;
    private String pin = "123456";
    private String lastPan;
    private int atc = 0x10;
    private String lastUn = "00000000";
    private String lastDisplay;

    /** The terminal master key: the test key until the app loads another. */
    public volatile byte[] mainKey = hex(TEST_MAIN_KEY);
    public volatile byte[] pinKey;
    public volatile byte[] trackKey;
    public volatile byte[] macKey;
    public final List<String> aids = new ArrayList<>();
    public final List<String> rids = new ArrayList<>();

    private TestCardReader(String address) {
        this.address = address;
        String tail = address.replace(":", "");
        tail = tail.length() > 4 ? tail.substring(tail.length() - 4) : tail;
        this.name = "MPOS-" + tail;
        this.serial = "00003203HK" + (tail + "00000000").substring(0, 8);
    }

    // ---------------- cardholder side ----------------

    public synchronized void presentCard(Card card) {
        presentCard(card, null);
    }

    /** A card with this number (null: the test card of its kind). */
    public synchronized void presentCard(Card card, String pan) {
        offered = card;
        offeredPan = pan;
        notifyAll();
    }

    public synchronized void enterPin(String pin) {
        this.pin = pin;
        notifyAll();
    }

    /** The cardholder types nothing: the PIN prompt times out. */
    public synchronized void holdPin() {
        this.pin = null;
    }

    /** The cardholder presses the reader's cancel key at the next prompt. */
    public synchronized void pressCancel() {
        deviceCancel = true;
        notifyAll();
    }

    /** The reader's own timer runs out at the next prompt (as once its timeout has passed). */
    public synchronized void timeOut() {
        timedOut = true;
        notifyAll();
    }

    /** The Bluetooth link drops (reader switched off or out of range). */
    public void dropLink() {
        Runnable r;
        synchronized (this) {
            r = connected ? onLinkLost : null;
            connected = false;
            inRange = false;
            notifyAll();
        }
        if (r != null) {
            r.run();
        }
    }

    public synchronized String lastDisplay() {
        return lastDisplay;
    }

    // ---------------- link ----------------

    public synchronized boolean connect(Runnable onLinkLost) {
        if (!inRange) {
            return false;
        }
        connected = true;
        this.onLinkLost = onLinkLost;
        return true;
    }

    /** Who hears the link drop. */
    public synchronized void setOnLinkLost(Runnable onLinkLost) {
        this.onLinkLost = onLinkLost;
    }

    public synchronized void disconnect() {
        connected = false;
        onLinkLost = null;
        notifyAll();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    // ---------------- prompts ----------------

    /**
     * Waits for a card allowed by kinds (bit 1 stripe, 2 contact chip, 4 contactless), or for the PIN
     * when forPin, until timeoutSec runs out, a cancel or the link drops.
     */
    public synchronized Outcome await(boolean forPin, int kinds, int timeoutSec) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutSec) * 1000L;
        waiting = true;
        appCancel = false;
        try {
            while (true) {
                if (!connected) {
                    return Outcome.LINK_LOST;
                }
                if (appCancel) {
                    return Outcome.APP_CANCEL;
                }
                if (deviceCancel) {
                    deviceCancel = false;
                    return Outcome.DEVICE_CANCEL;
                }
                if (forPin && pin != null) {
                    return Outcome.PIN;
                }
                if (!forPin && offered != null && (kinds & kindBit(offered)) != 0) {
                    current = offered;
                    offered = null;
                    lastPan = offeredPan != null ? offeredPan : current == Card.MAGNETIC ? STRIPE_PAN : CHIP_PAN;
                    return Outcome.CARD;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || timedOut) {
                    timedOut = false;
                    return Outcome.TIMEOUT;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return Outcome.TIMEOUT;
                }
            }
        } finally {
            waiting = false;
            appCancel = false;
        }
    }

    /** The app's cancel command: ends a pending prompt; returns whether one was pending. */
    public synchronized boolean cancelFromApp() {
        if (waiting) {
            appCancel = true;
            notifyAll();
            return true;
        }
        return false;
    }

    private static int kindBit(Card c) {
        switch (c) {
            case IC:
                return 2;
            case RF:
                return 4;
            default:
                return 1;
        }
    }

    /** Whether the reader is showing a card or PIN prompt now. */
    public synchronized boolean isPrompting() {
        return waiting;
    }

    public synchronized Card currentCard() {
        return current;
    }

    public synchronized String currentPan() {
        return lastPan;
    }

    public synchronized void show(String text) {
        lastDisplay = text;
    }

    // ---------------- keys ----------------

    /** A key as loaded: 8/16/24 bytes, or 12/20 bytes ending in its 4-byte check value. */
    public static byte[] checkedKey(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length == 8 || data.length == 16 || data.length == 24) {
            return data;
        }
        if (data.length == 12 || data.length == 20) {
            byte[] key = new byte[data.length - 4];
            System.arraycopy(data, 0, key, 0, key.length);
            byte[] kcv = des(key, new byte[8], true);
            for (int i = 0; i < 4; i++) {
                if (kcv[i] != data[key.length + i]) {
                    return null;
                }
            }
            return key;
        }
        return null;
    }

    /**
     * A work key as loaded: 8/16/24 bytes enciphered under the master key (3DES-ECB), or 12/20/28
     * bytes ending in the 4-byte check value of the clear key; null if that does not match.
     */
    public byte[] workKey(byte[] data) {
        if (data == null || data.length % 4 != 0 || data.length < 8 || data.length > 28) {
            return null;
        }
        int len = data.length % 8 == 0 ? data.length : data.length - 4;
        byte[] key = des(mainKey, Arrays.copyOf(data, len), false);
        byte[] withCheck = new byte[data.length];
        System.arraycopy(key, 0, withCheck, 0, len);
        System.arraycopy(data, len, withCheck, len, data.length - len);
        return checkedKey(withCheck);
    }

    // ---------------- card data ----------------

    private String serviceCode() {
        return current == Card.MAGNETIC ? "101" : "201";
    }

    public synchronized String track2() {
        return lastPan + "=" + EXPIRY + serviceCode() + "0000012345";
    }

    public synchronized String track3() {
        return "99" + lastPan + "=1561560000000000000003000000214000" + EXPIRY + "=000000000000";
    }

    /** A track as the reader sends it: cipher under the track key ('=' as D, F-padded), plain without one. */
    public synchronized String trackOut(String track) {
        if (trackKey == null) {
            return track;
        }
        StringBuilder sb = new StringBuilder(track.replace('=', 'D'));
        while (sb.length() % 16 != 0) {
            sb.append('F');
        }
        return toHex(des(trackKey, hex(sb.toString()), true));
    }

    public synchronized String pinBlock() {
        return pinBlock(pin, lastPan);
    }

    /** ISO 9564 format 0 PIN block under the PIN key; null without a PIN key. */
    public synchronized String pinBlock(String pinText, String pan) {
        if (pinKey == null || pinText == null) {
            return null;
        }
        StringBuilder pb = new StringBuilder();
        pb.append('0').append(Integer.toHexString(pinText.length()).toUpperCase()).append(pinText);
        while (pb.length() < 16) {
            pb.append('F');
        }
        return encryptPlainPinBlock(hex(pb.toString()), pan);
    }

    /** The PIN field (already built) xor the PAN field, under the PIN key. */
    public synchronized String encryptPlainPinBlock(byte[] pinField, String pan) {
        if (pinKey == null) {
            return null;
        }
        byte[] block = pinField.clone();
        if (pan != null && pan.length() >= 13) {
            byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
            for (int i = 0; i < 8; i++) {
                block[i] ^= panField[i];
            }
        }
        return toHex(des(pinKey, block, true));
    }

    /** ANSI X9.19 MAC under the MAC key; null without one. */
    public synchronized String mac(byte[] data) {
        if (macKey == null) {
            return null;
        }
        return toHex(x919(macKey, data));
    }

    /** Field 55 of the first GENERATE AC for this amount, with its ARQC. */
    public synchronized String field55(String amount, int transType) {
        String amt = String.format("%012d", fen(amount));
        String date = new SimpleDateFormat("yyMMdd").format(new Date());
        byte[] un = new byte[4];
        new SecureRandom().nextBytes(un);
        lastUn = toHex(un);
        atc++;
        String atcHex = String.format("%04X", atc & 0xFFFF);
        String tvr = "0000000000";
        String aip = "7C00";
        String iad = "07010103A00000010A01000000000000000000";
        String type = transType == 4 ? "31" : "00";
        String arqc = toHex(x919(CARD_AC_KEY, hex(amt + "000000000000" + "0156" + tvr + "0156" + date + type
                + lastUn + aip + atcHex + iad.substring(6, 14))));
        StringBuilder f = new StringBuilder();
        f.append(tlv("9F26", arqc)).append(tlv("9F27", "80")).append(tlv("9F10", iad))
                .append(tlv("9F37", lastUn)).append(tlv("9F36", atcHex)).append(tlv("95", tvr))
                .append(tlv("9A", date)).append(tlv("9C", type)).append(tlv("9F02", amt))
                .append(tlv("5F2A", "0156")).append(tlv("82", aip)).append(tlv("9F1A", "0156"))
                .append(tlv("9F03", "000000000000")).append(tlv("9F33", "E0E1C8"))
                .append(tlv("9F34", "420300")).append(tlv("9F35", "22"))
                .append(tlv("9F1E", toHex(serial.substring(serial.length() - 8).getBytes(StandardCharsets.US_ASCII))))
                .append(tlv("84", "A000000333010101")).append(tlv("9F09", "0030"))
                .append(tlv("9F41", String.format("%08d", atc)));
        return f.toString();
    }

    /**
     * Second GENERATE AC on the issuer's answer (the online data holds tag 8A): approved ("00" answer
     * code) gives a TC, anything else an AAC. Returns {approved ? "01" : "02", tag data}.
     */
    public synchronized String[] secondGac(String onlineData) {
        String arc = findTag(onlineData, "8A");
        boolean approved = "3030".equals(arc);
        String cid = approved ? "40" : "00";
        String atcHex = String.format("%04X", atc & 0xFFFF);
        String ac = toHex(x919(CARD_AC_KEY, hex((arc == null ? "0000" : arc) + atcHex + lastUn)));
        return new String[] {approved ? "01" : "02",
                tlv("9F26", ac) + tlv("9F27", cid) + tlv("9F36", atcHex) + tlv("95", "0000000000")};
    }

    // ---------------- helpers ----------------

    /** "1.00" (yuan) or "100" (fen) to fen. */
    public static long fen(String amount) {
        if (amount == null || amount.length() == 0) {
            return 0;
        }
        if (amount.contains(".")) {
            return new BigDecimal(amount).movePointRight(2).longValue();
        }
        return Long.parseLong(amount);
    }

    static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    /** Value of a primitive tag in a BER-TLV hex string (one-byte lengths), or null. */
    static String findTag(String data, String tag) {
        if (data == null) {
            return null;
        }
        int i = 0;
        while (i + 4 <= data.length()) {
            int t = Integer.parseInt(data.substring(i, i + 2), 16);
            int tl = (t & 0x1F) == 0x1F ? 4 : 2;
            String tg = data.substring(i, i + tl);
            i += tl;
            if (i + 2 > data.length()) {
                return null;
            }
            int l = Integer.parseInt(data.substring(i, i + 2), 16) * 2;
            i += 2;
            if (i + l > data.length()) {
                return null;
            }
            if (tg.equalsIgnoreCase(tag)) {
                return data.substring(i, i + l);
            }
            i += l;
        }
        return null;
    }

    public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher c;
            if (key.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ANSI X9.19: DES-CBC under the left key half, last block finished with the full key. */
    public static byte[] x919(byte[] key, byte[] data) {
        byte[] left = new byte[8];
        System.arraycopy(key, 0, left, 0, 8);
        int n = (data.length + 7) / 8;
        if (n == 0) {
            n = 1;
        }
        byte[] padded = new byte[n * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        byte[] block = new byte[8];
        for (int b = 0; b < n; b++) {
            for (int i = 0; i < 8; i++) {
                block[i] ^= padded[b * 8 + i];
            }
            block = b == n - 1 && key.length > 8 ? des(key, block, true) : des(left, block, true);
        }
        return block;
    }

    public static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
