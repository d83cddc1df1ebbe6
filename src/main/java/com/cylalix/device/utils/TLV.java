package com.cylalix.device.utils;

import com.cylalix.util.TlvItem;

/**
 * One item found by TLVParser (a TlvItem under the facade API's names).
 */
public class TLV extends TlvItem {

	public TLV(String tag, int length, byte[] value) {
		super(tag, length, value);
	}

	public byte[] getData() {
		return getValue();
	}

	public int getLen() {
		return getLength();
	}
}
