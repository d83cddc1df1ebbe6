/*
 * Holds one work key as an int type code and its raw bytes, with the CPKEYTYPE constants 1 to 3
 * naming the types. The constructor stores both without checking the type.
 */
package com.dralero.mpos.model;

public class WorkKeyData {
	/** PIN密钥*/
	public static final int CPKEYTYPE_PIN = 1;
	/** MAC密钥*/
	public static final int CPKEYTYPE_MAC = 2;
	/** 磁道密钥*/
	public static final int CPKEYTYPE_TRACK = 3;
	
	/** 密钥类型*/
	public int type;
	/** 密钥值*/
	public byte[] data;
	
	
	public WorkKeyData(int keyType, byte[] keyData) {
		this.type = keyType;
		this.data = keyData;
	}
}
