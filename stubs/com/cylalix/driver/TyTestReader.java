// Stand-in for a TY card reader (TY 63250 / TY 71249 "hestia"): the device at the far end of
// the Bluetooth, USB or audio link. It answers the SDK's APDU commands (CLA INS P1 P2 Lc data,
// reply data + SW1 SW2) like a reader holding a test card: it keeps the main key and the work
// keys loaded into it, returns the card number, tracks (track data encrypted with the TDK),
// field 55 with an ARQC, a PIN block (ISO format 0 under the PIK) and an X9.19 MAC (MAK).
package com.cylalix.driver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TyTestReader {

    public static final String MODEL_63250 = "63250";
    public static final String MODEL_71249 = "71249";

    /** Model given to readers nobody registered; "cylalix.reader.model" overrides. */
    public static String defaultModel = System.getProperty("cylalix.reader.model", MODEL_71249);

    /** Test main key, as delivered with the reader (and known to the stand-in server). */
    public static final String TEST_TMK = "0123456789ABCDEFFEDCBA9876543210";
    /** Key the main key is sent under (UPDATE_MAINKEY). */
    public static final String TEST_TRANSPORT_KEY = "11111111111111112222222222222222";
    /** Key of the test card's application cryptograms. */
    private static final String CARD_KEY = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8";

    public enum Card { MAGNETIC, IC, CONTACTLESS }

    /** Return values of transceive besides a reply length. */
    public static final int NO_REPLY = -3;
    public static final int LINK_DOWN = -1;

    private static final Map<String, TyTestReader> readers = new HashMap<String, TyTestReader>();

    /** Reader at address (created with the default model when first asked for). */
    public static synchronized TyTestReader at(String address) {
        String key = address == null ? "" : address.toUpperCase(Locale.US);
        TyTestReader reader = readers.get(key);
        if (reader == null) {
            reader = new TyTestReader(key, defaultModel);
            readers.put(key, reader);
        }
        return reader;
    }

    /** Puts a fresh reader of model at address, replacing any earlier one. */
    public static synchronized TyTestReader install(String address, String model) {
        TyTestReader reader = new TyTestReader(address.toUpperCase(Locale.US), model);
        readers.put(reader.address, reader);
        return reader;
    }

    private final String address;
    private final String model;
    private final String sn;

    private String tmk = TEST_TMK;
    private String transportKey = TEST_TRANSPORT_KEY;
    private byte[] tdk, pik, mak;
    private final List<String> aids = new ArrayList<String>();
    private final List<String> rids = new ArrayList<String>();
    private byte[] subAppParams;
    private byte[] deviceParams;
    private String merTerNum = "898100012340001" + "00000001";
    private byte[] batchFlow = { 0x00, 0x00, 0x01, 0x00, 0x00, 0x01 };

    private boolean linked = false;
    private Card card = Card.IC;
    private String pin = "123456";
    private String stripeServiceCode = "101";
    private String lastPan;
    private byte[] lastArqc;
    private int cancelCount = 0;
    private int linkCount = 0;
    private boolean timedOut;
    private int waitCount = 0;

    /** Test card. */
    public static final String PAN = "6228480012345678901";
    public static final String EXPIRY = "2812";

    private TyTestReader(String address, String model) {
        this.address = address;
        this.model = model;
        String digits = address.replace(":", "");
        if (digits.length() < 10) {
            digits = "0000000000" + digits;
        }
        this.sn = model + "0" + digits.substring(digits.length() - 10);
        subAppParams = new byte[116];
        System.arraycopy(hex("F0E8A6EB"), 0, subAppParams, 4, 4);
        subAppParams[9] = 0x01;
        for (int i = 11; i < 14; i++) {
            subAppParams[i] = 0x01;
        }
        subAppParams[27] = 0x00;
        subAppParams[29] = 0x00;
        subAppParams[31] = 0x01;
        subAppParams[110] = 0x07;
    }

    // ---- what a test (or the person at the reader) does ----

    /** Card in the slot / on the stripe / on the antenna; null for none. */
    public synchronized void present(Card card) {
        this.card = card;
        notifyAll();
    }

    /** Service code on the stripe ("101"; "201" for a chip card swiped on the stripe). */
    public synchronized void setStripeServiceCode(String serviceCode) {
        this.stripeServiceCode = serviceCode;
    }

    /** PIN the cardholder types on the reader's keypad; null types nothing. */
    public synchronized void setPin(String pin) {
        this.pin = pin;
        notifyAll();
    }

    /** The reader's wait (card or PIN) runs out now, as it does once its own timeout has passed. */
    public synchronized void timeOut() {
        timedOut = true;
        notifyAll();
    }

    /** The Bluetooth link breaks (reader switched off or out of range). */
    public synchronized void dropLink() {
        linked = false;
        linkCount++;
        notifyAll();
    }

    public String getModel() {
        return model;
    }

    public String getSn() {
        return sn;
    }

    public synchronized boolean hasWorkKeys() {
        return tdk != null && pik != null && mak != null;
    }

    public synchronized List<String> getAids() {
        return new ArrayList<String>(aids);
    }

    public synchronized List<String> getRids() {
        return new ArrayList<String>(rids);
    }

    public synchronized byte[] getDeviceParams() {
        return deviceParams;
    }

    // ---- the link ----

    public synchronized boolean connect() {
        linked = true;
        linkCount++;
        return true;
    }

    public synchronized void disconnect() {
        linked = false;
        linkCount++;
        notifyAll();
    }

    public synchronized boolean isLinked() {
        return linked;
    }

    /** Card or PIN waits begun so far; a cancel made once one has begun ends it. */
    public synchronized int getWaitCount() {
        return waitCount;
    }

    /**
     * Runs one command. Returns the reply length, NO_REPLY when the reader gives no answer
     * within waitMillis, LINK_DOWN when the link is (or goes) down.
     */
    public int transceive(byte[] cmd, int len, byte[] reply, long waitMillis) {
        byte[] command = new byte[len];
        System.arraycopy(cmd, 0, command, 0, len);
        byte[] answer;
        synchronized (this) {
            if (!linked) {
                return LINK_DOWN;
            }
            int link = linkCount;
            try {
                answer = process(command, System.currentTimeMillis() + waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return LINK_DOWN;
            }
            if (!linked || link != linkCount) {
                return LINK_DOWN;
            }
            if (answer == null) {
                return cancelled ? LINK_DOWN : NO_REPLY;
            }
        }
        System.arraycopy(answer, 0, reply, 0, answer.length);
        return answer.length;
    }

    private boolean cancelled;

    private byte[] process(byte[] cmd, long deadline) throws InterruptedException {
        if (cmd.length < 5) {
            return sw(null, "6700");
        }
        String head = hexOf(cmd, 0, 2);
        int p1 = cmd[2] & 0xff;
        int p2 = cmd[3] & 0xff;
        byte[] data = body(cmd);
        cancelled = false;

        if (head.equals("FE01") && p1 == 0x01) {
            return queryInfo(p2);
        }
        if (head.equals("F0CC")) {
            cancelCount++;
            notifyAll();
            return sw(null, "9000");
        }
        if (head.equals("F000") && p1 == 0x01) {
            return sw(ascii("V1.00.00R6120"), "9000");
        }
        if (head.equals("F0B0")) {
            return p1 == 0x00 ? sw(hex("A0B1C2D3" + sn.substring(sn.length() - 8)), "9000")
                    : sw(ascii(merTerNum), "9000");
        }
        if (head.equals("F0F8")) {
            merTerNum = new String(data);
            return sw(null, "9000");
        }
        if (head.equals("F08A")) {
            if (p1 == 0x01) {
                return sw(subAppParams, "9000");
            }
            deviceParams = data;
            return sw(null, "9000");
        }
        if (head.equals("F066")) {
            if (p1 == 0x02) {
                byte[] info = p2 == 0 ? concat(ascii("TY" + model + " OK"), new byte[] { (byte) 0xFF }) : new byte[0];
                return sw(info, "9000");
            }
            return sw(null, "9000");
        }
        if (head.equals("F06C")) {
            byte[] factor = hex("1122334455667788");
            return sw(concat(tlv(0x01, hex("0000" + sn.substring(sn.length() - 12))), tlv(0x02, factor),
                    tlv(0x03, des3(true, hex(tmk), factor))), "9000");
        }
        if (head.equals("F0A0")) {
            return sw(new byte[] { 0x55 }, "9000");
        }
        if (head.equals("F0A4")) {
            if (p1 == 0x00) {
                return sw(batchFlow, "9000");
            }
            batchFlow = data;
            return sw(null, "9000");
        }
        if (head.equals("F0ED")) {
            transportKey = hexOf(data, 0, 16);
            return sw(null, "9000");
        }
        if (head.equals("F0EB")) {
            byte[] key = loadKey(transportKey, data);
            if (key == null) {
                return sw(null, "6988");
            }
            tmk = hexOf(key, 0, 16);
            tdk = pik = mak = null;
            return sw(null, "9000");
        }
        if (head.equals("F0A5")) {
            byte[] key = loadKey(tmk, data);
            if (key == null) {
                return sw(null, "6988");
            }
            if (p1 == 0x02) {
                tdk = key;
            } else if (p1 == 0x03) {
                pik = key;
            } else if (p1 == 0x04) {
                mak = key;
            } else {
                return sw(null, "6A86");
            }
            return sw(null, "9000");
        }
        if (head.equals("F0FF")) {
            if (p2 == 0x01) {
                return sw(new byte[] { 0x01 }, "9000");
            }
            return sw(new byte[] { flag(tdk), flag(pik), flag(mak) }, "9000");
        }
        if (head.equals("F0A3")) {
            if (data.length == 0) {
                return sw(null, "6700");
            }
            (p1 == 0x00 ? aids : rids).add(hexOf(data, 0, data.length));
            return sw(null, "9000");
        }
        if (head.equals("F0A6")) {
            if (mak == null) {
                return sw(null, "8A03");
            }
            return sw(x919(mak, data), "9000");
        }
        if (head.equals("F0F0")) {
            return swipe(data, p2, deadline);
        }
        if (head.equals("F0F1")) {
            return inputPin(p1, p2, data, deadline);
        }
        if (head.equals("F0D3")) {
            return tradeResponse(data);
        }
        if (head.equals("F0D4")) {
            lastArqc = null;
            return sw(null, "9000");
        }
        if (head.equals("F0CD")) {
            linked = false;
            linkCount++;
            notifyAll();
            return sw(null, "9000");
        }
        return sw(null, "6D00");
    }

    private byte[] queryInfo(int item) {
        switch (item) {
            case 0x03:
                return sw(tlv(0x03, ascii("TY-" + model)), "9000");
            case 0x04:
                return sw(tlv(0x04, ascii("V3.0.1")), "9000");
            case 0x05:
                return sw(tlv(0x05, ascii("H1.0")), "9000");
            case 0x06:
                return sw(tlv(0x06, ascii(sn)), "9000");
            case 0x07:
                return sw(tlv(0x07, ascii("HW-" + sn.substring(sn.length() - 6))), "9000");
            case 0x09:
                return sw(tlv(0x09, hex("FFFF" + sn.substring(sn.length() - 12))), "9000");
            case 0x0a:
                // byte 0: own PIN pad; the 63250 has none
                return sw(tlv(0x0a, new byte[] { (byte) (MODEL_63250.equals(model) ? 0x00 : 0x01) }), "9000");
            default:
                return sw(null, "6A88");
        }
    }

    /**
     * Waits until cond holds, the deadline passes, the app cancels or the link drops.
     * Returns true when cond holds.
     */
    private boolean await(Condition cond, long deadline) throws InterruptedException {
        int cancels = cancelCount;
        int link = linkCount;
        waitCount++;
        while (!cond.holds()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || timedOut || !linked || link != linkCount) {
                timedOut = false;
                return false;
            }
            if (cancels != cancelCount) {
                cancelled = true;
                return false;
            }
            wait(Math.min(left, 50));
        }
        return true;
    }

    private interface Condition {
        boolean holds();
    }

    private byte[] swipe(byte[] data, int p2, long deadline) throws InterruptedException {
        if (data.length < 14) {
            return sw(null, "6700");
        }
        if (tdk == null) {
            return sw(null, "8A01");
        }
        String amount = hexOf(data, 0, 6);
        String time = hexOf(data, 6, 6);
        byte tradeType = data[12];
        int seconds = data[13] & 0xff;
        long readerDeadline = System.currentTimeMillis() + (seconds == 0 ? 60000 : seconds * 1000L);
        final int mask = (p2 & 0x07) == 0 ? 0x07 : p2 & 0x07;
        boolean present = await(new Condition() {
            public boolean holds() {
                return card != null && (mask & bit(card)) != 0;
            }
        }, Math.min(deadline, readerDeadline));
        if (!present) {
            return null;
        }
        lastPan = PAN;
        byte[] random = hex("0102030405060708");
        if (card == Card.MAGNETIC) {
            String track2 = PAN + "D" + EXPIRY + stripeServiceCode + "0000000000";
            String track3 = "99" + PAN + "D156156000000000000000000000000000000000000" + EXPIRY + "0000000000";
            byte[] out = concat(new byte[] { 0x00 },
                    tlv(0x01, bcdF(PAN)),
                    tlv(0x02, encryptTrack(track2)),
                    tlv(0x03, encryptTrack(track3)),
                    tlv(0x04, hex(EXPIRY)),
                    tlv(0x05, bcdF(stripeServiceCode)),
                    tlv(0x06, random),
                    tlv(0x07, batchFlow));
            return sw(out, "9000");
        }
        String track2 = PAN + "D" + EXPIRY + "201" + "0000000000";
        byte[] field55 = field55(amount, time, tradeType);
        byte[] out = concat(new byte[] { (byte) (card == Card.IC ? 0x01 : 0x02) },
                tlv(0x01, new byte[] { 0x01 }),
                tlv(0x02, bcdF(PAN)),
                tlv(0x03, field55),
                tlv(0x04, encryptTrack(track2)),
                tlv(0x05, hex(EXPIRY)),
                tlv(0x06, random),
                tlv(0x07, batchFlow));
        return sw(out, "9000");
    }

    private static int bit(Card card) {
        return card == Card.MAGNETIC ? 0x01 : card == Card.IC ? 0x02 : 0x04;
    }

    private byte[] field55(String amount, String time, byte tradeType) {
        // The unpredictable number (tag 9F37) is the same four bytes on every transaction in this
        // stub, whereas EMV calls for a fresh value each time. Because every other CDOL input
        // besides amount, date and trade type is also fixed, the ARQC computed from it repeats
        // whenever those three repeat.
        byte[] unpredictable = hex("5A6B7C8D");
        // The application transaction counter (tag 9F36) is fixed at 0012 here and is reported
        // again in the second cryptogram's reply, whereas an EMV card increments its counter with
        // every transaction.
        byte[] atc = hex("0012");
        byte[] tvr = hex("0000000000");
        byte[] cdol = concat(hex(amount), hex("000000000000"), hex("0156"), tvr, hex("0156"),
                hex(time.substring(0, 6)), new byte[] { tradeType }, unpredictable, hex("7C00"), atc);
        lastArqc = cbcMac(hex(CARD_KEY), cdol);
        return concat(
                tlv2("9F26", lastArqc), tlv2("9F27", hex("80")),
                tlv2("9F10", hex("07010103A0A000010A010000000000" + "1A2B3C4D")),
                tlv2("9F37", unpredictable), tlv2("9F36", atc), tlv2("95", tvr),
                tlv2("9A", hex(time.substring(0, 6))), tlv2("9C", new byte[] { tradeType }),
                tlv2("9F02", hex(amount)), tlv2("5F2A", hex("0156")), tlv2("82", hex("7C00")),
                tlv2("9F1A", hex("0156")), tlv2("9F03", hex("000000000000")),
                tlv2("9F33", hex("E0E1C8")), tlv2("9F34", hex("420300")), tlv2("9F35", hex("22")),
                tlv2("9F1E", ascii("TY" + sn.substring(sn.length() - 6))),
                tlv2("84", hex("A000000333010101")), tlv2("9F09", hex("0030")),
                tlv2("9F41", hex("00000001")));
    }

    private byte[] inputPin(int mode, int p2, byte[] data, long deadline) throws InterruptedException {
        if (MODEL_63250.equals(model)) {
            return sw(null, "6D00");
        }
        if (pik == null) {
            return sw(null, "8A02");
        }
        String pan = lastPan;
        if (p2 == 0xFF && data.length >= 8) {
            String field = hexOf(data, 0, 8);
            int n = Integer.parseInt(field.substring(0, 2), 16);
            pan = field.substring(2, 2 + Math.min(n, 14));
        }
        if (mode == 0x01) {
            return sw(null, "9000");
        }
        boolean typed = await(new Condition() {
            public boolean holds() {
                return pin != null;
            }
        }, deadline);
        if (!typed) {
            return null;
        }
        return sw(des3(true, pik, pinBlock(pin, pan)), "9000");
    }

    private byte[] tradeResponse(byte[] data) {
        if (lastArqc == null) {
            return sw(null, "6985");
        }
        String auth = hexOf(data, 0, 2);
        boolean approved = "3030".equals(auth);
        boolean scripts = false;
        for (int i = 2; i < data.length; ) {
            int tag = data[i] & 0xff;
            int l = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            if (tag == 0x71 || tag == 0x72) {
                scripts = true;
            }
            i += 2 + l;
        }
        byte[] cryptogram = cbcMac(hex(CARD_KEY), concat(lastArqc, data));
        byte[] out = concat(tlv2("9F26", cryptogram), tlv2("9F27", hex(approved ? "40" : "00")),
                tlv2("95", hex("0000000000")), tlv2("9F36", hex("0012")));
        if (scripts) {
            out = concat(out, tlv2("DF31", hex("2000000000")));
        }
        return sw(out, "9000");
    }

    // ---- keys and cryptography ----

    private static byte flag(byte[] key) {
        return (byte) (key == null ? 0x00 : 0x01);
    }

    /** 16-byte key under kek, with the 4-byte check value when given. */
    private static byte[] loadKey(String kek, byte[] data) {
        if (data.length != 16 && data.length != 20) {
            return null;
        }
        byte[] cipher = new byte[16];
        System.arraycopy(data, 0, cipher, 0, 16);
        byte[] key = des3(false, hex(kek), cipher);
        if (data.length == 20) {
            byte[] kcv = des3(true, key, new byte[8]);
            for (int i = 0; i < 4; i++) {
                if (kcv[i] != data[16 + i]) {
                    return null;
                }
            }
        }
        return key;
    }

    /**
     * Track in BCD ("=" as D, F-padded); the 8 bytes before the last byte are encrypted with
     * the TDK, the rest stays clear.
     */
    private byte[] encryptTrack(String track) {
        byte[] bcd = bcdF(track);
        if (bcd.length < 9) {
            return bcd;
        }
        byte[] block = new byte[8];
        System.arraycopy(bcd, bcd.length - 9, block, 0, 8);
        System.arraycopy(des3(true, tdk, block), 0, bcd, bcd.length - 9, 8);
        return bcd;
    }

    private static byte[] pinBlock(String pin, String pan) {
        String pinField = String.format(Locale.US, "%02d", pin.length()) + pin;
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String account = "000000000000" + pan.substring(0, pan.length() - 1);
        String digits = account.substring(account.length() - 12);
        byte[] a = hex(pinField);
        byte[] b = hex("0000" + digits);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return a;
    }

    /** ANSI X9.19 retail MAC: DES-CBC with the left key half, 3DES on the last block. */
    public static byte[] x919(byte[] key, byte[] data) {
        byte[] k1 = new byte[8];
        byte[] k2 = new byte[8];
        System.arraycopy(key, 0, k1, 0, 8);
        System.arraycopy(key, 8, k2, 0, 8);
        byte[] padded = new byte[(data.length + 7) / 8 * 8 == 0 ? 8 : (data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        byte[] mac = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                mac[j] ^= padded[i + j];
            }
            mac = des(Cipher.ENCRYPT_MODE, k1, mac);
        }
        mac = des(Cipher.DECRYPT_MODE, k2, mac);
        return des(Cipher.ENCRYPT_MODE, k1, mac);
    }

    private static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] padded = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        byte[] mac = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                mac[j] ^= padded[i + j];
            }
            mac = des3(true, key, mac);
        }
        return mac;
    }

    private static byte[] des(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] des3(boolean encrypt, String key, byte[] data) {
        return des3(encrypt, hex(key), data);
    }

    public static byte[] des3(boolean encrypt, byte[] key, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- encoding ----

    private static byte[] body(byte[] cmd) {
        if (cmd.length <= 5) {
            return new byte[0];
        }
        int off = 5;
        if ((cmd[4] & 0xff) == 0 && cmd.length > 7) {
            off = 7;
        }
        byte[] data = new byte[cmd.length - off];
        System.arraycopy(cmd, off, data, 0, data.length);
        return data;
    }

    private static byte[] sw(byte[] data, String sw) {
        return concat(data == null ? new byte[0] : data, hex(sw));
    }

    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] { (byte) tag, (byte) value.length }, value);
    }

    private static byte[] tlv2(String tag, byte[] value) {
        return concat(hex(tag), new byte[] { (byte) value.length }, value);
    }

    private static byte[] bcdF(String digits) {
        return hex(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            if (p != null) {
                out.write(p, 0, p.length);
            }
        }
        return out.toByteArray();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String hexOf(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }
}
