/*
 * Builds byte commands for a card reader, either as fixed arrays decoded from hex text or by
 * assembling a header and a payload. The binary builders write four fixed bytes and then two bytes
 * holding, high byte first, the count of bytes that follow. Variable fields get one-byte length
 * prefixes. The string builders append hex text in the same order, using toHexString for one-byte
 * values and toHexString2Byte for two-byte values, then uppercase it and decode it with
 * TypeConversion.hexStringToByte.
 */
package com.soldania.cswiper4;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.TypeConversion;
import com.soldania.protol.android.Customer;
import com.soldania.protol.android.TransactionInfo;

public class CommandConstant {

	/**
	 * Each constant is a public static array decoded once when the class loads, and all callers
	 * share that instance, so writing into one changes it for every later use.
	 */
	public static byte[] GET_ICTEXT = TypeConversion
			.hexStringToByte("0009500a0000".toUpperCase());

	public static byte[] GET_TERMINAL_TYPE = TypeConversion
			.hexStringToByte("00091b040000".toUpperCase());

	public static byte[] UPDATE_TMK = TypeConversion
			.hexStringToByte("00092604".toUpperCase());

	/**
	 * 获取psam卡的KSN
	 */
	public static byte[] RRQUEST_GETKSN = TypeConversion
			.hexStringToByte("000200040000".toUpperCase());

	/**
	 * 刷卡
	 */
	public static byte[] RRQUEST_CARD = TypeConversion
			.hexStringToByte("");

	/**
	 * Overwrites byte index 3 of the decoded template with trackNo cast to a byte, so values above
	 * 255 keep only their low eight bits.
	 */
	public static byte[] RRQUEST_CARDNO(int trackNo) {
		byte[] temp = TypeConversion.hexStringToByte("0003001c0000"
				.toUpperCase());
		temp[3] = (byte) trackNo;
		return temp;
	}

	public static byte[] TEST_CMD = TypeConversion
			.hexStringToByte("11223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900");

	public static byte[] SET_F2F_HEIHT = null;

	public static byte[] SET_F2F_LOW = null;

	/**
	 * 构造PSAM解密指令
	 */
	public static byte[] RRQUEST_PSAMDEC(int cardNo, byte[] ksn,
			byte[] data) {
		// The 9 covers the six header bytes, the key number, cardNo and the KSN length byte; e.g.
		// a 10-byte ksn and 16-byte data give length 35 and a body length of 29, written as 0x00,
		// 0x1D.
		int length = ksn == null ? 9 : 9 + ksn.length;
		if (data != null)
			length += data.length;
		byte[] command = new byte[length];
		command[0] = 0x00;
		command[1] = 0x02;
		command[2] = 0x22;
		command[3] = 0x04;
		// The body length is split into two bytes, each cast to a byte, so only bodies up to 65535
		// bytes are represented exactly.
		int commanddatalength = length - 6;
		command[4] = (byte) (commanddatalength / 256);
		command[5] = (byte) (commanddatalength % 256);
		command[6] = 0x00;// 密钥编号
		command[7] = (byte) cardNo;
		int destPos = 8;
		if (ksn != null) {
			// The KSN length takes one byte, so only ksn lengths up to 255 are stored exactly; the
			// pre-increment places the KSN right after that byte, and data follows with no length
			// prefix.
			command[destPos] = (byte) ksn.length;
			System.arraycopy(ksn, 0, command, ++destPos, ksn.length);
			destPos += ksn.length;
		} else {
			command[destPos++] = 0x00;// ksn为null，数据长度置0
		}

		if (data != null)
			System.arraycopy(data, 0, command, destPos, data.length);
		return command;

	}

	/**
	 * Same layout and length rules as RRQUEST_PSAMDEC; only the third header byte differs, 0x04
	 * here against 0x22 there.
	 */
	public static byte[] RRQUEST_PSAMENC(int cardNo, byte[] ksn,
			byte[] data) {
		int length = ksn == null ? 9 : 9 + ksn.length;
		if (data != null)
			length += data.length;
		byte[] command = new byte[length];
		command[0] = 0x00;
		command[1] = 0x02;
		command[2] = 0x04;
		command[3] = 0x04;
		int commanddatalength = length - 6;
		command[4] = (byte) (commanddatalength / 256);
		command[5] = (byte) (commanddatalength % 256);
		command[6] = 0x00;// 密钥编号
		command[7] = (byte) cardNo;
		int destPos = 8;
		if (ksn != null) {
			command[destPos] = (byte) ksn.length;
			System.arraycopy(ksn, 0, command, ++destPos, ksn.length);
			destPos += ksn.length;
		} else {
			command[destPos++] = 0x00;// ksn为null，数据长度置0
		}

		if (data != null)
			System.arraycopy(data, 0, command, destPos, data.length);
		return command;

	}

	/**
	 * Same as RRQUEST_CARDNO but on a different fixed template; byte index 3 again takes trackNo.
	 */
	public static byte[] RRQUEST_Track(int trackNo) {
		byte[] temp = TypeConversion.hexStringToByte("0003011c0000"
				.toUpperCase());
		temp[3] = (byte) trackNo;
		return temp;
	}

	public static byte[] RRQUEST_EXIT = TypeConversion
			.hexStringToByte("000907040000".toUpperCase());
	public static byte[] RQUEST_RETRANS = TypeConversion
			.hexStringToByte("000909040000".toUpperCase());
	public static byte[] RQUEST_INITAPP = TypeConversion
			.hexStringToByte("000221050000".toUpperCase());



	/**
	 * The body is flag, cmd length, cmd, data length, data, so the 9 is the header plus three
	 * single bytes; e.g. a 5-byte cmd and null data give 14 bytes, cmd at indexes 8 to 12 and a
	 * zero at index 13. Both prefixes are one byte, so only lengths up to 255 are stored exactly.
	 */
	public byte[] RRQUEST_CARDDATA(int flag, byte[] cmd, byte[] data, int index) {
		int length = 9;
		if (cmd != null)
			length += cmd.length;
		if (data != null)
			length += data.length;
		byte[] command = new byte[length];
		command[0] = 0x00;
		command[1] = 0x02;
		command[2] = 0x03;
		command[3] = (byte) index;

		int commanddatalength = length - 6;
		command[4] = (byte) (commanddatalength / 256);
		command[5] = (byte) (commanddatalength % 256);
		command[6] = (byte) flag;
		int temp = 7;
		if (cmd != null) {
			command[temp] = (byte) cmd.length;
			System.arraycopy(cmd, 0, command, temp + 1, cmd.length);
			temp = temp + 1 + cmd.length;
		} else {
			command[temp] = 0;
			temp++;
		}
		if (data != null) {
			command[temp] = (byte) data.length;
			System.arraycopy(data, 0, command, temp + 1, data.length);
		} else {
			command[temp] = 0;
		}
		return command;
	}

	/**
	 * Pads to an even digit count: 10 gives "0a", 200 gives "c8", 300 gives "012c"; from 65536 up
	 * it returns fixed message text instead of hex. Integer.toHexString yields lowercase digits,
	 * and the builders uppercase the finished string before decoding.
	 */
	public static String toHexString(int num) {

		if (num < 16)
			return "0" + Integer.toHexString(num);
		else if (num >= 16 && num < 256)
			return Integer.toHexString(num);
		else if (num >= 256 && num < 256 * 16)
			return "0" + Integer.toHexString(num);
		else if (num >= 256 * 16 && num < 256 * 256)
			return Integer.toHexString(num);
		else
			return "数据表示超过2字节范围";

	}

	/**
	 * The header is 00 02 FF subID, and the body is channelCode, commondCode and data; e.g. 4 data
	 * bytes give 12 bytes with body length 6. data must be non-null because its length is read
	 * first, and an empty array leaves just the two code bytes.
	 */
	public byte[] RQUEST_ThroughOrders(int channelCode, int commondCode,
			byte[] data, int subID) {
		byte[] command = new byte[6 + 2 + data.length];
		command[0] = 0x00;
		command[1] = 0x02;
		command[2] = (byte) 0xFF;
		command[3] = (byte) subID;
		command[4] = (byte) ((command.length - 6) / 256);
		command[5] = (byte) ((command.length - 6) % 256);
		command[6] = (byte) channelCode;
		command[7] = (byte) commondCode;
		if (data.length > 0) {
			System.arraycopy(data, 0, command, 8, data.length);
		}
		return command;
	}

	/**
	 * Always four hex digits for 0 to 65535, left-padded with zeros: 5 gives "0005", 200 gives
	 * "00c8", 300 gives "012c".
	 */
	public static String toHexString2Byte(int num) {

		if (num < 16)
			return "000" + Integer.toHexString(num);
		else if (num >= 16 && num < 256)
			return "00" + Integer.toHexString(num);
		else if (num >= 256 && num < 256 * 16)
			return "0" + Integer.toHexString(num);
		else if (num >= 256 * 16 && num < 256 * 256)
			return Integer.toHexString(num);
		else
			return "数据表示超过2字节范围";

	}

	/**
	 * Appends a two-byte length, the hex of str's bytes and then the PIN hex. str adds a fixed 2
	 * to the length whatever its encoded size, and getBytes uses the platform default charset;
	 * e.g. a non-null str and an 8-byte pin give length 10, "000a".
	 */
	public byte[] getSecondIssuanceCommand(String str, byte[] pin) {
		StringBuffer stringBuffer = new StringBuffer("00092310");
		int currentDataLength = 0;
		String subStrPIN = "";
		if (pin != null) {
			currentDataLength = pin.length;
			subStrPIN = Util.BinToHex(pin, 0, pin.length);
		}
		String pinStr = "";
		if (str != null) {
			currentDataLength += 2;
			byte[] sub1 = str.getBytes();
			pinStr = Util.BinToHex(sub1, 0, sub1.length);
			pinStr += subStrPIN;

		} else {
			pinStr = subStrPIN;
		}
		stringBuffer.append(toHexString2Byte(currentDataLength)).append(pinStr);
		return TypeConversion.hexStringToByte(stringBuffer.toString()
				.toUpperCase());

	}

	public byte[] getStatEmvSwiperCommand(int masterKeyIndex,
			byte TransactionType, byte[] BaudRatet, byte[] sPin, String sFlag,
			byte[] sRandom, TransactionInfo transactionInfo,
			Customer customizedType) {
		StringBuffer stringBuffer = new StringBuffer("0002a0");
		stringBuffer.append(toHexString(masterKeyIndex));

		// BaudRatet needs a first byte whose binary string has at least eight characters;
		// isThreePIN[i] takes the character at index 7 - i, so isThreePIN[0] reflects the eighth
		// character.
		char[] cs = Util.byteToBinaryStr(BaudRatet[0]).toCharArray();
		boolean[] isThreePIN = new boolean[8];
		for (int j = 7; j >= 0; j--) {
			if (cs[j] == '1')
				isThreePIN[7 - j] = true;
			else
				isThreePIN[7 - j] = false;

		}
		// When that flag is clear, any supplied PIN is dropped and its length goes out as 0; sFlag
		// and transactionInfo are read unconditionally, so they must be non-null.
		if (!isThreePIN[0])
			// 如果仅仅是输入两个密文PIN码
			sPin = null;
		int length1 = 0;
		int length4 = 0;
		// 没有数据也要送，只是lenght送0
		if (sPin != null)
			length1 = sPin.length;// 数据1 encrypted PIN lengthB
		int length2 = sFlag.getBytes().length;

		int length3 = transactionInfo.getLength();
		if (sRandom != null)
			length4 = sRandom.length;

		// Example: no PIN, a two-byte sFlag, a transactionInfo length of 20 and an 8-byte random
		// give 16+1+0+2+1+20+1+8 = 49, sent as "0031".
		String sGPSLenght = toHexString2Byte(16 + 1 + length1 + length2 + 1
				+ length3 + 1 + length4);
		String currentDate = Util.getCurrentDate();
		String currentTime = Util.getCurrentTime();
		// 如果是汉印的后续指令，使用交易信息中的日期时间
		if (customizedType == Customer.HAN_YIN) {
			currentDate = transactionInfo.getDateTime().getDateTime();
			currentTime = transactionInfo.getTime().getTime();
		}
		// Each variable field follows its length as two hex digits; a zero PIN or random length
		// appends nothing for that field.
		stringBuffer.append(sGPSLenght)
				.append(toHexString(TransactionType))
				.append(Util.BinToHex(BaudRatet, 0, BaudRatet.length))
				.append(currentDate)
				.append(currentTime).append("010101")
				.append(toHexString(length1))
				.append(length1 == 0 ? "" : Util.BinToHex(sPin, 0, length1))
				.append(toHexString(length2))
				.append(Util.BinToHex(sFlag.getBytes(), 0, length2))
				.append(toHexString(length3))
				.append(transactionInfo.getAllData())
				.append(toHexString(length4))
				.append(length4 == 0 ? "" : Util.BinToHex(sRandom, 0, length4));

		String dataStrGps = stringBuffer.toString();
		return TypeConversion.hexStringToByte(dataStrGps
				.toUpperCase());
	}

	/**
	 * 汉印专用的命令字后续指令
	 */
	public byte[] getStatEmvSwiperCommandForHY(int masterKeyIndex,
			byte TransactionType, byte[] BaudRatet, byte[] sPin, String sFlag,
			byte[] sRandom, TransactionInfo transactionInfo) {
		// Same layout, length rule and PIN flag handling as getStatEmvSwiperCommand, except that
		// the date and time always come from Util's current values.
		StringBuffer stringBuffer = new StringBuffer("0002a0");
		stringBuffer.append(toHexString(masterKeyIndex));

		char[] cs = Util.byteToBinaryStr(BaudRatet[0]).toCharArray();
		boolean[] isThreePIN = new boolean[8];
		for (int j = 7; j >= 0; j--) {
			if (cs[j] == '1')
				isThreePIN[7 - j] = true;
			else
				isThreePIN[7 - j] = false;

		}
		if (!isThreePIN[0])
			// 如果仅仅是输入两个密文PIN码
			sPin = null;
		int length1 = 0;
		int length4 = 0;
		// 没有数据也要送，只是lenght送0
		if (sPin != null)
			length1 = sPin.length;// 数据1 encrypted PIN lengthB
		int length2 = sFlag.getBytes().length;

		int length3 = transactionInfo.getLength();
		if (sRandom != null)
			length4 = sRandom.length;

		String sGPSLenght = toHexString2Byte(16 + 1 + length1 + length2 + 1
				+ length3 + 1 + length4);
		stringBuffer.append(sGPSLenght)
				.append(toHexString(TransactionType))
				.append(Util.BinToHex(BaudRatet, 0, BaudRatet.length))
				.append(Util.getCurrentDate()).append(Util.getCurrentTime())
				.append("010101")
				.append(toHexString(length1))
				.append(length1 == 0 ? "" : Util.BinToHex(sPin, 0, length1))
				.append(toHexString(length2))
				.append(Util.BinToHex(sFlag.getBytes(), 0, length2))
				.append(toHexString(length3))
				.append(transactionInfo.getAllData())
				.append(toHexString(length4))
				.append(length4 == 0 ? "" : Util.BinToHex(sRandom, 0, length4));
		String dataStrGps = stringBuffer.toString();
		return TypeConversion.hexStringToByte(dataStrGps
				.toUpperCase());
	}

	/**
	 * Builds a two-byte length of 2 plus configFlag's size, then parameterType and flag as one hex
	 * byte each, then configFlag; e.g. a 3-byte configFlag gives "0005". configFlag must be
	 * non-null.
	 */
	public byte[] getUpdateTerminalParametersCommand(int parameterType,
			int flag, byte[] configFlag) {
		StringBuffer stringBuffer = new StringBuffer("00092210");
		String lenghtHex = toHexString2Byte(2 + configFlag.length);
		String parameterTypeHex = toHexString(parameterType);
		String flagHex = toHexString(flag);
		String temp = Util.BinToHex(configFlag, 0, configFlag.length);
		stringBuffer.append(lenghtHex).append(parameterTypeHex)
				.append(flagHex).append(temp);
		return TypeConversion.hexStringToByte(stringBuffer
				.toString().toUpperCase());
	}
}
