/*
 * Keeps one device's commands as a name-to-hex-string map and, when a command format is applied,
 * splices key-index bytes into five stored headers and copies eight further bytes into the static
 * KeyConfig settings. setCommandFormat only logs around applyCommandFormat, which validates the
 * input, normalizes it to one upper-case hex string, and then rewrites the headers one at a time
 * in a fixed order.
 */
package com.cylalix.command;

import com.cylalix.device.KeyConfig;
import com.cylalix.util.AppLog;
import com.cylalix.util.HexUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Package-private, so outside this package it is reached only through the CommandSet that
 * CommandFactory returns.
 */
class CommandTable implements CommandSet {

	/**
	 * setCommand overwrites an existing name; getCommand returns null for a name never set, which
	 * applyCommandFormat treats as a missing header.
	 */
	protected final Map<String, String> commands = new HashMap<String, String>();
	private String tag = CommandTable.class.getSimpleName();

	/**
	 * 设置命令格式
	 * 
	 * @param cmdFormat
	 *            命令格式,byte[]表示16进制字节,String必须为十六进制的字符串表示
	 * @return
	 */
	private boolean applyCommandFormat(Object cmdFormat) {
		// The format is 12 bytes or 24 hex digits. Bytes 0-3 replace byte 1 of the SWIPE_CARD,
		// INPUT_PIN/GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY headers, and bytes 4-11
		// become the eight KeyConfig values in field order. For example, leading "0A" turns
		// SWIPE_CARD "F0F000000E" into "F00A00000E".
		boolean settingRes = false;
		// Any exception thrown below, such as NumberFormatException from a non-hex digit, lands in
		// the catch, leaving settingRes false so the method returns false instead of throwing.
		try {
			if (cmdFormat == null) {
				AppLog.d(tag, "command format is null");
				return false;
			}
			String command = null;
			if (cmdFormat instanceof String) {
				// Surrounding whitespace is trimmed before the length test, so padded 24-digit
				// input is accepted.
				command = ((String) cmdFormat).trim();
				if (command.trim().length() != 24) {
					AppLog.d(tag, "length of the input string is not 24");;
					return false;
				}
			} else if (cmdFormat instanceof byte[]) {
				if (((byte[]) cmdFormat).length != 12) {
					AppLog.d(tag, "length of the input bytes is not 12");
					return false;
				}
				// Both accepted forms continue as one hex string; the byte array is checked only
				// for its element count.
				command = HexUtils.toHex((byte[]) cmdFormat);
			} else {
				AppLog.d(tag, "input command type is not string or bytes");
				return false;
			}

			// Upper-casing makes spliced hex letters match the upper-case codes stored by
			// CommandFactory, so "0a" becomes "0A".
			command = command.toUpperCase(Locale.getDefault());
			// 分别找到刷卡，认证pin，获取密文pin，计算mac请求密钥更新的命令进行重置
			// 刷卡命令
			String swipCommand = getCommand("SWIPE_CARD");
			// 认证pin命令
			String inputPinCommand = getCommand("INPUT_PIN");
			// 获取密文命令
			String getPinWithPinblock = getCommand("GETPIN_WITHPINBLOCK");
			// 计算MAC命令
			String calculateMacCommand = getCommand("CALCULATEMAC");
            // 主密钥下载命令
			String updateMainKeyCommand = getCommand("UPDATE_MAINKEY");
			// All five headers were read before this point, and each is validated just before its
			// own rewrite; a missing or shorter-than-10 header returns false with every earlier
			// header already changed in the map.
			if (swipCommand == null) {
				AppLog.info(tag, "swipe command not exists,can not set command format");
				return false;
			}
			// The 10-character minimum keeps substring(0, 2) and substring(4) in range; characters
			// from index 4 on are kept, so a longer header keeps its tail.
			if (swipCommand.trim().length() < 10) {
                AppLog.info(tag, "current swipe command wrong,can not set command format");
				return false;
			}
			// 修改刷卡密钥索引
			String value = swipCommand.substring(0, 2) + command.substring(0, 2) + swipCommand.substring(4);
			setCommand("SWIPE_CARD", value);
			if (inputPinCommand == null) {
                AppLog.info(tag, "input pin command not exists,can not set commond format");
				return false;
			}
			if (inputPinCommand.trim().length() < 10) {
                AppLog.info(tag, "current input pin command wrong,can not set command format");
				return false;
			}

			// 修改pin密钥索引
			value = inputPinCommand.substring(0, 2) + command.substring(2, 4) + inputPinCommand.substring(4);
			setCommand("INPUT_PIN", value);
			if (getPinWithPinblock == null) {
                AppLog.info(tag, "input pin command not exists,can not set commond format");
				return false;
			}
			if (getPinWithPinblock.trim().length() < 10) {
                AppLog.info(tag, "current input pin command wrong,can not set command format");
				return false;
			}
			// 修改pin密钥索引
			value = getPinWithPinblock.substring(0, 2) + command.substring(2, 4) + getPinWithPinblock.substring(4);
			// GETPIN_WITHPINBLOCK takes the same format byte as INPUT_PIN: a format starting
			// "0A0B" turns "F0F100FF00" into "F00B00FF00".
			setCommand("GETPIN_WITHPINBLOCK", value);

			if (calculateMacCommand == null) {
				AppLog.info(tag, "current calculate mac command not exists,can not set command format");
				return false;
			}
			if (calculateMacCommand.trim().length() < 10) {
				AppLog.info(tag, "current calculate mac command wrong,can not set command format");
				return false;
			}

			// 修改mac密钥索引
			value = calculateMacCommand.substring(0, 2) + command.substring(4, 6) + calculateMacCommand.substring(4);

			// Format byte 2 lands here, e.g. "0C" turns "F0A6000000" into "F00C000000".
			setCommand("CALCULATEMAC", value);

			if (updateMainKeyCommand == null) {
				AppLog.info(tag, "current update main key command not exists,can not set command format");
				return false;
			}
			if (updateMainKeyCommand.trim().length() < 10) {
				AppLog.info(tag, "current update main key command wrong,can not set command format");
				return false;
			}
			// 修改主密钥索引
			value = updateMainKeyCommand.substring(0, 2) + command.substring(6, 8) + updateMainKeyCommand.substring(4);
			// Worked example with format byte 3 of "0D": "F0EB000014" becomes "F00D000014".
			setCommand("UPDATE_MAINKEY", value);

			// Parsed as unsigned hex and then narrowed, so "FF" gives 255, which becomes byte -1.
			// Non-hex digits throw NumberFormatException here, after all headers and any earlier
			// values are already set.
			KeyConfig.setSwipeCardP2(Integer.valueOf(command.substring(8, 10), 16).byteValue());
			KeyConfig.setSwipeCardRandomLen(Integer.valueOf(command.substring(10, 12), 16).byteValue());
			KeyConfig.setSwipeCardDownGradeTransactionLen(Integer.valueOf(command.substring(12, 14), 16).byteValue());
			KeyConfig.setInputPinTimeoutLen(Integer.valueOf(command.substring(14, 16), 16).byteValue());
			KeyConfig.setInputPinRandomLen(Integer.valueOf(command.substring(16, 18), 16).byteValue());
			KeyConfig.setKeyIndex5(Integer.valueOf(command.substring(18, 20), 16).byteValue());
			KeyConfig.setBatchflowTag(Integer.valueOf(command.substring(20, 22), 16).byteValue());
			KeyConfig.setEncTrackType(Integer.valueOf(command.substring(22, 24), 16).byteValue());

			// Reached only after every header is rewritten and all eight KeyConfig values are
			// parsed and stored.
			settingRes = true;
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return settingRes;
	}

	public String getCommand(String command) {
		return commands.get(command);
	}

	public void setCommand(String command, String code) {
		commands.put(command, code);
	}

	public boolean setCommandFormat(Object cmdFormat) {
		AppLog.e(tag, "setCommandFormat invoked");
		boolean rc = applyCommandFormat(cmdFormat);
		AppLog.info(tag, "result:" + rc);
		AppLog.e(tag, "setCommandFormat invoked over");
		return rc;
	}

}
