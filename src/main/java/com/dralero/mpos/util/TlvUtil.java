package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV as a map of tag hex to value hex (upper case).
 */
public class TlvUtil {

	public static byte[] mapToTlv(Map<String, String> map) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : map.entrySet()) {
			byte[] tag = StringUtil.hexStr2Bytes(e.getKey());
			byte[] value = StringUtil.hexStr2Bytes(e.getValue());
			out.write(tag, 0, tag.length);
			if (value.length > 0xff) {
				out.write(0x82);
				out.write(value.length >> 8);
			} else if (value.length > 0x7f) {
				out.write(0x81);
			}
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}

	/**
	 * Reads tag, length and value in turn until the data ends; a later tag replaces an earlier one.
	 */
	public static Map<String, String> tlvToMap(byte[] data) {
		Map<String, String> map = new HashMap<String, String>();
		int i = 0;
		while (i < data.length) {
			int start = i;
			if ((data[i++] & 0x1f) == 0x1f) {
				while ((data[i++] & 0x80) != 0) {
				}
			}
			String tag = StringUtil.byte2HexStr(ByteUtil.cut(data, start, i - start));
			int len = data[i++] & 0xff;
			if (len > 0x80) {
				int n = len & 0x7f;
				len = StringUtil.byteToInt(ByteUtil.cut(data, i, n));
				i += n;
			}
			map.put(tag, StringUtil.byte2HexStr(ByteUtil.cut(data, i, len)));
			i += len;
		}
		return map;
	}
}
