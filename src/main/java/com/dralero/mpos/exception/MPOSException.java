/*
 * Builds a checked exception whose message is either looked up from an error area and a one-byte
 * code, or passed in directly. Five static tables, filled once during class initialisation, map
 * codes to messages. messageFor picks a table by area and falls back to that table's generic text
 * when the code is absent.
 */
package com.dralero.mpos.exception;

import java.util.HashMap;

/**
 * 自定义异常类
 * 
 */
public class MPOSException extends Exception {

	/**
	 * The raw error byte from either constructor.
	 */
	private byte code;
	// 通讯异常
	private static HashMap<Byte, String> commMessages = new HashMap<Byte, String>();
	// 指令执行异常
	private static HashMap<Byte, String> execMessages;
	// 命令错误
	private static HashMap<Byte, String> cmdMessages;
	// 输密异常
	private static HashMap<Byte, String> cryptoMessages;
	// 刷卡异常
	private static HashMap<Byte, String> cardMessages;
	static {
		// 通讯异常
		commMessages.put((byte) 0x11, "不可识别的包类型");
		commMessages.put((byte) 0x12, "校验和错误");
		commMessages.put((byte) 0x13, "包序号重复");
		commMessages.put((byte) 0x14, "不识别的指令");

		// 指令执行异常
		execMessages = new HashMap<Byte, String>();
		execMessages.put((byte) 0x21, "空指针异常");
		execMessages.put((byte) 0x22, "数组越界异常");
		execMessages.put((byte) 0x23, "字符转码异常");
		execMessages.put((byte) 0x24, "SDK其他执行异常");

		// 命令错误
		cmdMessages = new HashMap<Byte, String>();
		cmdMessages.put((byte) 0x01, "主密钥不存在");
		cmdMessages.put((byte) 0x02, "工作密钥不存在");
		cmdMessages.put((byte) 0x03, "CHECKVALUE错误");
		cmdMessages.put((byte) 0x04, "参数错误");
		cmdMessages.put((byte) 0x05, "可变数据域长度错误");
		cmdMessages.put((byte) 0x06, "帧格式错误");
		cmdMessages.put((byte) 0x07, "执行异常");
		cmdMessages.put((byte) 0x08, "数据库操作失败");
		cmdMessages.put((byte) 0x09, "无打印机");
		cmdMessages.put((byte) 0x0A, "未知指令");
		cmdMessages.put((byte) 0x0B, "LRC校验失败");
		cmdMessages.put((byte) 0x0C, "交易超时");
		cmdMessages.put((byte) 0x0D, "其它异常");
		cmdMessages.put((byte) 0x0F, "暂不支持该参数");
		cmdMessages.put((byte) 0x0E, "终端锁机");

		cryptoMessages = new HashMap<Byte, String>();
		cryptoMessages.put((byte) 0x41, "输密超时");
		cryptoMessages.put((byte) 0x42, "mPOS取消输密");

		cardMessages = new HashMap<Byte, String>();
		cardMessages.put((byte) 0x31, "读卡失败");
		cardMessages.put((byte) 0x32, "读卡成功，加密失败");
		cardMessages.put((byte) 0x33, "读卡超时");
		cardMessages.put((byte) 0x34, "mPOS取消读卡");
	}

	/**
	 * 构造函数
	 * 
	 * @param errorAreaCode
	 * @param errorCode
	 */
	public MPOSException(int errorAreaCode, byte errorCode) {
		// The message is resolved before the code is stored, and an unmatched code still yields a
		// non-null message.
		super(messageFor(errorAreaCode, errorCode));
		this.code = errorCode;
	}

	/**
	 * Skips the lookup, so no area is involved.
	 */
	public MPOSException(byte errorCode, String message) {
		super(message);
		this.code = errorCode;
	}

	private static String messageFor(int errorAreaCode, byte errorCode) {
		String result;
		// Areas 5, 4, 1 and 3 each choose their own table; any other value, including 0 and 2,
		// uses the command table. The byte is boxed to Byte for each lookup.
		if (errorAreaCode == 5) {
			// 输密
			result = cryptoMessages.get(errorCode);
			if (result == null) {
				result = "其他输密错误";
			}
		} else if (errorAreaCode == 4) {
			// 刷卡
			result = cardMessages.get(errorCode);
			if (result == null) {
				result = "其他读卡错误";
			}
		} else if (errorAreaCode == 1) {
			// 通讯
			result = commMessages.get(errorCode);
			if (result == null) {
				result = "其他通讯错误";
			}
		} else if (errorAreaCode == 3) {
			// 指令执行
			result = execMessages.get(errorCode);
			if (result == null) {
				result = "其他执行异常";
			}
		} else {
			// 命令
			result = cmdMessages.get(errorCode);
			if (result == null) {
				result = "其他指令操作错误";
			}
		}
		return result;
	}
}
