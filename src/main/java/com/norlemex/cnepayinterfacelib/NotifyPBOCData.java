/*
 * Mutable pair of an int type and a result byte array. Its toString renders the bytes as signed
 * decimals; for example, byte 0xFF prints as -1.
 */
package com.norlemex.cnepayinterfacelib;

import java.util.Arrays;

public class NotifyPBOCData {
	private int type;
    private byte[] result;
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public byte[] getResult() {
		return result;
	}
	public void setResult(byte[] result) {
		this.result = result;
	}
	@Override
	public String toString() {
		return "NotifyPBOCData [type=" + type + ", result=" + Arrays.toString(result) + "]";
	}
}
