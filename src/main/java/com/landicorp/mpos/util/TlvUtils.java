package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV packing and parsing for reader command bodies and EMV data (field 55).
 */
public class TlvUtils {

    /**
     * Top-level objects of data, keyed by upper-case hex tag; a constructed object (71, 72, ...)
     * keeps its whole content as its value. A later object with the same tag replaces an earlier
     * one. Null or empty data gives an empty table.
     */
    public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
        Hashtable<String, BERTLV> table = new Hashtable<String, BERTLV>();
        for (BERTLV tlv : parseTLVList(data)) {
            table.put(tlv.getTag(), tlv);
        }
        return table;
    }

    /**
     * Top-level objects in their order. Parsing stops at the first object that runs past the end.
     */
    public static List<BERTLV> parseTLVList(byte[] data) {
        List<BERTLV> list = new ArrayList<BERTLV>();
        if (data == null) {
            return list;
        }
        int pos = 0;
        while (pos < data.length) {
            int tagStart = pos;
            // 00 and FF between objects are padding
            if (data[pos] == 0x00) {
                pos++;
                continue;
            }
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
            byte[] tagBytes = new byte[pos - tagStart];
            System.arraycopy(data, tagStart, tagBytes, 0, tagBytes.length);
            int len = data[pos] & 0xFF;
            pos++;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n && pos < data.length; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + len > data.length) {
                break;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, pos, value, 0, len);
            pos += len;
            list.add(new BERTLV(StringUtil.bytesToHexString(tagBytes), value));
        }
        return list;
    }

    public static byte[] packTLVs(List<BERTLV> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tlvs != null) {
            for (BERTLV tlv : tlvs) {
                byte[] b = tlv.toBytes();
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }
}
