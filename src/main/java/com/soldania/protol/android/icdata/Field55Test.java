/*
 * Parses a hex string of tag-length-value data into a list of TlvData, one per element. The loop
 * reads a tag, then its length bytes, then that many value bytes, and moves the offset past the
 * element. checkRange guards every read and throws IllegalArgumentException when the data runs
 * out.
 */
package com.soldania.protol.android.icdata;

import com.soldania.android.ftf.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Field55Test {
	// padded with zeros to 236 bytes: tag 71 carries a 200-byte value
	public static final byte[] BYTES = Arrays.copyOf(new byte[] {(byte)0x9f,(byte)0x10,
		(byte)0x08
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x9a
		,(byte)0x03
		,(byte)0x11
		,(byte)0x12
		,(byte)0x08
		,(byte)0x9c
		,(byte)0x01
		,(byte)0x00
		,(byte)0x9f
		,(byte)0x02
		,(byte)0x06
		,(byte)0x00
		,(byte)0x00
		,(byte)0x00
		,(byte)0x10
		,(byte)0x00
		,(byte)0x00
		,(byte)0x5f
		,(byte)0x2a
		,(byte)0x02
		,(byte)0x01
		,(byte)0x11
		,(byte)0x71
		,(byte)0x81
		,(byte)0xc8
	}, 236);
	
	public static List parseFiled55Data(String filed55) {
		byte[] byteArray = Util.hexStringToByteArray(filed55);

		List tlvlist = new ArrayList();

		int i = 0;
		int len;
		while (true) {
			// The loop stops only when the offset lands exactly on the end; a partial element at
			// the end throws from checkRange.
			if (i >= byteArray.length) {
				break;
			}
			byte[] tag = getTag(i, byteArray);
			// len is the offset where the length field starts, not a length: for tag 9F 10 at i=0,
			// len is 2.
			len = i + tag.length;
			byte[] lenBs = getLen(len, byteArray);
			// A short-form length is below 0x80, so it is non-negative. In long form, the bytes
			// after the prefix are read unsigned, high byte first, e.g. 81 C8 gives 200.
			int valueLen = lenBs.length == 1 ? lenBs[0] : 0;
			for (int k = 1; k < lenBs.length; k++) valueLen = (valueLen << 8) | (lenBs[k] & 0xff);
			byte[] value = getValue(len + lenBs.length, byteArray, valueLen);

			// The next offset follows from the element's size: 9F 10, then 08, then 8 value bytes
			// gives i = 2 + 1 + 8 = 11.
			i = len + lenBs.length + value.length;
			TlvData msg = new TlvData(Util.BinToHex(tag, 0, tag.length), 
					Util.BinToHex(lenBs, 0, lenBs.length), 
					Util.BinToHex(value, 0, value.length));
			tlvlist.add(msg);

		}
		return tlvlist;
	}

	/**
	 * At most two tag bytes are read: 0x9F & 0x1F = 31, so 9F 10 is read as two bytes, while 0x9A
	 * & 0x1F = 26 keeps 9A as one.
	 */
	public static byte[] getTag(int i, byte[] tlvData) {

		byte[] reBs;

		checkRange(i, 1, tlvData);
		// low five bits all set: the tag continues in the next byte
		boolean tagLessThan256 = (tlvData[i] & 0x1f) != 31;
		if (tagLessThan256) {
			reBs = new byte[] { tlvData[i] };
		} else {
			checkRange(i, 2, tlvData);
			reBs = new byte[] { tlvData[i], tlvData[i + 1] };
		}

		return reBs;
	}

	/**
	 * In long form the returned array includes the prefix byte: 81 C8 gives lenSize = (0x81 &
	 * 0x7F) + 1 = 2, so both bytes are returned.
	 */
	public static byte[] getLen(int i, byte[] tlvData) {
		byte[] reBs;
		checkRange(i, 1, tlvData);
		if ((tlvData[i] & 0x80) == 0) {
			reBs = new byte[] { tlvData[i] };
		} else {
			int lenSize = (tlvData[i] & 0x7f) + 1;
			checkRange(i, lenSize, tlvData);
			reBs = new byte[lenSize];
			System.arraycopy(tlvData, i, reBs, 0, lenSize);
		}
		return reBs;
	}

	/**
	 * A length of zero returns an empty array. A negative length, which can come from overflow in
	 * the long-form sum, throws from checkRange.
	 */
	public static byte[] getValue(int i, byte[] tlvData, int len) {
		checkRange(i, len, tlvData);
		byte[] reBs = new byte[len];
		System.arraycopy(tlvData, i, reBs, 0, len);
		return reBs;
	}

	private static void checkRange(int offset, int count, byte[] data) {
		// Comparing count with data.length - offset, rather than offset + count with data.length,
		// avoids int overflow on large values.
		if (offset < 0 || count < 0 || count > data.length - offset) {
			throw new IllegalArgumentException("TLV data truncated or malformed at offset " + offset);
		}
	}

	private static final String LINE_SP = System.getProperty("line.separator");

	private static void printHex(byte[] bs) {
		String res = "";
		for (int i = 0; i < bs.length; i++) {

			int val = bs[i] < 0 ? bs[i] + 256 : bs[i];
			String str = Integer.toHexString(val);
			if (str.length() == 1) {
				str = "0" + str;
			}

			res = res + str;

			res = res + " ";

			if ((i + 1) % 16 == 0) {
				res = res + LINE_SP;
			}
		}

	}

}
