/*
 * Walks a byte array for one-byte tags from the set given at construction and collects each match
 * with its one-byte length and the value bytes after it. Bytes that match no tag are skipped one
 * at a time, and a record whose length byte or value runs past the end stops the scan.
 */
package com.cylalix.tlv;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {

	private byte[] tags;

	public TlvParser(byte[] tags) {
		this.tags = tags;
	}

	public TlvEntry[] parse(byte[] data) {
		List<TlvEntry> entries = new ArrayList<TlvEntry>();
		for (int i = 0; i < data.length;) {
			byte tag = data[i];
			boolean matched = false;
			for (int j = 0; j < tags.length; j++) {
				if (tag == tags[j]) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				i++;
				continue;
			}
			if (i + 1 >= data.length) {
				break;
			}
			// The length is read unsigned, so 0x81 means 129 bytes rather than -127.
			int length = data[++i] & 0xFF;
			if (length > data.length - (i + 1)) {
				break;
			}
			byte[] value = new byte[length];
			System.arraycopy(data, ++i, value, 0, value.length);

			TlvEntry entry = new TlvEntry();
			entry.setValue(value);
			// String.valueOf on a byte gives its signed decimal, so tag 0x9F is stored as "-97".
			entry.setTag(String.valueOf(tag));
			entry.setLength(value.length);

			entries.add(entry);

			i += value.length;
		}
		return entries.toArray(new TlvEntry[0]);
	}

}
