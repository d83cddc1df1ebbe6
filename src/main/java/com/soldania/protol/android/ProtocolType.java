package com.soldania.protol.android;

/**
 * IC卡协议类型
 */
public enum ProtocolType {

	/**
	 * 3.2协议
	 */
	PROTOCOL_32,
	/**
	 * 3.6协议
	 */
	PROTOCOL_36
}
