package com.cylalix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A TLV parser that can parser apdu response data by specific tag(s).
 */
public class TlvParser {
	private byte[] tags;
	private byte[][] patterns;

	/**
	 * Construct parser by a group of specific tags.
	 * 
	 * @param tags
	 *            specific tags
	 */
	public TlvParser(byte[] tags) {
		this.tags = tags;
	}

	/**
	 * Construct parser by a group of specific tag pattern.
	 * 
	 * @param patterns
	 *            specific tag pattern
	 */
	public TlvParser(String[] patterns) {
		loadPatterns(patterns);
	}

	/**
	 * A null or empty array leaves patterns null, so parse then returns an empty array.
	 */
	private void loadPatterns(String[] patterns) {
		if (patterns != null && patterns.length > 0) {
			this.patterns = new byte[patterns.length][];
			for (int i = 0; i < patterns.length; i++) {
				this.patterns[i] = toBytes(patterns[i]);
				System.out.println(Arrays.toString(this.patterns[i]));
			}
		}
	}

	/**
	 * Same rules as HexUtils.fromHex: null, empty or odd length gives null, and non-hex digits
	 * throw NumberFormatException.
	 */
	public static byte[] toBytes(String hexString) {
		if (hexString == null || hexString.length() == 0
				|| hexString.length() % 2 != 0)
			return null;
		byte[] buf = new byte[hexString.length() / 2];
		StringBuffer buff = new StringBuffer(hexString);

		for (int i = 0; i < buff.length() - 1; i += 2) {
			String hex = hexString.substring(i, i + 2);
			buf[i / 2] = (byte) Integer.parseInt(hex, 16);
		}
		return buf;
	}

	/**
	 * Parse response data.
	 * 
	 * @param bs
	 *            response data
	 * @return TlvItem array
	 */
	public TlvItem[] parse(byte[] bs) {
		List<TlvItem> list = new ArrayList<TlvItem>();
		int offset = 0;

		// Tag mode: a listed byte is followed by a one-byte length (0-255) and that many value
		// bytes.
		if (tags != null) {
			// check each byte
			while (offset < bs.length) {
				boolean bool = false;
				byte tag = bs[offset];
				for (int i = 0; i < tags.length; i++) {
					if (tag == tags[i]) {
						// A tag with no length byte, or with a value running past the end, is not
						// taken, and the scan moves on by one byte.
						if (offset + 1 >= bs.length)
							break;
						int l = bs[offset + 1] & 0xff; // length
						if (offset + 2 + l > bs.length)
							break;

						byte[] tmp = new byte[l];
						System.arraycopy(bs, offset + 2, tmp, 0, l);
						// The tag text is the signed decimal byte, e.g. tag 0x9F gives "-97".
						TlvItem item = new TlvItem(String.valueOf(tag), l, tmp); // construct
																					// TlvItem
																					// object
						list.add(item);

						// E.g. a tag with length 3 advances the offset by 5.
						offset += (2 + l); // add 2, tag + length. add length,
											// value

						bool = true;
					}
				}
				if (!bool) // don't match
					offset += 1; // increase byte offset for next comparing
			}
		} else if (patterns != null) {
			// Pattern mode: a multi-byte tag matched byte for byte, then a one-byte length and the
			// value. At each offset the first matching pattern in list order wins.
			while (offset < bs.length) {
				boolean bool = false;
				for (int i = 0; i < patterns.length; i++) {
					byte[] pattern = patterns[i];
					byte[] tmp = null;
					if (pattern.length > 0)
						tmp = new byte[pattern.length];
					if (offset + tmp.length > bs.length)
						continue;
					System.arraycopy(bs, offset, tmp, 0, tmp.length);
					if (Arrays.equals(pattern, tmp)) {
						int lengthPos = offset + pattern.length;
						if (lengthPos >= bs.length)
							continue;
						int l = bs[lengthPos] & 0xff; // length
						if (lengthPos + 1 + l > bs.length)
							continue;
						// The offset moves to the length byte before adding 1 + l, so the whole
						// item is skipped. E.g. a 2-byte pattern with length 4 advances by 7.
						offset = lengthPos;

						tmp = new byte[l];
						System.arraycopy(bs, offset + 1, tmp, 0, l);
						// The tag text is the pattern in lowercase hex.
						TlvItem item = new TlvItem(HexUtils.toHex(pattern), l,
								tmp); // construct
										// TlvItem
										// object
						list.add(item);

						offset += (1 + l); // add 1, length. add length, value

						System.out.println(item);
						bool = true;
						break;
					}
				}
				if (!bool) // don't match
					offset += 1; // increase byte offset for next comparing
			}
		}
		// Empty when nothing matched, or when neither tags nor patterns were given.
		return list.toArray(new TlvItem[0]);
	}
}
