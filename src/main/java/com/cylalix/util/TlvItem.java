package com.cylalix.util;

/**
 * One item found by TlvParser: the tag text, the value length and the value bytes.
 */
public class TlvItem {
	private String tag;
	private int length;
	private byte[] value;

	public TlvItem(String tag, int length, byte[] value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TlvItem[tag=" + tag + ", length=" + length + ", value=" + HexUtils.toHex(value) + "]";
	}
}
