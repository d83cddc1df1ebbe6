// Stand-in for the HZ-M20 SDK's transport (the Bluetooth socket and its frames): it carries each
// DeviceCommand command to the test reader on the open link (standin.reader.TestReader) and returns
// the reader's answer, laid out as DeviceCommand parses it. Lengths go as in DeviceCommand (hundreds,
// then a BCD byte). Answer codes: 00 done, 01 unknown command, 02 bad data or no such card, 03 no link
// or link lost, 05 key not loaded or not matching, 07 timeout at the reader, 09 cancel key, 10 cut
// short by reset().
package com.ixvazo.mpossdk.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.reader.TestReader;

/**
 * One static link is shared by every instance: open swaps it for the reader at the new address and
 * disconnects any other reader first, close drops it, and send reads it under the class lock but
 * runs the command outside that lock. send joins the two command bytes into one code and
 * dispatches on it, taking a null data array as empty. An index or number-format failure while
 * parsing data that is too short or malformed comes back as code 02 rather than as an exception.
 * Lengths use hundreds, then a BCD byte: 250 is written 02 50 and read back as 2*100 + 5*10 + 0.
 * The 1C 05 and 1C 06 answers put that same two-byte length in front of their TLV body, the form
 * their request bodies are parsed in.
 */
public class CommandTransport {

    /** How the frame's length field is written; the stand-in passes the fields themselves. */
    public enum LengthMode {
        SHORT, LONG, CUSTOM
    }

    private static final Charset GBK = Charset.forName("GBK");
    private static TestReader link;

    /** Opens the link to the reader at this address; false when none answers. */
    public static synchronized boolean open(String address, Runnable onLost) {
        TestReader r = TestReader.of(address);
        if (link != null && link != r) {
            link.disconnect();
            link = null;
        }
        if (!r.connect(onLost)) {
            return false;
        }
        link = r;
        return true;
    }

    public static synchronized void close() {
        if (link != null) {
            link.disconnect();
            link = null;
        }
    }

    public static synchronized boolean isOpen() {
        return link != null && link.isConnected();
    }

    private static synchronized TestReader reader() {
        return link;
    }

    /**
     * Sends one command and waits for its answer; waitSeconds is how long the reader may wait for the
     * cardholder.
     */
    public CommandResponse send(byte[] cmd, byte[] data, int reserved, LengthMode mode, int waitSeconds) {
        TestReader r = reader();
        if (r == null || !r.isConnected()) {
            return new CommandResponse("03", null);
        }
        try {
            return answer(r, ((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF), data == null ? new byte[0] : data, waitSeconds);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return new CommandResponse("02", null);
        }
    }

    /** Ends the command pending at the reader (its answer is code 10). */
    public void reset() {
        TestReader r = reader();
        if (r != null) {
            r.cancelFromApp();
        }
    }

    private CommandResponse answer(TestReader r, int cmd, byte[] d, int wait) {
        switch (cmd) {
            case 0xF101:
                return ok(deviceInfo(r));
            case 0x1A05:
                return loadKey(r, d);
            case 0x1D04: {
                String t = new String(d, StandardCharsets.US_ASCII);
                if (!t.matches("\\d{14}")) {
                    return fail("02");
                }
                r.clock = t;
                return ok(new byte[0]);
            }
            case 0x1D05:
                return ok(r.clock == null ? new byte[0] : r.clock.getBytes(StandardCharsets.US_ASCII));
            case 0xD101:
                return waitCard(r, d);
            case 0xD105:
                return stripe(r);
            case 0x1C05:
                return pboc(r, d, wait);
            case 0x1A01:
                return pin(r, d);
            case 0x1A04:
                return mac(r, d);
            case 0x1C06:
                return secondGac(r, d);
            case 0x1C07:
                r.endCard();
                return ok(new byte[0]);
            case 0x1C01:
                return store(r.rids, d);
            case 0x1C02:
                return store(r.aids, d);
            case 0x1D08:
                r.endCard();
                r.show("");
                return ok(new byte[0]);
            case 0xA101:
                r.show("");
                return ok(new byte[0]);
            case 0xA104:
                return d.length == 4 ? ok(new byte[0]) : fail("02");
            case 0xA10E: {
                int len = len(d, 0);
                r.show(new String(d, 2, len, GBK));
                return ok(new byte[0]);
            }
            default:
                return fail("01");
        }
    }

    private byte[] deviceInfo(TestReader r) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(fixed("M20" + r.serial, 12), 0, 12);
        o.write(0x01);
        o.write(fixed("HZ-M20 V1.0.3", 16), 0, 16);
        o.write(new byte[10], 0, 10);
        o.write(0x00);
        o.write(fixed("FW 2.1.0", 16), 0, 16);
        field(o, r.serial.getBytes(StandardCharsets.US_ASCII));
        field(o, r.serial.getBytes(StandardCharsets.US_ASCII));
        o.write(new byte[]{0x00, 0x20, 0x00, 0x01}, 0, 4);
        field(o, TestReader.hex(r.serial));
        field(o, new byte[]{0x01, 0x00});
        return o.toByteArray();
    }

    /** 1A 05: key group (1 track, 2 PIN, 3 MAC), 01, index, then the key under the master key. */
    private CommandResponse loadKey(TestReader r, byte[] d) {
        int group = d[0];
        int index = d[2];
        byte[] cipher = new byte[len(d, 3)];
        System.arraycopy(d, 5, cipher, 0, cipher.length);
        byte[] key = r.unwrap(cipher);
        if (key == null || group < 1 || group > 3) {
            return fail("02");
        }
        if (group == 1) {
            r.trackKey = key;
        } else if (group == 2) {
            r.pinKey = key;
        } else {
            r.macKey = key;
        }
        byte[] out = new byte[10];
        out[0] = (byte) group;
        out[1] = (byte) index;
        System.arraycopy(TestReader.kcv(key), 0, out, 2, 8);
        return ok(out);
    }

    /** D1 01: card kinds (bit 1 stripe, 2 chip, 4 contactless), seconds, prompt, mode. */
    private CommandResponse waitCard(TestReader r, byte[] d) {
        int kinds = d[0];
        int seconds = d[1] & 0xFF;
        r.show(new String(d, 4, len(d, 2), GBK));
        TestReader.Outcome o = r.await(false, kinds, seconds);
        if (o != TestReader.Outcome.CARD) {
            return fail(o);
        }
        switch (r.currentCard()) {
            case IC:
                return ok(new byte[]{0x02});
            case RF:
                return ok(new byte[]{0x04});
            default:
                return ok(new byte[]{0x01});
        }
    }

    /** D1 05: the stripe of the card swiped at D1 01. */
    private CommandResponse stripe(TestReader r) {
        TestReader.Card c = r.currentCard();
        if (c != TestReader.Card.MAGNETIC && c != TestReader.Card.CHIP_SWIPED) {
            return fail("02");
        }
        String pan = r.pan();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        String panF = (pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20);
        o.write(TestReader.hex(panF), 0, 10);
        o.write(TestReader.hex(TestReader.sha1Hex(pan)), 0, 20);
        o.write(0x00);
        field(o, new byte[0]);
        field(o, r.trackOut(r.track2()).getBytes(StandardCharsets.US_ASCII));
        String t3 = r.trackOut(r.track3());
        field(o, t3 == null ? new byte[0] : t3.getBytes(StandardCharsets.US_ASCII));
        byte[] cardInfo = new byte[7];
        System.arraycopy(TestReader.EXPIRY.getBytes(StandardCharsets.US_ASCII), 0, cardInfo, 0, 4);
        cardInfo[4] = (byte) (r.isChipCard() ? 2 : 1);
        o.write(cardInfo, 0, 7);
        o.write(ksn(r), 0, 10);
        field(o, new byte[0]);
        return ok(o.toByteArray());
    }

    /** 1C 05: the chip's PBOC flow up to the first GENERATE AC (ARQC, DF75 03). */
    private CommandResponse pboc(TestReader r, byte[] d, int wait) {
        if (r.currentCard() == TestReader.Card.CHIP_SWIPED) {
            // the chip card was swiped: the cardholder is asked to insert it
            r.show("请插入IC卡");
            TestReader.Outcome o = r.await(false, 2, wait);
            if (o != TestReader.Outcome.CARD) {
                return fail(o);
            }
        }
        if (!r.isChipCard()) {
            return fail("02");
        }
        Map<String, String> req = TestReader.parseTlv(TestReader.toHex(body(d)));
        String amount = req.get("9F02") == null ? "000000000000" : req.get("9F02");
        String type = req.get("9C") == null ? "00" : req.get("9C");
        Map<String, String> gac = r.firstGac(amount, type);
        StringBuilder ic = new StringBuilder();
        for (Map.Entry<String, String> e : gac.entrySet()) {
            ic.append(TestReader.tlv(e.getKey(), e.getValue()));
        }
        String pan = r.pan();
        StringBuilder t = new StringBuilder();
        t.append(TestReader.tlv("DF75", "03"));
        t.append(TestReader.tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F"));
        t.append(TestReader.tlv("5F34", "01"));
        t.append(TestReader.tlv("57", TestReader.toHex(r.trackOut(r.track2()).getBytes(StandardCharsets.US_ASCII))));
        t.append(ic);
        byte[] enc = r.encryptData(TestReader.hex(ic.toString()));
        if (enc != null) {
            t.append(TestReader.tlv("DF78", TestReader.toHex(enc)));
        }
        t.append(TestReader.tlv("DF35", TestReader.tlv("57", r.track2Equivalent())));
        return ok(withLength(TestReader.hex(t.toString())));
    }

    /** 1A 01: PIN on the reader's keypad, enciphered with the PAN sent (ASCII, FF-padded). */
    private CommandResponse pin(TestReader r, byte[] d) {
        int keyId = d[0];
        StringBuilder pan = new StringBuilder();
        for (int i = 3; i < 23 && d[i] != (byte) 0xFF; i++) {
            pan.append((char) d[i]);
        }
        int pos = 23;
        pos += 2 + len(d, pos);
        pos += 1 + 10 + 1;
        int seconds = d[pos++] & 0xFF;
        int promptLen = len(d, pos);
        r.show(new String(d, pos + 2, promptLen, GBK));
        TestReader.Outcome o = r.await(true, 0, seconds);
        if (o != TestReader.Outcome.PIN) {
            return fail(o);
        }
        String typed = r.pinText();
        String block = typed.isEmpty() ? "0000000000000000" : r.pinBlock(typed, pan.toString());
        if (block == null) {
            return fail("05");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(keyId);
        out.write(typed.length());
        out.write(TestReader.hex(block), 0, 8);
        out.write(ksn(r), 0, 10);
        return ok(out.toByteArray());
    }

    /** 1A 04: MAC over the data under the MAC key. */
    private CommandResponse mac(TestReader r, byte[] d) {
        byte[] data = new byte[len(d, 4)];
        System.arraycopy(d, 6, data, 0, data.length);
        byte[] mac = r.mac(data);
        if (mac == null) {
            return fail("05");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(d[0]);
        out.write(d[1]);
        out.write(mac, 0, 8);
        out.write(ksn(r), 0, 10);
        return ok(out.toByteArray());
    }

    /** 1C 06: second GENERATE AC on the host's answer (8A): DF75 01 approved, 02 declined. */
    private CommandResponse secondGac(TestReader r, byte[] d) {
        if (!r.isChipCard()) {
            return fail("02");
        }
        Map<String, String> host = TestReader.parseTlv(TestReader.toHex(body(d)));
        Map<String, String> gac = r.secondGac(host.get("8A"));
        StringBuilder t = new StringBuilder();
        t.append(TestReader.tlv("DF75", "1".equals(gac.remove("approved")) ? "01" : "02"));
        for (Map.Entry<String, String> e : gac.entrySet()) {
            t.append(TestReader.tlv(e.getKey(), e.getValue()));
        }
        t.append(TestReader.tlv("50", TestReader.toHex("PBOC DEBIT".getBytes(StandardCharsets.US_ASCII))));
        if (host.containsKey("71") || host.containsKey("72")) {
            t.append(TestReader.tlv("DF31", "2000000000"));
        }
        return ok(withLength(TestReader.hex(t.toString())));
    }

    /** 1C 01 / 1C 02: mode 1 clears the list, mode 2 adds one entry. */
    private CommandResponse store(java.util.List<String> list, byte[] d) {
        synchronized (list) {
            if (d[0] == 1) {
                list.clear();
            } else if (d[0] == 2) {
                list.add(TestReader.toHex(body(java.util.Arrays.copyOfRange(d, 1, d.length))));
            } else {
                return fail("02");
            }
        }
        return ok(new byte[0]);
    }

    private static byte[] ksn(TestReader r) {
        return TestReader.hex("FFFF6500" + r.serial + "0001");
    }

    private static CommandResponse ok(byte[] data) {
        return new CommandResponse("00", data);
    }

    private static CommandResponse fail(String code) {
        return new CommandResponse(code, null);
    }

    private static CommandResponse fail(TestReader.Outcome o) {
        switch (o) {
            case TIMEOUT:
                return fail("07");
            case DEVICE_CANCEL:
                return fail("09");
            case APP_CANCEL:
                return fail("10");
            default:
                return fail("03");
        }
    }

    /** A length as DeviceCommand writes it: hundreds, then the rest as BCD. */
    private static int len(byte[] d, int pos) {
        int lo = d[pos + 1] & 0xFF;
        return (d[pos] & 0xFF) * 100 + (lo >> 4) * 10 + (lo & 0x0F);
    }

    private static byte[] lenBytes(int n) {
        int lo = n % 100;
        return new byte[]{(byte) (n / 100), (byte) (((lo / 10) << 4) | (lo % 10))};
    }

    private static byte[] body(byte[] d) {
        byte[] b = new byte[len(d, 0)];
        System.arraycopy(d, 2, b, 0, b.length);
        return b;
    }

    private static byte[] withLength(byte[] b) {
        byte[] out = new byte[b.length + 2];
        System.arraycopy(lenBytes(b.length), 0, out, 0, 2);
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    private static void field(ByteArrayOutputStream o, byte[] b) {
        o.write(lenBytes(b.length), 0, 2);
        o.write(b, 0, b.length);
    }

    private static byte[] fixed(String s, int n) {
        byte[] out = new byte[n];
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(n, b.length));
        return out;
    }
}
