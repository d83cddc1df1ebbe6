/*
 * Parses a raw magnetic-card reply from a reader into a card number, an expiry, hex text for
 * tracks 2 and 3, and a service code, and records a state code for callers when the reply is
 * missing or rejected. The byte-array constructor reads a fixed 33-byte header: state, type, ksn,
 * random, the packed card number, the packed year-month and three track lengths. It then picks a
 * track layout from the type byte. Any bounds check that fails returns early and leaves the
 * remaining fields at their defaults. The copy constructor and setters let callers clone or adjust
 * a parsed result, and the getters expose it.
 */
package com.melvelia.oaf.card;

import com.melvelia.common.ByteUtils;
import com.melvelia.common.LogUtils;

import java.io.Serializable;

public class magcardinfonew implements Serializable {

    /**
     * Layout selector read from byte 1 of the reply; the byte constructor branches on it to decide
     * how tracks 2 and 3 are laid out.
     */
    private int type;
    private int state = 0;//定义磁条卡所有状态，用来传给上层还原错误类型
    /**
     * Card number with the trailing F padding cut off; it stays empty when the reply is rejected
     * before the header is read.
     */
    private String cardNumber = "";
    private String random = "";
    /**
     * Lengths as sent in header bytes 30, 31 and 32. For type 0 they count digits, two per payload
     * byte, and all three are limited to 79, 39 and 107 before any track is parsed.
     */
    private int track1len = 0;
    private int track2len = 0;
    private int track3len = 0;
    /**
     * Tracks are kept as hex text of their payload bytes; the byte constructor sets only track1's
     * length, never its text.
     */
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    /**
     * Byte counts read from the payload itself for non-zero types, unlike track2len and track3len,
     * which come from the header.
     */
    private int len2 = 0;
    private int len3 = 0;
    private int len1 = 0;
    /**
     * Expiry unpacked from bytes 28 and 29; it stays null until a reply gets past the header
     * checks.
     */
    private String yymm;
    private String servicecode = "";

    private String ksn;

    /**
     * Leaves state at 0, strings empty, and yymm and ksn null.
     */
    public magcardinfonew() {

    }

    /**
     * Copies a parsed result field by field through the other instance's getters; String values
     * are immutable, so neither instance can change the other's text through them.
     */
    public magcardinfonew(magcardinfonew cardi) {

        state = cardi.getState();
        type = cardi.getType();
        cardNumber = cardi.getCardNumber();
        track1len = cardi.getTrack1len();
        track2len = cardi.getTrack2len();
        track3len = cardi.getTrack3len();
        track1 = cardi.getTrack1();
        track2 = cardi.getTrack2();
        track3 = cardi.getTrack3();
        len2 = cardi.getLen2();
        len3 = cardi.getLen3();
        servicecode = cardi.getservicecode();

        random = cardi.getRandom();
        yymm = cardi.getYymm();
    }

    /**
     * Builds the result from a reader reply. A null or empty reply gives state 1. A first byte of
     * 0xff, or a reply shorter than the 33-byte header, gives state 0xff. Otherwise state is byte
     * 0 and parsing continues; because byte 0 is signed, a value from 0x80 to 0xfe is stored as a
     * negative number.
     */
    @SuppressWarnings("unused")
    public magcardinfonew(byte[] cardinfo) {

        if (cardinfo == null) {
            state = 1;
            return;
        }
        if (cardinfo.length == 0) {
            state = 1;
            return;
        }
        if ((cardinfo[0] & 0xff) == 0xff) {
            state = 0xff;
            return;
        }
        // The header ends at offset 32, so a shorter reply cannot hold the track length bytes read
        // below.
        if (cardinfo.length < 33) {
            state = 0xff;
            return;
        }
        LogUtils.debug("接收解析有效数据：", cardinfo);
        byte[] buf = new byte[8];
        byte[] cardNumberbyte = new byte[10];
        byte[] cardNumber2byte = new byte[20];
        byte[] stype = new byte[1];
        byte[] ran = new byte[8];

        LogUtils.debug("receive read data length= {}", cardinfo.length);

        state = cardinfo[0];

        System.arraycopy(cardinfo, 0x01, stype, 0, 1);
        type = stype[0];

        // Bytes 2 to 9 become the ksn and bytes 10 to 17 become the random value, each as hex
        // text.
        System.arraycopy(cardinfo, 0x02, buf, 0, 8);
        ksn = ByteUtils.byteArray2HexString(buf);

        System.arraycopy(cardinfo, 0x0a, ran, 0, 8);
        random = ByteUtils.byteArray2HexString(ran);

        // Bytes 18 to 27 hold the card number as packed nibbles, and each nibble becomes one
        // character, so 10 bytes give 20 characters. For the low nibble, 0 to 9 map to '0'..'9' by
        // adding 0x30, and 10 to 15 map to 'A'..'F' by adding 0x37; for example, 0x3F gives '3'
        // and 'F'.
        System.arraycopy(cardinfo, 0x12, cardNumberbyte, 0, 10);
        //将每个字节的高低半字节分别转换为ASCII字符
        for (int p = 0; p < cardNumberbyte.length; p++) {
            if (((cardNumberbyte[p] & 0xf0) >> 4) <= 9) {
                cardNumber2byte[2 * p] = (byte) (((cardNumberbyte[p] >> 4) & 0x0f) + 0x30);
            } else {
                cardNumber2byte[2 * p] = (byte) (((cardNumberbyte[p] >> 4) & 0x46));
            }
            if ((cardNumberbyte[p] & 0x0f) <= 9) {
                cardNumber2byte[2 * p + 1] = (byte) ((cardNumberbyte[p] & 0x0f) + 0x30);
            } else {
                cardNumber2byte[2 * p + 1] = (byte) ((cardNumberbyte[p] & 0x0f) + 0x37);
            }
        }
        cardNumber = ByteUtils.asciiByteArray2String(cardNumber2byte);

        //定义的卡号和卡号补位的F分离
        int index = cardNumber.indexOf("F");
        // Everything from the first F onward is padding, so bytes 62 25 80 1F followed by FF bytes
        // are cut at the F from 0x1F, leaving "6225801". The next check cuts at a lowercase f in
        // the same way.
        if (index >= 0) {
            cardNumber = cardNumber.substring(0, index);
        }

        index = cardNumber.indexOf("f");
        if (index >= 0) {
            cardNumber = cardNumber.substring(0, index);
        }

        //取年月
        byte[] yymmByte = new byte[2];
        // Bytes 28 and 29 are packed decimal; bcd2Ascii unpacks them into text for yymm.
        System.arraycopy(cardinfo, 0x1C, yymmByte, 0, 2);
        yymm = ByteUtils.asciiByteArray2String(ByteUtils.bcd2Ascii(yymmByte));


        //唱卡解析
        int totallen = 33;
        // Header bytes 30 to 32 are signed, so a raw value of 0x80 or more reads as negative and
        // is caught by the range check below.
        track1len = (int) cardinfo[30];
        LogUtils.debug("\r\n" + "track1len:" + track1len + "\r\n");
        track2len = (int) cardinfo[31];
        LogUtils.debug("\r\n" + "track2len:" + track2len + "\r\n");
        track3len = (int) cardinfo[32];
        LogUtils.debug("\r\n" + "track3len:" + track3len + "\r\n");
        // Out-of-range lengths leave every track field and servicecode empty, while state, type,
        // card number and expiry are already set.
        if (track1len > 79
                || track2len > 39
                || track3len > 107
                || track1len < 0
                || track2len < 0
                || track3len < 0) {
            return;
        }
        LogUtils.debug("\r\n" + "totallen:" + totallen + "  " + track2len + " " + cardinfo.length + "\r\n");

        // Type 0 treats the header lengths as digit counts packed two per byte, so a track2len of
        // 37 needs (37 + 1) >> 1 = 19 bytes from offset 33. This check guards every branch but
        // covers only those type 0 track 2 bytes; each branch checks the rest itself.
        if (totallen + ((track2len + 1) >> 1) <= cardinfo.length) {
            if (this.type == 0) {
                byte[] track2buf = new byte[(track2len + 1) >> 1];
                System.arraycopy(cardinfo, totallen, track2buf, 0, (track2len + 1) >> 1);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);
                // An odd digit count leaves a padding nibble at the end. When the hex text ends in
                // a lowercase f, it is cut to track2len digits and a 0 is appended, so with
                // track2len 37 the 38 hex characters become 37 digits plus '0'.
                if (this.track2.endsWith("f")) {
                    this.track2 = this.track2.substring(0, track2len) + "0";
                }
                LogUtils.debug("\r\n" + "track2 length:" + track2.length() + "\r\n");
                // totallen now points at the first track 3 byte; with track2len 37 it moves from
                // 33 to 52.
                totallen += (track2len + 1) >> 1;

                // A reply that ends after track 2 keeps track2 but leaves track3 and servicecode
                // empty.
                if (totallen + ((track3len + 1) >> 1) > cardinfo.length) {
                    return;
                }

                byte[] track3buf = new byte[(track3len + 1) >> 1];
                System.arraycopy(cardinfo, totallen, track3buf, 0, (track3len + 1) >> 1);
                this.track3 = ByteUtils.byteArray2HexString(track3buf);
                // Same padding trim as track 2, using track3len.
                if (this.track3.endsWith("f")) {
                    this.track3 = this.track3.substring(0, track3len) + "0";
                }
                LogUtils.debug("\r\n" + "track3 length:" + track3.length() + "\r\n");
                totallen += (track3len + 1) >> 1;

                byte[] tmp = new byte[4];
                // Returns without a service code unless six more bytes follow track 3; totallen
                // then moves past only the first two of them.
                if (totallen + 2 + 4 > cardinfo.length) {
                    return;
                } else {
                    totallen += 2;
                    System.arraycopy(cardinfo, totallen, tmp, 0, 4);
                }

                byte[] servicecodebuf = new byte[3];
                // The service code is three ASCII bytes; a short reply leaves it empty.
                if (totallen + 3 > cardinfo.length) {
                    return;
                } else {
                    System.arraycopy(cardinfo, totallen, servicecodebuf, 0, 3);
                    this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);
                }

            } else if (this.type == 1) {
                // Non-zero types carry their own byte counts. len2 sits at 0x21 (offset 33) with
                // track 2 from 0x22, followed by len3, track 3, six skipped bytes and three
                // service code bytes. With len2 19 and len3 10, track 3 starts at 54, cur reaches
                // 64 + 6 = 70, and the reply must be at least 73 bytes long.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                // A stored byte of 0x80 or more makes len2 negative, which isInRange rejects
                // before the array is allocated.
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;
                if (!isInRange(cardinfo, cur, 1)) {
                    return;
                }
                this.len3 = cardinfo[cur++];
                if (!isInRange(cardinfo, cur, this.len3)) {
                    return;
                }
                byte[] track3buf = new byte[this.len3];
                System.arraycopy(cardinfo, cur, track3buf, 0, this.len3);
                this.track3 = ByteUtils.byteArray2HexString(track3buf);

                // Skips the six bytes between track 3 and the service code.
                cur += this.len3 + 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);

            } else if (this.type == 2) {
                // Type 2 uses the same layout and checks as type 1.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;
                if (!isInRange(cardinfo, cur, 1)) {
                    return;
                }
                this.len3 = cardinfo[cur++];
                if (!isInRange(cardinfo, cur, this.len3)) {
                    return;
                }
                byte[] track3buf = new byte[this.len3];
                System.arraycopy(cardinfo, cur, track3buf, 0, this.len3);
                this.track3 = ByteUtils.byteArray2HexString(track3buf);

                cur += this.len3 + 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);

            } else if (this.type == 3) {
                // Type 3 uses the same layout as type 1.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;
                if (!isInRange(cardinfo, cur, 1)) {
                    return;
                }
                this.len3 = cardinfo[cur++];
                if (!isInRange(cardinfo, cur, this.len3)) {
                    return;
                }
                byte[] track3buf = new byte[this.len3];
                System.arraycopy(cardinfo, cur, track3buf, 0, this.len3);
                this.track3 = ByteUtils.byteArray2HexString(track3buf);

                cur += this.len3 + 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);

            } else if (this.type == 4 || this.type == 5) {
                // Types 4 and 5 also use the type 1 layout.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;
                if (!isInRange(cardinfo, cur, 1)) {
                    return;
                }
                this.len3 = cardinfo[cur++];
                if (!isInRange(cardinfo, cur, this.len3)) {
                    return;
                }
                byte[] track3buf = new byte[this.len3];
                System.arraycopy(cardinfo, cur, track3buf, 0, this.len3);
                this.track3 = ByteUtils.byteArray2HexString(track3buf);

                cur += this.len3 + 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);

            } else if (this.type == 7) {
                // Types 7 and 8 carry no track 3, and the six skipped bytes follow track 2
                // directly. With len2 19, the service code sits at 34 + 19 + 6 = 59, and len3 and
                // track3 keep their defaults.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;

                cur += 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);

            } else if (this.type == 8) {
                // Same layout as type 7.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;

                cur += 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);

            } else {
                // Any other type value, including 6, is read with the type 1 layout.
                if (!isInRange(cardinfo, 0x21, 1)) {
                    return;
                }
                this.len2 = cardinfo[0x21];
                if (!isInRange(cardinfo, 0x22, this.len2)) {
                    return;
                }
                byte[] track2buf = new byte[this.len2];
                System.arraycopy(cardinfo, 0x22, track2buf, 0, this.len2);
                this.track2 = ByteUtils.byteArray2HexString(track2buf);

                int cur = 0x22 + this.len2;
                if (!isInRange(cardinfo, cur, 1)) {
                    return;
                }
                this.len3 = cardinfo[cur++];
                if (!isInRange(cardinfo, cur, this.len3)) {
                    return;
                }
                byte[] track3buf = new byte[this.len3];
                System.arraycopy(cardinfo, cur, track3buf, 0, this.len3);
                this.track3 = ByteUtils.byteArray2HexString(track3buf);

                cur += this.len3 + 2 + 4;
                byte[] servicecodebuf = new byte[3];
                if (!isInRange(cardinfo, cur, 3)) {
                    return;
                }
                System.arraycopy(cardinfo, cur, servicecodebuf, 0, 3);
                this.servicecode = ByteUtils.asciiByteArray2String(servicecodebuf);
            }
            LogUtils.debug("\r\n" + "servicecode:" + servicecode + "\r\n");
        }

    }

    /**
     * True when count bytes starting at offset fit inside data. Comparing offset with data.length
     * - count avoids computing offset + count. A negative offset or count, such as a length byte
     * read as negative, returns false, while a count of 0 at offset data.length passes.
     */
    private static boolean isInRange(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    public String getRandom() {
        return this.random;
    }

    public void setRandom(String Random) {
        this.random = Random;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Returns 0 for a default instance, 1 for a null or empty reply, 0xff for a rejected one, and
     * otherwise the reply's first byte.
     */
    public int getState() {

        return this.state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCardNumber() {

        return this.cardNumber;

    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getTrack1() {
        return this.track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return this.track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return this.track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }


    public int getLen2() {
        return len2;
    }

    public int getTrack1len() {
        return this.track1len;
    }

    public int getTrack2len() {
        return this.track2len;
    }

    public int getTrack3len() {
        return this.track3len;
    }

    public int getLen3() {
        return len3;
    }

    public String getYymm() {
        return yymm;
    }

    /**
     * Empty unless the selected layout reached its three service code bytes.
     */
    public String getservicecode() {
        return this.servicecode;
    }

    public void setservicecode(String servicecode) {
        this.servicecode = servicecode;
    }
}
