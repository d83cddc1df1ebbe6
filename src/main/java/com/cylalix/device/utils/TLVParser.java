/*
 * Adapts TlvParser to the facade API: getTLVs runs parse and copies each item's tag, length and
 * value into a TLV, keeping their order.
 */
package com.cylalix.device.utils;

import com.cylalix.util.TlvItem;
import com.cylalix.util.TlvParser;

/**
 * The facade API's name for TlvParser: getTLVs is parse.
 */
public class TLVParser extends TlvParser {

	public TLVParser(byte[] tags) {
		super(tags);
	}

	public TLVParser(String[] patterns) {
		super(patterns);
	}

	public TLV[] getTLVs(byte[] data) {
		TlvItem[] items = parse(data);
		TLV[] tlvs = new TLV[items.length];
		for (int i = 0; i < items.length; i++) {
			tlvs[i] = new TLV(items[i].getTag(), items[i].getLength(), items[i].getValue());
		}
		return tlvs;
	}
}
