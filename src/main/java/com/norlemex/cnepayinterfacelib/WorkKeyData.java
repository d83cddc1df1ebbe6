/*
 * Pairs a key index with key bytes, storing the array uncopied.
 */
package com.norlemex.cnepayinterfacelib;

public class WorkKeyData {
	public int keyIndex;
	public byte[] keyData;

	public WorkKeyData(int keyIndex, byte[] keyData) {
		this.keyIndex = keyIndex;
		this.keyData = keyData;
	}
}
