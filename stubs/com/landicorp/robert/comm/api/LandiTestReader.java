/*
 * Stand-in for a Landi M35 (device type 1) / M18 (device type 7) Bluetooth card reader holding a
 * test card. It answers the reader commands BasicReader sends (two-byte command code + BER-TLVs;
 * answer: status word + BER-TLVs) the way the reader does: device information, master and work
 * keys (work keys come as ciphers under the master key, optionally with a 4-byte check value),
 * waiting for the card (insert, swipe or tap, also while it waits; the cancel key; or none until
 * the timeout), PAN and tracks (track data 3DES-ECB under the track key), the cardholder's PIN
 * (ISO 9564 format 0 block, 3DES under the PIN key), ANSI X9.19 MAC under the MAC key, AIDs and
 * CA keys, and the PBOC steps with an ARQC / TC computed with the card's key, field 55 built from
 * the configured DOL.
 *
 * Settings (system properties): landi.reader.tmk factory master key (hex, 16 bytes),
 * landi.reader.pin the cardholder's PIN, landi.reader.model M35 or M18 for readers whose name
 * does not tell, landi.reader.clientSN the reader's client serial number (the app builds the KSN
 * from it: "6000"+SN for the M35, "7600"+SN for the M18).
 */
package com.landicorp.robert.comm.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LandiTestReader {

    public enum Model {
        M35,

        M18;
    }

    /** How the cardholder presents the card when the reader waits for one. */
    public enum CardAction {
        INSERT,

        SWIPE,

        TAP,

        NONE;
    }

    /** What the cardholder does at the PIN prompt. */
    public enum PinAction {
        ENTER,

        BYPASS,

        CANCEL,

        NONE;
    }

    // status words
    static final int SUCC = 0x9000, ERROR = 0x8E00, NO_PIN = 0x8E03, INVALID_PARAMETERS = 0x8E04,
            INVALID_CMD = 0x8E06, TIMEOUT = 0x8E10, USER_CANCEL = 0x8E11, CMD_CANCELED = 0x8E12,
            CMD_UNSUPPORT = 0x8E13, INVALID_TRACK_DATA = 0x8E40, CARD_NOT_PRESENT = 0x8E41,
            CHECK_KEY_ERROR = 0x8E51, SELECT_KEY_ERROR = 0x8E53, STORE_FULL = 0xC101, AID_EMPTY = 0xC102,
            DOL_NOEXIST = 0xC103;

    private static final int MAX_AIDS = 32, MAX_KEYS = 64;
    private static final byte KEY_PIN = 1, KEY_MAC = 2, KEY_TRACK = 3, KEY_SESSION = 4;
    private static final Map<String, LandiTestReader> READERS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Charset GBK = Charset.forName("GBK");
    private static final Charset ASCII = Charset.forName("US-ASCII");

    // the test card
    private String pan = "6228480402564890018";
    private String expiry = "2812"; // yyMM
    private String serviceCode = "220";
    private String panSeq = "01";
    private String holderName = "ZHANG/SAN";
    private String aid = "A000000333010101";
    private byte[] cardKey = hex("2315208C9110AD402315208C9110AD40");
    private int atc = 0x0010;

    private final String mac;
    private final Model model;
    private final String clientSN;
    private final String deviceSN;
    private final String userSoftVer;
    private final boolean supportRF;

    private volatile boolean inRange = true;
    private volatile boolean linkUp;
    private volatile boolean cancelled;
    private volatile boolean timedOut;
    private volatile boolean cancelKey;
    private volatile boolean waiting;
    private volatile CardAction cardAction;
    private volatile PinAction pinAction = PinAction.ENTER;
    private volatile String pin = System.getProperty("landi.reader.pin", "123456");

    private final byte[][] masterKeys = new byte[16][];
    private final Map<String, byte[]> workKeys = new LinkedHashMap<>();
    private final Map<String, byte[]> aids = new LinkedHashMap<>();
    private final Map<String, byte[]> capks = new LinkedHashMap<>();
    private final Map<Integer, String> userData = new LinkedHashMap<>();
    private List<String> onlineDol, responseDol;
    private String lastDisplay;

    // the trade in progress
    private CardAction presented;
    private Map<String, byte[]> terminal = new LinkedHashMap<>();
    private byte[] arqc;
    private boolean tradeStarted;
    private int transactionCounter;

    private LandiTestReader(String mac, Model model) {
        this.mac = mac;
        this.model = model;
        boolean m35 = model == Model.M35;
        this.clientSN = System.getProperty("landi.reader.clientSN", m35 ? "00003501" : "10001801");
        this.deviceSN = m35 ? "M35A0000351" : "M18A0000181";
        this.userSoftVer = m35 ? "010301" : "010105";
        this.supportRF = m35;
        byte[] tmk = hex(System.getProperty("landi.reader.tmk", "0123456789ABCDEFFEDCBA9876543210"));
        Arrays.fill(masterKeys, tmk);
    }

    // ------------------------------------------------------------------ registry

    /**
     * The reader at mac; one is made on first use, its model from the name ("M18..." is an M18,
     * "M35..." / "LDV2..." an M35) or else from landi.reader.model.
     */
    public static synchronized LandiTestReader at(String mac, String name) {
        LandiTestReader r = READERS.get(mac);
        if (r == null) {
            Model model;
            if (name != null && name.toUpperCase(Locale.US).startsWith("M18")) {
                model = Model.M18;
            } else if (name != null && (name.startsWith("M35") || name.startsWith("LDV2"))) {
                model = Model.M35;
            } else {
                model = Model.valueOf(System.getProperty("landi.reader.model", "M35"));
            }
            r = new LandiTestReader(mac, model);
            READERS.put(mac, r);
        }
        return r;
    }

    public static synchronized LandiTestReader register(String mac, Model model) {
        LandiTestReader r = new LandiTestReader(mac, model);
        READERS.put(mac, r);
        return r;
    }

    public static synchronized Collection<LandiTestReader> all() {
        return new ArrayList<>(READERS.values());
    }

    public static synchronized void forgetAll() {
        READERS.clear();
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return model == Model.M35 ? "M35-" + deviceSN : "M18-" + clientSN;
    }

    public boolean isInRange() {
        return inRange;
    }

    // ------------------------------------------------------------------ what the test person does

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** null: the card is inserted, swiped or tapped, whichever the reader asks for first. */
    public void setCardAction(CardAction cardAction) {
        this.cardAction = cardAction;
    }

    public void setPinAction(PinAction pinAction) {
        this.pinAction = pinAction;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /** The Bluetooth link breaks (reader switched off or out of range). */
    public void dropLink() {
        inRange = false;
        linkUp = false;
    }

    /** The reader's wait for the card or the PIN runs out now, as it does once its timeout has passed. */
    public void timeOut() {
        timedOut = true;
    }

    /** The cardholder presses the cancel key while the reader waits for the card or the PIN. */
    public void pressCancel() {
        cancelKey = true;
    }

    /** True while the reader waits for the card or the PIN. */
    public boolean isWaitingForCardholder() {
        return waiting;
    }

    public String getLastDisplay() {
        return lastDisplay;
    }

    public String getPan() {
        return pan;
    }

    public String getTrack2() {
        return pan + "=" + expiry + serviceCode + "1234500000";
    }

    // ------------------------------------------------------------------ link

    synchronized boolean connect() {
        if (!inRange || linkUp) {
            return false;
        }
        linkUp = true;
        return true;
    }

    void disconnect() {
        linkUp = false;
    }

    boolean isLinkUp() {
        return linkUp;
    }

    void cancel() {
        cancelled = true;
    }

    /**
     * One command in, its answer out; null when the link is (or goes) down meanwhile.
     */
    synchronized byte[] handle(byte[] command) {
        if (!linkUp) {
            return null;
        }
        cancelled = false;
        if (command.length < 2) {
            return answer(INVALID_CMD);
        }
        int cmd = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
        Map<String, byte[]> in = parse(Arrays.copyOfRange(command, 2, command.length));
        try {
            byte[] out = process(cmd, in);
            return linkUp ? out : null;
        } catch (LinkLost e) {
            return null;
        } catch (RuntimeException e) {
            return answer(INVALID_PARAMETERS);
        }
    }

    private byte[] process(int cmd, Map<String, byte[]> in) {
        switch (cmd) {
            case 0xE101:
                return answer(SUCC, "FF76", clientSN.getBytes(ASCII), "FF21", deviceSN.getBytes(ASCII),
                        "FF26", userSoftVer.getBytes(ASCII), "FF2F", new byte[]{(byte) (supportRF ? 1 : 0)},
                        "FF1F", model.name().getBytes(ASCII));
            case 0xE102:
                return answer(SUCC, "FF50", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).getBytes(ASCII));
            case 0xE103:
                return answer(SUCC, "FF54", new byte[]{3});
            case 0xE110: {
                byte[] v = in.get("FF13");
                lastDisplay = new String(v, 3, v.length - 3, GBK);
                return answer(SUCC);
            }
            case 0xE120:
                return loadMasterKey(in);
            case 0xE121:
                return loadWorkKey(in);
            case 0xE122:
                return answer(SUCC, "FF79", new byte[]{1});
            case 0xE130:
                return waitingCard(in);
            case 0xE131:
                return getPan(in);
            case 0xE132:
                return getTrack(in);
            case 0xE140:
                return inputPin(in);
            case 0xE141:
                return calculateMac(in);
            case 0xE150:
                return configDol(in);
            case 0xE151:
                return startEmv(in);
            case 0xE152:
                return emvProcess();
            case 0xE153:
                return emvContinue(in);
            case 0xE154:
                return emvComplete(in);
            case 0xE155:
                tradeStarted = false;
                arqc = null;
                return answer(SUCC);
            case 0xE156:
                return qpbocStart(in);
            case 0xE160: {
                if (!in.containsKey("9F06")) {
                    return answer(INVALID_PARAMETERS);
                }
                if (aids.size() >= MAX_AIDS && !aids.containsKey(toHex(in.get("9F06")))) {
                    return answer(STORE_FULL);
                }
                aids.put(toHex(in.get("9F06")), in.get("9F06"));
                return answer(SUCC);
            }
            case 0xE161:
                aids.clear();
                return answer(SUCC);
            case 0xE162: {
                if (!in.containsKey("FF5A") || !in.containsKey("FF59")) {
                    return answer(INVALID_PARAMETERS);
                }
                String id = toHex(in.get("FF5A")) + toHex(in.get("FF59"));
                if (capks.size() >= MAX_KEYS && !capks.containsKey(id)) {
                    return answer(STORE_FULL);
                }
                capks.put(id, in.get("FF58"));
                return answer(SUCC);
            }
            case 0xE163:
                capks.clear();
                return answer(SUCC);
            case 0xE170:
                if (in.containsKey("FF2D")) {
                    userData.put(0, new String(in.get("FF2D"), ASCII));
                }
                if (in.containsKey("FF02")) {
                    userData.put(2, new String(in.get("FF02"), ASCII));
                }
                return answer(SUCC);
            case 0xE171: {
                String v = userData.get(in.get("FF09")[0] & 0xFF);
                return answer(SUCC, "FF31", (v == null ? "" : v).getBytes(ASCII));
            }
            case 0xE180:
                if (presented != CardAction.INSERT) {
                    return answer(CARD_NOT_PRESENT);
                }
                return answer(SUCC, "FF4F", hex("3B6C0000813101FE8C8066055A4B4C53"));
            case 0xE181:
                return answer(SUCC);
            case 0xE111:
            case 0xE190:
            case 0xE191:
                return answer(CMD_UNSUPPORT);
            default:
                return answer(INVALID_CMD);
        }
    }

    // ------------------------------------------------------------------ keys

    private byte[] loadMasterKey(Map<String, byte[]> in) {
        int index = in.get("FF41")[0] & 0xFF;
        byte[] data = in.get("FF72");
        if (index >= masterKeys.length || data == null) {
            return answer(INVALID_PARAMETERS);
        }
        byte[] key = withCheckValue(data, null);
        if (key == null) {
            return answer(CHECK_KEY_ERROR);
        }
        masterKeys[index] = key;
        return answer(SUCC);
    }

    private byte[] loadWorkKey(Map<String, byte[]> in) {
        int index = in.get("FF41")[0] & 0xFF;
        byte[] data = in.get("FF72");
        if (index >= masterKeys.length || data == null) {
            return answer(INVALID_PARAMETERS);
        }
        byte[] key = withCheckValue(data, masterKeys[index]);
        if (key == null) {
            return answer(CHECK_KEY_ERROR);
        }
        workKeys.put(in.get("FF7B")[0] + "/" + (in.get("DF24")[0] & 0xFF), key);
        return answer(SUCC);
    }

    /**
     * The key from data (clear when kek is null, else decrypted under kek); when data carries a
     * 4-byte check value after the key, null if it does not match.
     */
    private static byte[] withCheckValue(byte[] data, byte[] kek) {
        int keyLen = data.length % 8 == 4 ? data.length - 4 : data.length;
        if (keyLen == 0 || keyLen % 8 != 0) {
            return null;
        }
        byte[] key = Arrays.copyOf(data, keyLen);
        if (kek != null) {
            key = des(Cipher.DECRYPT_MODE, kek, key);
        }
        if (keyLen != data.length) {
            byte[] kcv = Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
            if (!Arrays.equals(kcv, Arrays.copyOfRange(data, keyLen, data.length))) {
                return null;
            }
        }
        return key;
    }

    private byte[] workKey(byte type, byte[] index) {
        return workKeys.get(type + "/" + (index == null ? 0 : index[0] & 0xFF));
    }

    // ------------------------------------------------------------------ cards

    private byte[] waitingCard(Map<String, byte[]> in) {
        int type = in.get("FF32")[0];
        int seconds = in.get("FF06")[0] & 0xFF;
        byte[] cue = in.get("FF15");
        lastDisplay = cue == null ? null : new String(cue, GBK);
        presented = null;
        tradeStarted = false;
        CardAction action = fitting(type);
        if (action == null) {
            int status = waitForCardholder(seconds, type);
            if (status != SUCC) {
                return answer(status);
            }
            action = fitting(type);
        }
        presented = action;
        return answer(SUCC, "FF4E", new byte[]{(byte) (action == CardAction.SWIPE ? 0 : action == CardAction.INSERT ? 1 : 2)});
    }

    /** The card the cardholder presents if the wait for card type (FF32) takes it, else null. */
    private CardAction fitting(int type) {
        boolean swipe = type == 0 || type == 2 || type == 4;
        boolean insert = type == 1 || type == 2 || type == 4;
        boolean tap = (type == 3 || type == 4) && supportRF;
        CardAction action = cardAction;
        if (action == null) {
            action = insert ? CardAction.INSERT : swipe ? CardAction.SWIPE : tap ? CardAction.TAP : CardAction.NONE;
        }
        boolean fits = (action == CardAction.INSERT && insert) || (action == CardAction.SWIPE && swipe)
                || (action == CardAction.TAP && tap);
        return fits ? action : null;
    }

    /**
     * Waits until a card the wait for card type takes is presented (9000; a card type below 0: no
     * card), the timeout (8E10), the cancel key (8E11), a cancel command (8E12) or the link's loss.
     */
    private int waitForCardholder(int seconds, int cardType) {
        timedOut = false;
        cancelKey = false;
        waiting = true;
        try {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end && !timedOut) {
                if (!linkUp) {
                    throw new LinkLost();
                }
                if (cancelled) {
                    return CMD_CANCELED;
                }
                if (cancelKey) {
                    return USER_CANCEL;
                }
                if (cardType >= 0 && fitting(cardType) != null) {
                    return SUCC;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new LinkLost();
                }
            }
            return TIMEOUT;
        } finally {
            waiting = false;
        }
    }

    private byte[] getPan(Map<String, byte[]> in) {
        if (presented == null) {
            return answer(CARD_NOT_PRESENT);
        }
        if (in.get("FF7B")[0] == 0) {
            return answer(SUCC, "FF03", pan.getBytes(ASCII));
        }
        byte[] key = workKey(KEY_TRACK, in.get("FF45"));
        if (key == null) {
            return answer(SELECT_KEY_ERROR);
        }
        return answer(SUCC, "FF0F", encryptDigits(key, pan));
    }

    private byte[] getTrack(Map<String, byte[]> in) {
        if (presented != CardAction.SWIPE) {
            return answer(INVALID_TRACK_DATA);
        }
        String track3 = "99" + pan + "=1561560000000000000003000000000000=000000000000=";
        if (in.get("FF7B")[0] == 0) {
            return answer(SUCC, "FF0C", getTrack2().getBytes(ASCII), "FF0D", track3.getBytes(ASCII));
        }
        byte[] key = workKey(KEY_TRACK, in.get("FF44"));
        if (key == null) {
            return answer(SELECT_KEY_ERROR);
        }
        return answer(SUCC, "FF24", encryptDigits(key, getTrack2()), "5F24", expiry.getBytes(ASCII),
                "FF25", encryptDigits(key, track3));
    }

    /**
     * Track data as packed digits ('=' as D), padded with F to whole blocks, 3DES-ECB.
     */
    private static byte[] encryptDigits(byte[] key, String digits) {
        StringBuilder sb = new StringBuilder(digits.replace('=', 'D'));
        while (sb.length() % 16 != 0) {
            sb.append('F');
        }
        return des(Cipher.ENCRYPT_MODE, key, hex(sb.toString()));
    }

    private byte[] inputPin(Map<String, byte[]> in) {
        byte[] key = workKey(KEY_PIN, in.get("FF42"));
        if (key == null) {
            return answer(SELECT_KEY_ERROR);
        }
        int seconds = in.containsKey("FF05") ? in.get("FF05")[0] & 0xFF : 60;
        switch (pinAction) {
            case BYPASS:
                return answer(NO_PIN);
            case CANCEL:
                return answer(USER_CANCEL);
            case NONE:
                return answer(waitForCardholder(seconds, -1));
            default:
                break;
        }
        String cardNo = in.containsKey("FF03") ? new String(in.get("FF03"), ASCII) : "";
        return answer(SUCC, "FF07", pinBlock(key, pin, cardNo));
    }

    /**
     * ISO 9564 format 0: (0, length, PIN, F padding) XOR (0000, 12 rightmost PAN digits without
     * the check digit), 3DES-ECB under the PIN key.
     */
    static byte[] pinBlock(byte[] key, String pin, String cardNo) {
        StringBuilder p = new StringBuilder("0").append(pin.length()).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        String digits = cardNo.length() > 1 ? cardNo.substring(0, cardNo.length() - 1) : "";
        String pan12 = ("000000000000" + digits).substring(digits.length());
        byte[] a = hex(p.toString());
        byte[] b = hex("0000" + pan12);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return des(Cipher.ENCRYPT_MODE, key, a);
    }

    private byte[] calculateMac(Map<String, byte[]> in) {
        byte[] key = workKey(KEY_MAC, in.get("FF43"));
        if (key == null) {
            return answer(SELECT_KEY_ERROR);
        }
        return answer(SUCC, "FF0E", x919(key, in.get("FF10")));
    }

    /**
     * ANSI X9.19: DES-CBC with the left key half over the zero-padded data, the last block then
     * decrypted with the right half and encrypted with the left (plain X9.9 for a single key).
     */
    static byte[] x919(byte[] key, byte[] data) {
        byte[] left = Arrays.copyOf(key, 8);
        int len = ((data.length + 7) / 8) * 8;
        byte[] padded = Arrays.copyOf(data, Math.max(len, 8));
        byte[] block = new byte[8];
        for (int off = 0; off < padded.length; off += 8) {
            for (int i = 0; i < 8; i++) {
                block[i] ^= padded[off + i];
            }
            block = des(Cipher.ENCRYPT_MODE, left, block);
        }
        if (key.length >= 16) {
            byte[] right = Arrays.copyOfRange(key, 8, 16);
            block = des(Cipher.DECRYPT_MODE, right, block);
            block = des(Cipher.ENCRYPT_MODE, left, block);
        }
        return block;
    }

    // ------------------------------------------------------------------ PBOC

    private byte[] configDol(Map<String, byte[]> in) {
        List<String> tags = new ArrayList<>();
        byte[] v = in.get("FF56");
        int pos = 0;
        while (pos < v.length) {
            int start = pos;
            if ((v[pos] & 0x1F) == 0x1F) {
                pos++;
                while (pos < v.length && (v[pos] & 0x80) != 0) {
                    pos++;
                }
            }
            pos++;
            tags.add(toHex(Arrays.copyOfRange(v, start, Math.min(pos, v.length))));
        }
        if (in.get("FF55")[0] == 0) {
            onlineDol = tags;
        } else {
            responseDol = tags;
        }
        return answer(SUCC);
    }

    private byte[] startEmv(Map<String, byte[]> in) {
        if (presented != CardAction.INSERT) {
            return answer(CARD_NOT_PRESENT);
        }
        if (!aidSupported()) {
            return answer(AID_EMPTY);
        }
        beginTrade(in);
        return answer(SUCC, "9F06", hex(aid));
    }

    private boolean aidSupported() {
        for (String a : aids.keySet()) {
            if (aid.startsWith(a)) {
                return true;
            }
        }
        return false;
    }

    private void beginTrade(Map<String, byte[]> in) {
        terminal = new LinkedHashMap<>();
        terminal.put("9F02", orDefault(in.get("9F02"), hex("000000000000")));
        terminal.put("9F03", orDefault(in.get("9F03"), hex("000000000000")));
        terminal.put("9A", orDefault(in.get("9A"), hex(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()))));
        terminal.put("9F21", orDefault(in.get("9F21"), hex(new SimpleDateFormat("HHmmss", Locale.US).format(new Date()))));
        terminal.put("9C", orDefault(in.get("9C"), new byte[1]));
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        terminal.put("9F37", un);
        terminal.put("95", new byte[5]);
        terminal.put("9F34", hex("420300"));
        tradeStarted = true;
        arqc = null;
    }

    private byte[] emvProcess() {
        if (!tradeStarted) {
            return answer(ERROR);
        }
        return answer(SUCC, "5A", hex(padF(pan)), "57", hex(padF(getTrack2().replace('=', 'D'))),
                "5F34", hex(panSeq), "5F24", hex(expiry + "31"), "5F20", holderName.getBytes(ASCII),
                "FF6C", new byte[]{0x01});
    }

    private byte[] emvContinue(Map<String, byte[]> in) {
        if (!tradeStarted) {
            return answer(ERROR);
        }
        if (onlineDol == null) {
            return answer(DOL_NOEXIST);
        }
        if (in.get("FF6C")[0] == 0) {
            terminal.put("9F34", hex("1F0302"));
        }
        generateArqc();
        return answer(SUCC, "FF71", new byte[]{3}, "FF56", dolData(onlineDol));
    }

    private byte[] emvComplete(Map<String, byte[]> in) {
        if (!tradeStarted || arqc == null) {
            return answer(SUCC, "FF71", new byte[]{2});
        }
        if (responseDol == null) {
            return answer(DOL_NOEXIST);
        }
        byte[] arc = orDefault(in.get("8A"), hex("5A33"));
        byte[] iss = in.get("91");
        byte[] tvr = terminal.get("95");
        if (iss != null && iss.length >= 8 && !Arrays.equals(Arrays.copyOf(iss, 8), arpc(arc))) {
            tvr[4] |= 0x40; // issuer authentication failed
        }
        boolean approve = arc[0] == '0' && arc[1] == '0';
        terminal.put("9F27", new byte[]{(byte) (approve ? 0x40 : 0x00)});
        terminal.put("9F26", cryptogram(approve ? 0x40 : 0x00));
        ByteArrayOutputStream dol = new ByteArrayOutputStream();
        byte[] d = dolData(responseDol);
        dol.write(d, 0, d.length);
        byte[] results = scriptResults(in.get("71"), in.get("72"));
        if (results.length > 0) {
            byte[] df31 = tlv("DF31", results);
            dol.write(df31, 0, df31.length);
        }
        tradeStarted = false;
        return answer(SUCC, "FF71", new byte[]{(byte) (approve ? 0 : 1)}, "FF56", dol.toByteArray());
    }

    private byte[] qpbocStart(Map<String, byte[]> in) {
        if (presented != CardAction.TAP) {
            return answer(CARD_NOT_PRESENT);
        }
        if (onlineDol == null) {
            return answer(DOL_NOEXIST);
        }
        byte[] key = workKey(KEY_TRACK, null);
        if (key == null) {
            return answer(SELECT_KEY_ERROR);
        }
        beginTrade(in);
        generateArqc();
        return answer(SUCC, "FF71", new byte[]{2}, "FF56", dolData(onlineDol), "5A", hex(padF(pan)),
                "57", hex(padF(getTrack2().replace('=', 'D'))), "5F34", hex(panSeq), "5F24", hex(expiry + "31"),
                "FF24", encryptDigits(key, getTrack2()));
    }

    private void generateArqc() {
        atc++;
        transactionCounter++;
        terminal.put("9F27", new byte[]{(byte) 0x80});
        arqc = cryptogram(0x80);
        terminal.put("9F26", arqc);
    }

    /**
     * Application cryptogram: X9.19 MAC with the card's key over amount, other amount, country,
     * TVR, currency, date, type, unpredictable number, AIP, ATC and the cryptogram type.
     */
    private byte[] cryptogram(int cid) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String tag : new String[]{"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36"}) {
            byte[] v = value(tag);
            data.write(v, 0, v.length);
        }
        data.write(cid);
        return x919(cardKey, data.toByteArray());
    }

    /**
     * EMV ARPC method 1: 3DES of ARQC XOR (ARC, six zero bytes) under the card's key.
     */
    private byte[] arpc(byte[] arc) {
        byte[] block = Arrays.copyOf(arqc, 8);
        block[0] ^= arc[0];
        block[1] ^= arc[1];
        return des(Cipher.ENCRYPT_MODE, cardKey, block);
    }

    private static byte[] scriptResults(byte[]... scripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] script : scripts) {
            if (script == null) {
                continue;
            }
            byte[] id = parse(script).get("9F18");
            out.write(0x20);
            byte[] sid = id == null ? new byte[4] : Arrays.copyOf(id, 4);
            out.write(sid, 0, 4);
        }
        return out.toByteArray();
    }

    private byte[] dolData(List<String> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String tag : tags) {
            byte[] t = tlv(tag, value(tag));
            out.write(t, 0, t.length);
        }
        return out.toByteArray();
    }

    /**
     * Card, terminal and reader values the DOLs name.
     */
    private byte[] value(String tag) {
        if (terminal.containsKey(tag)) {
            return terminal.get(tag);
        }
        switch (tag) {
            case "9F10":
                return hex("07010103A0A802010A010000000000" + String.format("%04X", atc));
            case "9F36":
                return new byte[]{(byte) (atc >> 8), (byte) atc};
            case "82":
                return hex("7C00");
            case "84":
                return hex(aid);
            case "5F2A":
            case "9F1A":
                return hex("0156");
            case "9F33":
                return hex("E0E1C8");
            case "9F35":
                return hex("22");
            case "9F1E":
                return Arrays.copyOf(deviceSN.substring(deviceSN.length() - 8).getBytes(ASCII), 8);
            case "9F09":
                return hex("0030");
            case "9F41":
                return hex(String.format("%08d", transactionCounter));
            case "5A":
                return hex(padF(pan));
            case "5F34":
                return hex(panSeq);
            default:
                return new byte[0];
        }
    }

    // ------------------------------------------------------------------ helpers

    private static class LinkLost extends RuntimeException {
    }

    private static byte[] answer(int status, Object... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status >> 8);
        out.write(status & 0xFF);
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            byte[] t = tlv((String) tagsAndValues[i], (byte[]) tagsAndValues[i + 1]);
            out.write(t, 0, t.length);
        }
        return out.toByteArray();
    }

    private static byte[] tlv(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = hex(tag);
        out.write(t, 0, t.length);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> map = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            int start = pos;
            if ((data[pos] & 0x1F) == 0x1F) {
                pos++;
                while (pos < data.length && (data[pos] & 0x80) != 0) {
                    pos++;
                }
            }
            pos++;
            if (pos >= data.length) {
                break;
            }
            String tag = toHex(Arrays.copyOfRange(data, start, pos));
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            map.put(tag, Arrays.copyOfRange(data, pos, pos + len));
            pos += len;
        }
        return map;
    }

    /**
     * Single DES for an 8-byte key, else 3DES (K1 K2 K1 for a 16-byte key), ECB.
     */
    static byte[] des(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] orDefault(byte[] v, byte[] d) {
        return v != null ? v : d;
    }

    private static String padF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
