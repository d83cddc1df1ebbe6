/*
 * Parses a hex string of one-byte tags and one-byte lengths, keeping the card number and track 2
 * and skipping other tags.
 */
package com.melvelia.oaf.card;

/**
 * IC 卡磁道信息, 应答为 TLV: 5A 卡号, 57 二磁道等效数据。格式不对时构造抛 IllegalArgumentException。
 */
public class IcTrackInfo {
    private String pan;
    private String track2;

    public IcTrackInfo(String hex) {
        String s = hex.toUpperCase();
        int pos = 0;
        while (pos < s.length()) {
            if (pos + 4 > s.length()) {
                throw new IllegalArgumentException("bad tlv");
            }
            String tag = s.substring(pos, pos + 2);
            // The length byte counts bytes, so it is doubled to count hex characters; a non-hex
            // length throws NumberFormatException, itself an IllegalArgumentException.
            int len = Integer.parseInt(s.substring(pos + 2, pos + 4), 16) * 2;
            pos += 4;
            if (pos + len > s.length()) {
                throw new IllegalArgumentException("bad tlv length");
            }
            String value = s.substring(pos, pos + len);
            pos += len;
            if ("5A".equals(tag)) {
                // Removes every F, so "12345F" yields "12345".
                pan = value.replace("F", "");
            } else if ("57".equals(tag)) {
                track2 = value;
            }
        }
    }

    public String getPan() {
        return pan;
    }

    public String getTrack2() {
        return track2;
    }
}
