/*
 * Holds one TLV element as three hex strings, as built by parseFiled55Data. toByteArray turns the
 * strings back into bytes and joins tag, length and value in that order. The length string is
 * stored as given and is never recomputed from the value.
 */
package com.soldania.protol.android.icdata;

import com.soldania.android.ftf.Util;

public class TlvData {
	private String tag;
	private String len;
	private String value;

	public String getLen() {
		return this.len;
	}

	public String getTag() {
		return this.tag;
	}

	public String getValue() {
		return this.value;
	}

	public void setLen(String _len) {
		this.len = _len;
	}

	public void setTag(String _tag) {
		this.tag = _tag;
	}

	/**
	 * Changing the value does not update len, so callers must keep the two consistent themselves.
	 */
	public void setValue(String _value) {
		this.value = _value;
	}

	public String tagAndValueString() {
		return this.tag + "       " + this.value;
	}

	public String testToString() {
		return "tag: " + this.tag + ", len: " + this.len + ", value: " + this.value;
	}

	/**
	 * The length bytes keep any long-form prefix, so tag 71 with len "81C8" is written back with
	 * both length bytes, reproducing the parsed encoding.
	 */
	public byte[] toByteArray() {
		byte[] tagBs = Util.hexStringToByteArray(this.tag);
		byte[] lenBs = Util.hexStringToByteArray(this.len);
		byte[] valueBs = Util.hexStringToByteArray(this.value);
		byte[] result = new byte[tagBs.length + lenBs.length + valueBs.length];
		System.arraycopy(tagBs, 0, result, 0, tagBs.length);
		System.arraycopy(lenBs, 0, result, tagBs.length, lenBs.length);
		System.arraycopy(valueBs, 0, result, tagBs.length + lenBs.length,
				valueBs.length);

		return result;
	}

	public String toString() {
		// Plain concatenation of the three hex strings, with no separators.
		return this.tag + this.len + this.value;
	}

	public byte[] valueToByteArray() {
		return Util.hexStringToByteArray(this.value);
	}

	public TlvData(String tag, String len, String value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}
}
