/*
 * Pairs a tag with raw bytes; the array is kept and returned as given, so callers share it.
 */
package com.norlemex.cnepayinterfacelib;

public class CallbackPBOCData {
	private String tag;
    private byte[] data;

	public CallbackPBOCData(String tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	public String getTag() {
		return tag;
	}

	public byte[] getData() {
		return data;
	}
}
