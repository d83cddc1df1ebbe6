package com.ixvazo.mpossdk.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV 与 Map（标签十六进制 -> 值十六进制）互转。值为 null 的标签不组包；
 * 复合标签的值原样保留，由调用方再解析。
 */
public class TlvUtil {

    public static byte[] mapToTlv(Map<String, String> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            byte[] tag = StringUtil.hexStr2Bytes(e.getKey());
            byte[] value = StringUtil.hexStr2Bytes(e.getValue());
            out.write(tag, 0, tag.length);
            int len = value.length;
            if (len < 0x80) {
                out.write(len);
            } else if (len < 0x100) {
                out.write(0x81);
                out.write(len);
            } else {
                out.write(0x82);
                out.write(len >> 8);
                out.write(len & 0xFF);
            }
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    public static String mapToTlvStr(Map<String, String> map) {
        return StringUtil.byte2HexStr(mapToTlv(map));
    }

    public static Map<String, String> tlvToMap(String hex) {
        if (hex == null) {
            return new LinkedHashMap<String, String>();
        }
        return tlvToMap(StringUtil.hexStr2Bytes(hex));
    }

    /** 解析到数据不足一个完整 TLV 为止 */
    public static Map<String, String> tlvToMap(byte[] data) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (data == null) {
            return map;
        }
        int pos = 0;
        while (pos < data.length) {
            int start = pos;
            // 00 / FF 为填充字节
            if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < data.length && (data[pos++] & 0x80) != 0) {
                }
            }
            if (pos >= data.length) {
                break;
            }
            byte[] tag = new byte[pos - start];
            System.arraycopy(data, start, tag, 0, tag.length);
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n && pos < data.length; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (len > data.length - pos) {
                break;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, pos, value, 0, len);
            pos += len;
            map.put(StringUtil.byte2HexStr(tag), StringUtil.byte2HexStr(value));
        }
        return map;
    }
}
