/*
 * Holds one tag-length-value record; tag and length have setters only, so just the value can be
 * read back.
 */
package com.cylalix.tlv;

public class TlvEntry {

	private String tag;

	private int length;

	private byte[] value;

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

}
