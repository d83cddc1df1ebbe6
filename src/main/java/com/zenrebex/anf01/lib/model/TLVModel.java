package com.zenrebex.anf01.lib.model;

/**
 * 一个 TLV 项：标签长度 tLen（1 或 2 个字节）、标签字节 tag/tag2、值长度 len、十六进制的值
 */
public class TLVModel {
	private int tLen;
	private char tag;
	private char tag2;
	private int len;
	private String value;

	public TLVModel(int tLen, char tag, char tag2, int len, String value) {
		this.tLen = tLen;
		this.tag = tag;
		this.tag2 = tag2;
		this.len = len;
		this.value = value;
	}

	public int getTLen() {
		return tLen;
	}

	public char getTag() {
		return tag;
	}

	public char getTag2() {
		return tag2;
	}

	public int getLen() {
		return len;
	}

	public String getValue() {
		return value;
	}
}
