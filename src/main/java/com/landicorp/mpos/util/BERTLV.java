package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;

/**
 * One BER-TLV data object: the tag as upper-case hex text ("9F02", "FF49") and its value bytes.
 */
public class BERTLV {
    private final String tag;
    private final byte[] value;

    public BERTLV(String tag, byte[] value) {
        this.tag = tag.toUpperCase();
        this.value = value == null ? new byte[0] : value;
    }

    public String getTag() {
        return tag;
    }

    public byte[] getValueBytes() {
        return value;
    }

    /**
     * Tag, BER length (short form below 128, else 0x81/0x82 and one or two length bytes), value.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tagBytes = StringUtil.hexStringToBytes(tag);
        out.write(tagBytes, 0, tagBytes.length);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len <= 0xFF) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xFF);
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }
}
