/*
 * Decodes response packets from a card-reading terminal into CommandReturn objects.
 * Parse_Preliminary splits a raw packet into version, command code, result code, data field and
 * 4-byte check value. When a check key is set, it recomputes a MAC over the packet with
 * DESede.Checkmac and overwrites the result code with 0xFE on a mismatch. The other public parsers
 * take either the extracted data field or a CommandReturn already holding it, and fill more fields
 * of that same object from length-prefixed or fixed-size sections; apart from Parse_Random on null
 * input, they hand back the object they were given. The check key is the only per-instance setting
 * and can be swapped with setcheck_key between packets.
 */
package com.soldania.protol.android;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;

import java.util.Arrays;

/**
 * Keeps only the packet offsets, the optional check key and a logger; every read position is a
 * local variable, and results go into the CommandReturn passed in or created, so one instance can
 * parse packets one after another.
 */
public class CommandAnalyze {
	/*
	 * 各种指令包返回信息部分的定义
	 */
	// 指令返回参数的位置
	private static final int RET_PACKETLENGTH = 0; // 返回包中包长度所在位置
	/**
	 * Together these offsets give the header layout: bytes 0-1 big-endian packet length, byte 2
	 * version, bytes 3-4 command code, byte 5 result code, bytes 6-7 big-endian data length, data
	 * from byte 8, and the 4-byte check value as the last bytes of the packet.
	 */
	private static final int RET_VERSION = 2; // 返回包中版本所在位置
	private static final int RET_COMMAND = 3;
	private static final int RET_RETCODE = 5; // 返回包中结果所在位置
	private static final int RET_DATALENGTH = 6;
	private static final int RET_DATA = 8; // 返回包中数据所在起始位置
	// 刷卡各信息域的存在标识
	private static final int MASK_TRACK = 0x10; // 磁道数据
	/**
	 * Both masks test ctrl[0] in parse_EmvSwiper: 0x10 selects plaintext track data instead of
	 * track ciphertext, and 0x08 announces a block of plaintext track lengths (length-prefixed on
	 * the contactless path, one skipped byte plus 3 bytes on the general path).
	 */
	private static final int MASK_ORIGINAL_TRACK = 0x0008; // 原文磁道数据

	/**
	 * Key for the response MAC; while it is null, Parse_ReturnCheck yields null and
	 * Parse_VerifyResult accepts every packet, so no result code is replaced.
	 */
	private byte[] check_key;
	
	private Logger logger = Logger.getInstance(CommandAnalyze.class);

	/**
	 * Public, non-final result-code values; Parse_Preliminary marks a failed MAC check with 0xFE,
	 * which none of these holds by default.
	 */
	public static byte RESULT_TIMEOUT = 0x01; // 超时
	public static byte RESULT_CRCERR = (byte) 0xFF; // crc错误
	public static byte RESULT_EXIT = 0x0A; // 退出
	public static byte RESULT_DATALENERR = (byte) 0xF7; // 返回的响应包中数据长度错误

	/**
	 * Stores the key array by reference; a null key turns off check-value extraction and MAC
	 * verification for packets parsed by this instance.
	 */
	public CommandAnalyze(byte[] check_key) {
		this.check_key = check_key;
	}

	// 解析轨道和PAN
	private void Parse_TrackNoPan(byte[] Track, CommandReturn crOut) {
		// Splits plaintext track bytes at 0xFF separators: the bytes before the first 0xFF form
		// the first track, a run of 0xFF is skipped, and the bytes up to the next 0xFF form the
		// second; anything after that is ignored. A first track of 21 bytes or more is stored as
		// track 3, a shorter one as track 2, and a non-empty second track is then stored as track
		// 3, replacing a first track put there. Example: 11 22 33 FF FF 44 55 gives track 2 = 11
		// 22 33 and track 3 = 44 55.
		int byte_position = 0;
		if (Track == null) {
			return;
		}

		while (byte_position < Track.length && Track[byte_position] != (byte) 0xFF) {
			byte_position++;
		}
		// Input that starts with 0xFF gives an empty first track, which still lands in
		// Return_Track2 as a zero-length array.
		byte[] T1 = new byte[byte_position];
		System.arraycopy(Track, 0, T1, 0, byte_position);

		while (byte_position < Track.length && Track[byte_position] == (byte) 0xFF) {
			byte_position++;
		}
		int start_position = byte_position;
		while (byte_position < Track.length && Track[byte_position] != (byte) 0xFF) {
			byte_position++;
		}
		int temp = byte_position - start_position;
		byte[] T2 = null;
		// No bytes between the separator run and the next 0xFF (or the end) means no second track,
		// so Return_Track3 is left as the first-track rule set it.
		if (temp == 0) {
			T2 = null;
		} else {
			T2 = new byte[temp];
			System.arraycopy(Track, start_position, T2, 0, temp);
		}
		if (T1.length >= 21) {
			crOut.Return_Track3 = T1;
			logger.debug("三磁道数据长度：" + crOut.Return_Track3.length);
		} else {
			crOut.Return_Track2 = T1;
			logger.debug("二磁道数据长度：" + crOut.Return_Track2.length);
		}
		if (T2 != null) {
			crOut.Return_Track3 = T2;
			logger.debug("三磁道数据长度：" + crOut.Return_Track3.length);
		}
	}

	// 刷卡解析
	public CommandReturn Parse_Track(byte[] result, CommandReturn cr) {
		// Same split as Parse_TrackNoPan, but the last 8 bytes of result are the PAN and every
		// scan stops before them, so PAN bytes never end up in a track. result needs at least 8
		// bytes or the PAN copy throws. Example: a 30-byte result gives PAN from bytes 22-29 and
		// tracks from bytes 0-21.
		int byte_loop = 0;
		if (result == null) {
			return cr;
		}
		cr.Return_PAN = new byte[8];
		System.arraycopy(result, result.length - 8, cr.Return_PAN, 0, 8);
		logger.debug("PAN长度：" + cr.Return_PAN.length);

		byte[] Track2 = null;

		// end is where the PAN starts; all three scans below are bounded by it.
		int end = result.length - 8;

		while (byte_loop < end && result[byte_loop] != (byte) 0xFF) {
			byte_loop++;
		}

		byte[] T1 = new byte[byte_loop];
		System.arraycopy(result, 0, T1, 0, byte_loop);

		while (byte_loop < end && result[byte_loop] == (byte) 0xFF) {
			byte_loop++;
		}
		int start_position = byte_loop;
		while (byte_loop < end && result[byte_loop] != (byte) 0xFF) {
			byte_loop++;
		}
		int temp = byte_loop - start_position;
		if (temp == 0) {
			Track2 = null;
		} else {
			Track2 = new byte[temp];
			System.arraycopy(result, start_position, Track2, 0, temp);
		}
		if (T1.length >= 21) {
			cr.Return_Track3 = T1;
			logger.debug("三磁道数据长度：" + cr.Return_Track3.length);
		} else {
			cr.Return_Track2 = T1;
			logger.debug("二磁道数据长度：" + cr.Return_Track2.length);
		}
		if (Track2 != null) {
			cr.Return_Track3 = Track2;
			logger.debug("三磁道数据长度：" + cr.Return_Track3.length);
		}

		return cr;
	}

	// 初步解析返回区域，函数返回CommandReturn类实例，外部程序可以通过实例来获取解析后的数据
	public CommandReturn Parse_Preliminary(byte[] data) {
		// Needs a packet of at least 6 bytes, because the version, command and result reads index
		// bytes 2 to 5 without a length check; the data field and check value come back null when
		// their lengths do not fit. On a failed MAC check only Return_Result changes, and the
		// other fields keep what was parsed.
		CommandReturn cr = new CommandReturn();
		cr.Return_Version = Parse_ReturnVersion(data); // 获取返回数据中的版本号
		cr.Return_Cmd = Parse_ReturnCmd(data); // 获取返回数据中的命令码
		cr.Return_Result = Parse_ReturnResult(data); // 获取返回数据中的结果码
		cr.Return_RecvData = Parse_ReturnData(data); // 获取返回数据中的数据域
		cr.Return_CheckValue = Parse_ReturnCheck(data); // 获取返回数据中的核验码

		/*
		 * 对返回数据的crc进行核对 若crc正确，在保持原有错误码的情况下，返回CommandReturn 若crc不正确，则返回结果码为0xfe，并返回CommandReturn
		 */
		String ver = TypeConversion.byte2hex(cr.Return_Cmd);
		// The command code is rendered as hex text and compared with "0200"; packets with that
		// command keep their result code even when the MAC does not match.
		if (!Parse_VerifyResult(data, check_key) && !ver.equals("0200")) {
			logger.debug("校验不对返回 FE");
			cr.Return_Result = (byte) 0xFE;
		}

		return cr;
	}

	// 获得核验码
	private byte[] Parse_ReturnCheck(byte[] result) {
		// Reads the big-endian length from bytes 0-1 and takes 4 bytes at offset length-2, which
		// are the last 4 bytes when the packet holds exactly length+2 bytes. Example: length field
		// 00 14 (20) copies bytes 18-21 of a 22-byte packet. A null key, a packet under 2 bytes, a
		// length under 2 or a length past the array end gives null.
		byte[] Return_CheckValue = null;
		if (check_key != null) {
			if (result.length < RET_PACKETLENGTH + 2) {
				return null;
			}
			int len = (Util.UnB(result[RET_PACKETLENGTH]) << 8) + Util.UnB(result[RET_PACKETLENGTH + 1]);
			// len + 2 <= result.length guarantees that the 4 bytes starting at len-2 end inside
			// the array.
			if (len < 2 || len + 2 > result.length) {
				return null;
			}
			Return_CheckValue = new byte[4];

			System.arraycopy(result, len - 2, Return_CheckValue, 0, 4);
		}

		return Return_CheckValue;
	}

	// 获得命令码
	private byte[] Parse_ReturnCmd(byte[] result) {
		// Copies the two bytes at offsets 3 and 4; with fewer than 5 bytes the copy throws.
		byte[] Return_Cmd = null;

		Return_Cmd = new byte[2];

		System.arraycopy(result, RET_COMMAND, Return_Cmd, 0, 2);

		return Return_Cmd;

	}

	// 获得数据域
	private byte[] Parse_ReturnData(byte[] result) {
		// Reads the big-endian data length at bytes 6-7 and copies that many bytes from offset 8.
		// Example: 01 04 means 260 bytes, so the packet must hold at least 268.
		byte[] Return_Data = null;

		if (result.length < RET_DATA) {
			return null;
		}

		int data_length = (Util.UnB(result[RET_DATALENGTH]) << 8) + Util.UnB(result[RET_DATALENGTH + 1]);

		// A zero length or one that runs past the array gives null rather than a partial copy.
		if (data_length == 0 || RET_DATA + data_length > result.length) {
			Return_Data = null;
		} else {
			Return_Data = new byte[data_length];

			System.arraycopy(result, RET_DATA, Return_Data, 0, data_length);
		}

		return Return_Data;

	}

	// 获得版本号码
	private byte Parse_ReturnVersion(byte[] result) {
		// Index 2 is read directly, so a packet shorter than 3 bytes throws.
		return result[RET_VERSION];
	}

	// 获得结果
	public byte Parse_ReturnResult(byte[] result) {
		// Public, so it can be applied to a raw packet without building a CommandReturn; the
		// packet needs at least 6 bytes.
		return result[RET_RETCODE];
	}

	// MAC核验~~
	private boolean Parse_VerifyResult(byte[] dataFrom0x02, byte[] key) {
		// Recomputes the MAC with DESede.Checkmac over every byte after the 2-byte length prefix
		// except the final 4, and compares the result with those final 4 bytes. Example: a 22-byte
		// packet feeds bytes 2-17 (16 bytes) to Checkmac and compares the result with bytes 18-21.
		// A null key passes every packet.
		if (key == null) {
			return true;
		}

		boolean rel = false;

		// A null packet or one under 6 bytes fails, because it cannot hold a length prefix and a
		// 4-byte MAC.
		if (dataFrom0x02 == null || dataFrom0x02.length < 6) {
			return false;
		}

		byte[] RecvMAC = new byte[4];
		System.arraycopy(dataFrom0x02, dataFrom0x02.length - 4, RecvMAC, 0, 4);

		byte[] dataFrom0xFE = new byte[dataFrom0x02.length - 6];
		System.arraycopy(dataFrom0x02, 2, dataFrom0xFE, 0, dataFrom0x02.length - 6);

		// An exception from the MAC computation is printed and counts as a mismatch, since rel is
		// still false.
		try {
			byte[] tmpOut = DESede.Checkmac(dataFrom0xFE, key);
			// Arrays.equals also needs equal lengths, so a Checkmac result of other than 4 bytes
			// never matches.
			if (Arrays.equals(RecvMAC, tmpOut)) {
				rel = true;
			} else {
				rel = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rel;
	}

	// 解析设备提取到的随机数
	public CommandReturn Parse_Random(CommandReturn cr, byte[] data) {
		// Copies data into a fresh Return_PSAMRandom array. Null data makes the method return null
		// instead of cr, so callers must handle a null result; the object passed in is not changed
		// in that case.
		if (data == null) {
			cr = null;
		} else {
			cr.Return_PSAMRandom = new byte[data.length];
			System.arraycopy(data, 0, cr.Return_PSAMRandom, 0, data.length);
			logger.debug("返回随机数：" + Util.BinToHex(cr.Return_PSAMRandom, 0, cr.Return_PSAMRandom.length));
		}

		return cr;
	}

	// 解析PIN的三重加密密文
	public CommandReturn Parse_PIN(byte[] data, CommandReturn cr) {
		// Stores the array itself, not a copy, so later writes to data show through
		// Return_PSAMPIN; null data keeps the previous value.
		if (data != null) {
			cr.Return_PSAMPIN = data;
			logger.debug("返回的PIN长度:" + cr.Return_PSAMPIN.length);
		}

		return cr;
	}

	// 解析用户输入的金额
	private CommandReturn Parse_Cash(CommandReturn cenum) {
		// Return_Cash becomes the same array as Return_RecvData, with no copy; a null data field
		// keeps the previous amount.
		if (cenum.Return_RecvData != null) {
			cenum.Return_Cash = cenum.Return_RecvData;
			logger.debug("用户输入金额" + Util.BinToHex(cenum.Return_Cash, 0, cenum.Return_Cash.length));
		}
		return cenum;
	}

	/**
	 * Aliases the data field into Return_Userinput the same way Parse_Cash does for the amount.
	 */
	private CommandReturn Parse_UserInput(CommandReturn cenum) {
		if (cenum.Return_RecvData != null) {
			cenum.Return_Userinput = cenum.Return_RecvData;
			logger.debug("用户输入" + Util.BinToHex(cenum.Return_Userinput, 0, cenum.Return_Userinput.length));
		}
		return cenum;
	}

	// 解析PSAM卡号和终端号
	private CommandReturn Parse_PSAMNo(CommandReturn cr) {
		// The data field holds an 8-byte PSAM number followed by a 10-byte terminal number. Under
		// 8 bytes (or no data) clears both; 8 to 17 bytes sets only the PSAM number; 18 or more
		// sets both and ignores the rest.
		if (cr.Return_RecvData != null && cr.Return_RecvData.length >= 8) {
			byte[] psamNo = new byte[8];
			System.arraycopy(cr.Return_RecvData, 0, psamNo, 0, 8);
			cr.Return_PSAMNo = psamNo;
			logger.debug("返回卡号：" + Util.BinToHex(cr.Return_PSAMNo, 0, cr.Return_PSAMNo.length));
			if (cr.Return_RecvData.length < 18) {
				cr.Return_TerSerialNo = null;
			} else {
				byte[] terSerialNo = new byte[10];
				System.arraycopy(cr.Return_RecvData, 8, terSerialNo, 0, 10);
				cr.Return_TerSerialNo = terSerialNo;
				logger.debug("返回终端号：" + Util.BinToHex(cr.Return_TerSerialNo, 0, cr.Return_TerSerialNo.length));
			}
		} else {
			cr.Return_PSAMNo = null;
			cr.Return_TerSerialNo = null;
		}
		return cr;
	}

	// 解析终端提取到的三磁道密文、卡号密文、POS信息的按键PSAM卡密文三重加密值
	private CommandReturn Parse_ConOper(int mode, byte[] enctrack, CommandReturn cr) {
		// Walks enctrack in order: for mode 2 or 3 a length-prefixed card number, then a
		// length-prefixed track ciphertext, then for nonzero mode a PIN block whose size is
		// inferred rather than sent, then a fixed 8-byte PSAM number, 10-byte terminal number and
		// 8-byte MAC. Each step returns early, keeping the fields already filled, when the next
		// field would run past the array.
		int nLength = 0;
		int pos = 0;
		if (null == enctrack) {
			return cr;
		}

		nLength = enctrack.length;

		// 如果模式含卡号，解析卡号密文
		if (3 == mode || 2 == mode) {
			int i = Util.UnB(enctrack[0]);
			if ((i + 1) > nLength) {
				return cr;
			} else if (0 != i) {
				cr.Return_CardNo = new byte[i];
				System.arraycopy(enctrack, 1, cr.Return_CardNo, 0, i);
				pos = i + 1;

				logger.debug("输入卡号长度：" + i);
			} else {
				// A zero card-number length still consumes its length byte.
				pos = 1;
			}
		} else {
			pos = 0;
		}
		// 解析磁道密文
		int temp = Util.UnB(enctrack[pos]);
		// The track length byte at pos is read with no bound check, so enctrack must extend past
		// pos.
		pos++;
		if (pos + temp > nLength) {
			return cr;
		}
		if (temp != 0) {
			cr.Return_PSAMTrack = new byte[temp];
			System.arraycopy(enctrack, pos, cr.Return_PSAMTrack, 0, temp);
			pos += temp;

			logger.debug("磁道密文：" + Util.BinToHex(cr.Return_PSAMTrack, 0, temp));
		}

		if (0 != mode) {
			// The PIN size is whatever remains after reserving 18 bytes for the PSAM and terminal
			// numbers and 8 for the MAC. Example: 60 bytes with a 20-byte track puts pos at 21, so
			// the PIN takes 60-21-26 = 13 bytes at 21-33, PSAM 34-41, terminal 42-51 and MAC
			// 52-59. A remainder of zero or less means no PIN.
			temp = nLength - pos - 18 - 8;
			if (pos + temp > nLength) {
				return cr;
			}
			if (0 < temp) {
				cr.Return_PSAMPIN = new byte[temp];
				System.arraycopy(enctrack, pos, cr.Return_PSAMPIN, 0, temp);
				pos += temp;

				logger.debug("密码长度：" + temp);
			}
		}
		if (pos + 8 > nLength) {
			return cr;
		}
		cr.Return_PSAMNo = new byte[8];
		System.arraycopy(enctrack, pos, cr.Return_PSAMNo, 0, 8);
		pos += 8;
		logger.debug("PSAM卡号：" + Util.BinToHex(cr.Return_PSAMNo, 0, 8));

		if ((pos + 10) > nLength) {
			return cr;
		}
		cr.Return_TerSerialNo = new byte[10];
		System.arraycopy(enctrack, pos, cr.Return_TerSerialNo, 0, 10);
		pos += 10;
		logger.debug("终端序列号：" + Util.BinToHex(cr.Return_TerSerialNo, 0, 10));

		if (pos + 8 > nLength) {
			return cr;
		}
		cr.Return_PSAMMAC = new byte[8];
		System.arraycopy(enctrack, pos, cr.Return_PSAMMAC, 0, 8);
		logger.debug("MAC：" + Util.BinToHex(cr.Return_PSAMMAC, 0, 8));

		return cr;

	}

	// 解析扩展控制指令返回的数据
	public CommandReturn parse_ExtCtrlOper(int mode, byte[] enctrack, CommandReturn cr) {
		// Parses a block whose first byte is a flag mask. After an optional card number (mode 2 or
		// 3), each field is an unsigned length byte plus that many bytes: an encrypted card number
		// if mask bit 0x08 is set, then either plaintext track data split by Parse_TrackNoPan (bit
		// 0x20) or track ciphertext, a PIN for nonzero mode, the PSAM number, the terminal serial
		// and the MAC. Zero-length fields leave their target untouched; a length that runs past
		// the end stops parsing there.
		int nLength = 0;
		int byte_loop = 0;
		int temp = 0;
		if (null == enctrack) {
			return cr;
		}

		nLength = enctrack.length;
		// 取标识位byte_mask
		int byte_mask = Util.UnB(enctrack[byte_loop]);
		byte_loop++;
		// 如果模式含卡号，解析卡号密文
		if (3 == mode || 2 == mode) {
			// The card-number length sits at byte 1, after the mask; byte_loop ends at i+2, just
			// past the card number, or at 2 when the length is zero.
			int i = Util.UnB(enctrack[1]);
			if ((i + 2) > nLength) {
				return cr;
			} else if (0 != i) {
				cr.Return_CardNo = new byte[i];
				System.arraycopy(enctrack, 2, cr.Return_CardNo, 0, i);
				byte_loop += i + 1;

				logger.debug("输入卡号长度：" + i);
			} else {
				byte_loop += 1;
			}
		}
		// 解析输入加密卡号
		if ((0x08 & byte_mask) == 0x08) {
			temp = Util.UnB(enctrack[byte_loop++]);
			if (byte_loop + temp > nLength) {
				return cr;
			}
			if (0 != temp) {
				cr.Return_ENCCardNo = new byte[temp];
				System.arraycopy(enctrack, byte_loop, cr.Return_ENCCardNo, 0, temp);
				byte_loop += temp;
				logger.debug("卡号密文：" + Util.BinToHex(cr.Return_ENCCardNo, 0, temp));
			}
		}

		// 解析磁道密文和pan
		if ((0x20 & byte_mask) == 0x20) {
			temp = Util.UnB(enctrack[byte_loop++]);
			if (byte_loop + temp > nLength) {
				return cr;
			}
			if (0 != temp) {
				byte[] derectCard = new byte[temp];
				System.arraycopy(enctrack, byte_loop, derectCard, 0, temp);
				byte_loop += temp;
				// This branch splits plaintext tracks on 0xFF and takes no PAN; Return_PSAMTrack
				// is not set here.
				Parse_TrackNoPan(derectCard, cr);
			}
		} else {
			temp = Util.UnB(enctrack[byte_loop++]);
			if (byte_loop + temp > nLength) {
				return cr;
			}
			if (0 != temp) {
				cr.Return_PSAMTrack = new byte[temp];
				System.arraycopy(enctrack, byte_loop, cr.Return_PSAMTrack, 0, temp);
				byte_loop += temp;

				logger.debug("磁道密文：" + Util.BinToHex(cr.Return_PSAMTrack, 0, temp));
			}
		}

		// 解析密码
		if (0 != mode) {
			temp = Util.UnB(enctrack[byte_loop++]);
			if (byte_loop + temp > nLength) {
				return cr;
			}
			if (0 < temp) {
				cr.Return_PSAMPIN = new byte[temp];
				System.arraycopy(enctrack, byte_loop, cr.Return_PSAMPIN, 0, temp);
				byte_loop += temp;

				logger.debug("密码长度：" + temp);
			}
		}

		// The PSAM number and terminal serial are read whatever the mask and mode; only their
		// length bytes decide whether anything is stored.
		temp = Util.UnB(enctrack[byte_loop++]);
		if (byte_loop + temp > nLength) {
			return cr;
		}
		if (0 != temp) {
			cr.Return_PSAMNo = new byte[temp];
			System.arraycopy(enctrack, byte_loop, cr.Return_PSAMNo, 0, temp);
			byte_loop += temp;
			logger.debug("PSAM卡号：" + Util.BinToHex(cr.Return_PSAMNo, 0, temp));
		}
		temp = Util.UnB(enctrack[byte_loop++]);
		if (byte_loop + temp > nLength) {
			return cr;
		}
		if (0 != temp) {
			cr.Return_TerSerialNo = new byte[temp];
			System.arraycopy(enctrack, byte_loop, cr.Return_TerSerialNo, 0, temp);
			byte_loop += temp;
			logger.debug("终端序列号：" + Util.BinToHex(cr.Return_TerSerialNo, 0, temp));
		}

		temp = Util.UnB(enctrack[byte_loop++]);
		// The MAC must be non-empty and end exactly at the last byte; otherwise it stays unset.
		// Example: with 40 bytes and byte_loop at 32 after the length byte, the MAC length must be
		// 8.
		if (byte_loop + temp != nLength || 0 == temp) {
			return cr;
		}
		cr.Return_PSAMMAC = new byte[temp];
		System.arraycopy(enctrack, byte_loop, cr.Return_PSAMMAC, 0, temp);
		logger.debug("MAC：" + Util.BinToHex(cr.Return_PSAMMAC, 0, temp));

		return cr;

	}

	// 获取设备信息
	public CommandReturn Parse_PSAMExtNo(CommandReturn cr) {
		// The data field holds an 8-byte PSAM number, a 10-byte terminal id, then a length byte
		// and that many version bytes from offset 19. Example: 25 bytes with byte 18 = 6 gives
		// version bytes 19-24. A zero version length returns early and keeps the previous version;
		// a null data field changes nothing.
		if (cr.Return_RecvData != null) {
			if (cr.Return_RecvData.length < 8) {
				cr.Return_PSAMNo = null;
				cr.Return_TerSerialNo = null;
			} else {
				cr.Return_PSAMNo = new byte[8];
				System.arraycopy(cr.Return_RecvData, 0, cr.Return_PSAMNo, 0, 8);
				logger.debug("PSAM卡号=" + Util.BinToHex(cr.Return_PSAMNo, 0, 8));

				if (cr.Return_RecvData.length < 18) {
					cr.Return_TerSerialNo = null;
				} else {
					cr.Return_TerSerialNo = new byte[10];
					System.arraycopy(cr.Return_RecvData, 8, cr.Return_TerSerialNo, 0, 10);
					logger.debug("   终端ID=" + Util.BinToHex(cr.Return_TerSerialNo, 0, 10));

					if (cr.Return_RecvData.length > 18) {
						int length = Util.UnB(cr.Return_RecvData[18]);
						if (0 != length) {
							cr.Return_TerVersion = new byte[length];
							// Requires 19 plus the version length to fit in the data field; the
							// copy throws otherwise.
							System.arraycopy(cr.Return_RecvData, 19, cr.Return_TerVersion, 0, length);
							logger.debug("    版本信息=" + Util.BytesToString(cr.Return_TerVersion, 0, cr.Return_TerVersion.length));
						}
						return cr;
					}
				}
			}
			// Reached for data fields of 18 bytes or fewer, all of which lack a version length
			// byte, so any old version is cleared.
			cr.Return_TerVersion = null;
		}

		return cr;
	}

	// 获取psam卡号
	public CommandReturn parsePSAMExtNo(CommandReturn cr) {
		// Same walk as Parse_PSAMExtNo but with an 8-byte terminal id, so the version length byte
		// sits at offset 16 and the version starts at 17. Example: 20 bytes with byte 16 = 3 gives
		// version bytes 17-19; 16 bytes or fewer clear the version.
		if (cr.Return_RecvData != null) {

			if (cr.Return_RecvData.length < 8) {
				cr.Return_PSAMNo = null;
				cr.Return_TerSerialNo = null;
			} else {
				cr.Return_PSAMNo = new byte[8];
				System.arraycopy(cr.Return_RecvData, 0, cr.Return_PSAMNo, 0, 8);
				logger.debug("PSAM卡号=" + Util.BinToHex(cr.Return_PSAMNo, 0, 8));

				if (cr.Return_RecvData.length < 16) {
					cr.Return_TerSerialNo = null;
				} else {
					cr.Return_TerSerialNo = new byte[8];
					System.arraycopy(cr.Return_RecvData, 8, cr.Return_TerSerialNo, 0, 8);
					logger.debug("   终端ID=" + Util.BinToHex(cr.Return_TerSerialNo, 0, 8));

					if (cr.Return_RecvData.length > 16) {
						int length = Util.UnB(cr.Return_RecvData[16]);
						logger.debug("版本号和版本 日期长度： " + length);
						if (0 != length) {
							cr.Return_TerVersion = new byte[length];
							System.arraycopy(cr.Return_RecvData, 17, cr.Return_TerVersion, 0, length);
							logger.debug("    版本信息=" + Util.BytesToString(cr.Return_TerVersion, 0, cr.Return_TerVersion.length));
						}
						return cr;
					}
				}
			}
			cr.Return_TerVersion = null;
		}

		return cr;
	}

	// 解析DES加密后的磁道密文和PAN
	public CommandReturn Parse_DES(byte[] dataOut, CommandReturn cr) {
		// The last 8 bytes are the PAN and everything before them is track ciphertext. Example: 24
		// bytes give 16 bytes of track and a PAN from bytes 16-23. Fewer than 8 bytes make the
		// array size negative and throw.
		if (null != dataOut) {
			cr.Return_PSAMTrack = new byte[dataOut.length - 8];
			System.arraycopy(dataOut, 0, cr.Return_PSAMTrack, 0, dataOut.length - 8);
			logger.debug("磁道密文=" + Util.BinToHex(cr.Return_PSAMTrack, 0, cr.Return_PSAMTrack.length));

			cr.Return_PAN = new byte[8];
			System.arraycopy(dataOut, dataOut.length - 8, cr.Return_PAN, 0, 8);
			logger.debug("PAN length=" + cr.Return_PAN.length);

		}

		return cr;

	}
	
	/**
	 * Return_CardNo becomes the data field array itself; a null data field keeps the previous card
	 * number.
	 */
	public CommandReturn Parse_Cardno(CommandReturn cenum) {
        if (cenum.Return_RecvData != null) {
            cenum.Return_CardNo = cenum.Return_RecvData;
            logger.debug("card no length=" + cenum.Return_CardNo.length);
        }
        return cenum;
    }
	
	// 获取随机数、磁道数据的解析
	public CommandReturn Parse_GetDataEnc(CommandReturn cr) {
		// Aliases the whole data field into Return_DataEnc without copying or splitting it.
		if (cr.Return_RecvData != null) {
			cr.Return_DataEnc = cr.Return_RecvData;
			logger.debug("返回的DataEnc:" + Util.BinToHex(cr.Return_DataEnc, 0, cr.Return_DataEnc.length));
		}
		return cr;
	}
	
	/**
	 * Aliases the whole data field into Return_PSAMMAC; its length is not checked.
	 */
	public CommandReturn Parse_GetMAC(CommandReturn cr) {
		if(cr.Return_RecvData != null){
			cr.Return_PSAMMAC = cr.Return_RecvData;
			logger.debug("返回的MAC:" + Util.BinToHex(cr.Return_PSAMMAC, 0, cr.Return_PSAMMAC.length));
		}
		return cr;
	}
	
	//解析内部透传指令码和数据
	public CommandReturn Parse_ThroughOrders(byte[] receiveData,CommandReturn cr){
		// Splits a pass-through payload into its first byte, stored as the order code, and the
		// remaining bytes. receiveData must be non-null and at least 1 byte long; a 1-byte payload
		// gives an empty data array.
		logger.debug("data"+Util.BinToHex(receiveData, 0, receiveData.length));
		cr.Return_Order = receiveData[0];
		cr.Return_ThroughDate = new byte[receiveData.length-1];
		System.arraycopy(receiveData, 1, cr.Return_ThroughDate, 0,receiveData.length-1);
		return cr;
		
	}

	// 解析VT信息
	public CommandReturn Parse_VT(byte[] data, CommandReturn cr) {
		// Reads two consecutive fields, each an unsigned length byte followed by that many bytes:
		// vendor first, terminal id second. Example: 02 AA BB 03 01 02 03 gives vendor AA BB and
		// terminal id 01 02 03. A zero length skips only its length byte and keeps the old value;
		// null data clears both fields.
		int nLength = 0;
		int pos = 0;

		if (data != null) {
			nLength = Util.UnB(data[pos++]);
			if (0 != nLength) {
				cr.Return_Vendor = new byte[nLength];
				System.arraycopy(data, pos, cr.Return_Vendor, 0, nLength);
				pos += nLength;

				logger.debug("return vendor=" + Util.BinToHex(cr.Return_Vendor, 0, cr.Return_Vendor.length));
			}

			nLength = Util.UnB(data[pos++]);
			if (0 != nLength) {
				cr.Return_TerID = new byte[nLength];
				System.arraycopy(data, pos, cr.Return_TerID, 0, nLength);

				logger.debug("ter id=" + Util.BinToHex(cr.Return_TerID, 0, cr.Return_TerID.length));
			}
		} else {
			cr.Return_Vendor = null;
			cr.Return_TerID = null;
		}

		return cr;
	}
	
	//解析IC卡传脚本结果
	public CommandReturn Parse_resuiltScriptIC(byte[] receiveData, CommandReturn cr) {
		
		// Works on the whole packet, not just the data field: it reads the data length from bytes
		// 6-7, the result byte at 8 and a script length at 9, then the script and whatever
		// data-field bytes remain after it. Example: data length 10 and script length 4 give
		// script bytes 10-13 and 10-1-1-4 = 4 remaining bytes at 14-17.
		logger.debug("receiveData"+Util.BinToHex(receiveData, 0, receiveData.length));
		
		int mask = 0;
		
		int byte_position=7;
		int data_length = ( (receiveData[byte_position - 1] & 0xff)<<8 ) + (receiveData[byte_position] & 0xff) & 0xffff;
		byte_position++;
		cr.resultIC = receiveData[byte_position];
		byte_position++;
		// mask comes from a signed byte, so only values 1 to 127 produce a script array.
		mask = receiveData[byte_position];
		byte_position++;
		if( 0 < mask){
			cr.resuiltScriptIC = new byte[mask];
			System.arraycopy(receiveData, byte_position, cr.resuiltScriptIC, 0, cr.resuiltScriptIC.length);
			byte_position += cr.resuiltScriptIC.length;
			logger.debug("resuiltScriptIC:"+Util.BinToHex(cr.resuiltScriptIC, 0, cr.resuiltScriptIC.length));
		}
		// One byte for the result code comes off first; the next step removes the script length
		// byte and the script itself.
		data_length--;
		// 剩余长度去掉脚本长度字节和脚本数据
		data_length -= (1 + mask);
		
		if( 0 < data_length){
			cr.resuiltDataIC = new byte[data_length];
			
			System.arraycopy(receiveData, byte_position, cr.resuiltDataIC, 0, cr.resuiltDataIC.length);
			logger.debug("resuiltDataIC:"+Util.BinToHex(cr.resuiltDataIC, 0, cr.resuiltDataIC.length));
		}
		
		return cr;
	}

	/*
	 * 解析联机校验（含密PIN）刷卡（含EMV）等指令返回结果
	 * 
	 * 参数：mode表示输入模式
	 *       data为各信息域数据
	 *       cr为CommandReturn对象的引用
	 *       customer为客户类型
	 * 返回：CommandReturn对象的引用
	 */
	public CommandReturn parse_EmvSwiper(int mode, byte[] data, CommandReturn cr, Customer customer) {
		// Bytes 0-3 are control flags and the low 3 bits of byte 4 the card type. Type 3 takes the
		// contactless path, which branches on bit 0x10 of byte 4 and then on an outcome byte;
		// other types take the general path from byte 5, where each field the flags announce
		// follows in a fixed order. Fields are read in wire order with one running pos, so moving
		// any step shifts every later offset.
		int nLength, pos;

		if (null == data) {
			return cr;
		}

		int offset = 0;
		// 取控制标志
		byte ctrl[] = new byte[4];

		// As used below: ctrl[0] 0x80 encrypted track lengths, 0x20 no PAN, 0x10 plaintext track,
		// 0x08 plaintext track lengths, 0x02 MAC; ctrl[1] 0x08 card number, 0x10 PSAM number, 0x20
		// terminal number; ctrl[2] 0x04 expiry, 0x10 PAN not counted in the track length, 0x40
		// split card number and expiry not counted; ctrl[3] 0x04 separate random, 0x08 e-cash
		// balance, 0x40 hardware serial triple.
		System.arraycopy(data, offset, ctrl, 0, ctrl.length);
		logger.debug("控制标志:" + Util.BinToHex(ctrl, 0, ctrl.length));

		// CardType keeps bits 0-2 only; bits 0x08, 0x10 and 0x20 of the same byte are tested
		// separately on the contactless path.
		cr.CardType = data[offset + 4] & 0x7;
		logger.debug("卡类型:" + cr.CardType);
		pos = 5;
		if ((data[offset + 4] & 0x7) == 0x03) {
			logger.debug("非接卡");
			if ((data[offset + 4] & 0x20) == 0x20) {
				logger.debug("终端是否存在待上送的脱机交易 :是");
			} else {
				logger.debug("终端是否存在待上送的脱机交易 :否");
			}
			if ((data[offset + 4] & 0x08) == 0x08) {
				logger.debug("虚拟卡");
				cr.nfcQuickType = 1;
			} else {
				logger.debug("实体卡");
				cr.nfcQuickType = 0;
			}
			// Bit 0x10 selects the branch that reads an outcome byte at data[5]: 1 online, 2
			// offline declined, 3 offline approved; any other value sets no fields beyond
			// nfcResult.
			if ((data[offset + 4] & 0x10) == 0x10) {
				logger.debug("卡交易方式 :脱机\t");
				cr.nfcResult = data[offset + 5];
				pos = offset + 6;
				if (cr.nfcResult == 0x01) { // 联机交易
					cr.tradeTye = TradeType.ONLINE_TRADE;
					logger.debug("联机交易");
					// For FU_LIN_MEN a card-number ciphertext is read with its length at byte 7
					// and its bytes from byte 8, so byte 6 is stepped over.
					if (null != customer && customer == Customer.FU_LIN_MEN) {
						cr.Return_CardNo = new byte[data[offset + 7]];
						logger.debug("卡号密文长度： " + data[offset + 7]);
						System.arraycopy(data, offset + 8, cr.Return_CardNo, 0, data[offset + 7]);
						pos = offset + 8 + data[offset + 7];
						logger.debug("卡号密文: " + Util.BinToHex(cr.Return_CardNo));
					}
					if ((ctrl[1] & 0x08) == 0x08) {
						// This length, like the others read as data[pos++] on this path, is a
						// signed byte, so such fields are handled for lengths 0 to 127.
						nLength = data[pos++];
						if (null != customer && customer == Customer.FU_LIN_MEN) {
							cr.Return_ENCCardNo = new byte[nLength];
							System.arraycopy(data, pos, cr.Return_ENCCardNo, 0, nLength);
							pos += nLength;
						} else {
							cr.Return_CardNo = new byte[nLength];
							System.arraycopy(data, pos, cr.Return_CardNo, 0, nLength);
							pos += nLength;
							// Outside FU_LIN_MEN both card-number fields refer to the same array.
							cr.Return_ENCCardNo = cr.Return_CardNo;
						}
						logger.debug("卡号长度: " + cr.Return_CardNo.length);
					} else {
						logger.debug("无卡号");
					}

					// The track length is unsigned, up to 255 bytes; the expiry date and PAN may
					// be cut from its tail below.
					nLength = data[pos] & 0x00FF;
					logger.debug("磁道长度:" + nLength);
					pos += 1;
					cr.Return_PSAMTrack = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMTrack, 0, nLength);
					logger.debug("磁道数据和随机数: " + Util.BinToHex(cr.Return_PSAMTrack));

					pos += nLength;
					if (null != customer && customer == Customer.FU_LIN_MEN) {
						cr.Return_PSAMRandom = new byte[4];
						// The random is a copy of the last 4 bytes of the track field and also
						// stays inside Return_PSAMTrack.
						System.arraycopy(data, pos - 4, cr.Return_PSAMRandom, 0, 4);
						logger.debug("随机数: " + Util.BinToHex(cr.Return_PSAMRandom));
					}

					byte[] tmpFlag = null;
					long cnt = -1;

					// 去除磁道数据中的卡有效期域
					if (null == customer || customer != Customer.FU_LIN_MEN) {
						// Expiry is cut before PAN, so the field ends with PAN then expiry.
						// Example: a 32-byte track field gives expiry from bytes 28-31 and, after
						// trimming to 28, PAN from bytes 20-27, leaving 20 bytes of track.
						if ((ctrl[2] & 0x04) == 0x04) {
							cr.cardexpiryDate = new byte[4];
							tmpFlag = new byte[cr.Return_PSAMTrack.length - 4];
							System.arraycopy(cr.Return_PSAMTrack, 0, tmpFlag, 0, tmpFlag.length);

							cnt = cr.Return_PSAMTrack.length - cr.cardexpiryDate.length;
							System.arraycopy(cr.Return_PSAMTrack, (int) cnt, cr.cardexpiryDate, 0, cr.cardexpiryDate.length);

							cr.Return_PSAMTrack = new byte[tmpFlag.length];
							System.arraycopy(tmpFlag, 0, cr.Return_PSAMTrack, 0, tmpFlag.length);
							logger.debug("卡有效期: " + Util.BinToHex(cr.cardexpiryDate));
						} else {
							logger.debug("无卡有效期");
						}
					}

					// 去除磁道数据中的PAN域
					if ((ctrl[0] & 0x20) == 0x20) {
						logger.debug("没有pan");
					} else {
						logger.debug("有pan");
						cr.Return_PAN = new byte[8];
						// For FU_LIN_MEN the PAN and expiry follow the track field in data instead
						// of being cut from it.
						if (null != customer && customer == Customer.FU_LIN_MEN) {
							System.arraycopy(data, pos, cr.Return_PAN, 0, cr.Return_PAN.length);
							pos += cr.Return_PAN.length;
							if ((ctrl[2] & 0x04) == 0x04) {
								cr.cardexpiryDate = new byte[4];
								System.arraycopy(data, pos, cr.cardexpiryDate, 0, cr.cardexpiryDate.length);
								pos += cr.cardexpiryDate.length;
								logger.debug("卡有效期: " + Util.BinToHex(cr.cardexpiryDate));
							}
						} else {
							tmpFlag = new byte[cr.Return_PSAMTrack.length - cr.Return_PAN.length];
							System.arraycopy(cr.Return_PSAMTrack, 0, tmpFlag, 0, tmpFlag.length);

							cnt = cr.Return_PSAMTrack.length - cr.Return_PAN.length;
							System.arraycopy(cr.Return_PSAMTrack, (int) cnt, cr.Return_PAN, 0, cr.Return_PAN.length);

							cr.Return_PSAMTrack = new byte[tmpFlag.length];
							System.arraycopy(tmpFlag, 0, cr.Return_PSAMTrack, 0, tmpFlag.length);
							logger.debug("磁道数据和随机数: " + Util.BinToHex(cr.Return_PSAMTrack));
						}
						logger.debug("pan length: " + cr.Return_PAN.length);
					}

					// A negative byte means bit 0x80 is set; the other branches write the same
					// test as & 0x80.
					if (ctrl[0] < 0) { // 判断高位是否为1
						logger.debug("上送了密文磁道长度");
						nLength = data[pos++];

						cr.trackLengths = new byte[nLength];
						System.arraycopy(data, pos, cr.trackLengths, 0, nLength);

						pos += cr.trackLengths.length;
						logger.debug("trackLengths: " + Util.BinToHex(cr.trackLengths));
					} else {
						logger.debug("没有上送密文磁道长度");
					}
					if ((ctrl[0] & MASK_ORIGINAL_TRACK) == 0x0008) {
						logger.debug("上送了明文磁道长度");
						nLength = data[pos++];

						cr.orignalTrackLengths = new byte[nLength];
						System.arraycopy(data, pos, cr.orignalTrackLengths, 0, nLength);

						// Both spellings of the plaintext-length field get the same array here;
						// the general path sets only orignalTrackLenghts.
						cr.orignalTrackLenghts = cr.orignalTrackLengths;
						pos += cr.orignalTrackLengths.length;
						logger.debug("orignalTrackLengths: " + Util.BinToHex(cr.orignalTrackLengths));
					} else {
						logger.debug("没有上送明文磁道长度");
					}

					// Only the low 4 bits of mode decide whether a PIN block is present; the
					// offline-approved and plain online branches read one without checking mode.
					if (0 != (mode & 0x0f)) {
						int pwdLen = data[pos++];
						logger.debug("pwdLen： " + pwdLen);
						cr.Return_PSAMPIN = new byte[pwdLen];
						System.arraycopy(data, pos, cr.Return_PSAMPIN, 0, cr.Return_PSAMPIN.length);
						pos += cr.Return_PSAMPIN.length;
						logger.debug("密码长度: " + cr.Return_PSAMPIN.length);
					}

					/*
					 * emv交易信息域
					 */
					pos += 2;
					// The two bytes stepped over just before this are not read; the card serial
					// length follows them.
					nLength = data[pos++];
					logger.debug("卡序列号长度: " + nLength);
					cr.CardSerial = new byte[nLength];
					System.arraycopy(data, pos, cr.CardSerial, 0, cr.CardSerial.length);
					pos += cr.CardSerial.length;
					logger.debug("卡序列号: " + Util.BinToHex(cr.CardSerial));

					cr.CVM = new byte[3];
					System.arraycopy(data, pos, cr.CVM, 0, 3);
					pos += cr.CVM.length;

					if ((ctrl[3] & 0x08) == 0x08) {
						logger.debug("上送了电子现金余额");
						cr.electronicCashBalances = new byte[6];
						System.arraycopy(data, pos, cr.electronicCashBalances, 0, cr.electronicCashBalances.length);
						logger.debug("电子现金余额: " + Util.BinToHex(cr.electronicCashBalances, 0, cr.electronicCashBalances.length));
						pos += cr.electronicCashBalances.length;
					} else {
						logger.debug("没有上送电子现金余额");
					}

					// The field 55 length is the only two-byte length on this path, big-endian: 01
					// 20 means 288 bytes.
					nLength = (data[pos] & 0xff) << 8;
					nLength += (data[pos + 1] & 0xff);
					pos += 2;

					cr.emvDataInfo = new byte[nLength];
					System.arraycopy(data, pos, cr.emvDataInfo, 0, cr.emvDataInfo.length);
					pos += cr.emvDataInfo.length;
					logger.debug("55域: " + Util.BinToHex(cr.emvDataInfo));

					if ((ctrl[1] & 0x10) == 0x10) { // PSAM卡号
						nLength = data[pos++];
						cr.Return_PSAMNo = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_PSAMNo, 0, cr.Return_PSAMNo.length);
						pos += cr.Return_PSAMNo.length;
						logger.debug("psam卡号: " + Util.BinToHex(cr.Return_PSAMNo));
					} else {
						logger.debug("无psam卡号");
					}

					if ((ctrl[1] & 0x20) == 0x20) { // 终端号
						nLength = data[pos++];
						cr.Return_TerSerialNo = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_TerSerialNo, 0, cr.Return_TerSerialNo.length);
						pos += cr.Return_TerSerialNo.length;
						logger.debug("终端号: " + Util.BinToHex(cr.Return_TerSerialNo));
					} else {
						logger.debug("无终端号");
					}

					// Three length-prefixed fields in fixed order: hardware serial, its random
					// factor, then its ciphertext.
					if ((ctrl[3] & 0x40) == 0x40) {
						logger.debug("上送了硬件序列号、随机因子、硬件序列号密文");
						nLength = data[pos++];
						cr.terminalSerialNo = new byte[nLength];
						System.arraycopy(data, pos, cr.terminalSerialNo, 0, cr.terminalSerialNo.length);
						pos += cr.terminalSerialNo.length;
						logger.debug("terminalSerialNo: " + Util.BinToHex(cr.terminalSerialNo));

						nLength = data[pos++];
						cr.terminalSerialNoRandom = new byte[nLength];
						System.arraycopy(data, pos, cr.terminalSerialNoRandom, 0, cr.terminalSerialNoRandom.length);
						pos += cr.terminalSerialNoRandom.length;
						logger.debug("terminalSerialNoRandom: " + Util.BinToHex(cr.terminalSerialNoRandom));

						nLength = data[pos++];
						cr.terminalSerialNoEnc = new byte[nLength];
						System.arraycopy(data, pos, cr.terminalSerialNoEnc, 0, cr.terminalSerialNoEnc.length);
						pos += cr.terminalSerialNoEnc.length;
						logger.debug("terminalSerialNoEnc: " + Util.BinToHex(cr.terminalSerialNoEnc));
					} else {
						logger.debug("没上送硬件序列号、随机因子、硬件序列号密文");
					}

					// The MAC is the last field read, so pos is not advanced after it.
					if ((ctrl[0] & 0x02) == 0x02) {
						nLength = data[pos++];
						cr.Return_PSAMMAC = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_PSAMMAC, 0, cr.Return_PSAMMAC.length);
						logger.debug("mac: " + Util.BinToHex(cr.Return_PSAMMAC));
					} else {
						logger.debug("无mac");
					}
				} else if (cr.nfcResult == 0x02) { // 脱机交易拒绝
					logger.debug("脱机交易拒绝");
					// The decline reason is the byte right after the outcome byte.
					cr.offlineTradeFailExcuse = data[6];
					cr.tradeTye = TradeType.OFFLINE_TRADE;

				} else if (cr.nfcResult == 0x03) { // 脱机批准

					cr.tradeTye = TradeType.OFFLINE_TRADE;
					logger.debug("脱机批准");
					// Here the card-number length is byte 6 with no customer-specific layout;
					// without a card number pos stays at 6.
					if ((ctrl[1] & 0x08) == 0x08) {
						cr.Return_CardNo = new byte[data[6]];
						System.arraycopy(data, 7, cr.Return_CardNo, 0, data[6]);
						pos = 7 + data[6];
						logger.debug("有卡号");
						logger.debug("卡号长度: " + cr.Return_CardNo.length);
					} else {
						logger.debug("无卡号");
					}

					nLength = data[pos] & 0x00FF;
					pos += 1;
					cr.Return_PSAMTrack = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMTrack, 0, nLength);

					pos += nLength;

					byte[] tmpFlag = null;
					long cnt = -1;

					// 去除磁道数据中的卡有效期域
					if ((ctrl[2] & 0x04) == 0x04) {
						cr.cardexpiryDate = new byte[4];
						tmpFlag = new byte[cr.Return_PSAMTrack.length - 4];
						System.arraycopy(cr.Return_PSAMTrack, 0, tmpFlag, 0, tmpFlag.length);

						cnt = cr.Return_PSAMTrack.length - cr.cardexpiryDate.length;
						System.arraycopy(cr.Return_PSAMTrack, (int) cnt, cr.cardexpiryDate, 0, cr.cardexpiryDate.length);

						cr.Return_PSAMTrack = new byte[tmpFlag.length];
						System.arraycopy(tmpFlag, 0, cr.Return_PSAMTrack, 0, tmpFlag.length);
						logger.debug("卡有效期: " + Util.BinToHex(cr.cardexpiryDate));
					} else {
						logger.debug("无卡有效期");
					}

					// 去除磁道数据中的PAN域
					if ((ctrl[0] & 0x20) == 0x20) {
						logger.debug("没有pan");
					} else {
						logger.debug("有pan");
						cr.Return_PAN = new byte[8];
						tmpFlag = new byte[cr.Return_PSAMTrack.length - cr.Return_PAN.length];
						System.arraycopy(cr.Return_PSAMTrack, 0, tmpFlag, 0, tmpFlag.length);

						cnt = cr.Return_PSAMTrack.length - cr.Return_PAN.length;
						System.arraycopy(cr.Return_PSAMTrack, (int) cnt, cr.Return_PAN, 0, cr.Return_PAN.length);

						cr.Return_PSAMTrack = new byte[tmpFlag.length];
						System.arraycopy(tmpFlag, 0, cr.Return_PSAMTrack, 0, tmpFlag.length);
					}
					if ((ctrl[0] & 0x80) == 0x80) {
						logger.debug("上送了密文磁道长度");
						nLength = data[pos++];

						cr.trackLengths = new byte[nLength];
						System.arraycopy(data, pos, cr.trackLengths, 0, nLength);

						pos += cr.trackLengths.length;
						logger.debug("trackLengths: " + Util.BinToHex(cr.trackLengths));
					} else {
						logger.debug("没有上送密文磁道长度");
					}
					if ((ctrl[0] & MASK_ORIGINAL_TRACK) == 0x0008) {
						logger.debug("上送了明文磁道长度");
						nLength = data[pos++];

						cr.orignalTrackLengths = new byte[nLength];
						System.arraycopy(data, pos, cr.orignalTrackLengths, 0, nLength);

						pos += cr.orignalTrackLengths.length;
						logger.debug("orignalTrackLengths: " + Util.BinToHex(cr.orignalTrackLengths));
					} else {
						logger.debug("没有上送明文磁道长度");
					}
					// This branch always reads a PIN length byte, whatever mode is.
					nLength = data[pos++];
					cr.Return_PSAMPIN = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMPIN, 0, nLength);

					pos += cr.Return_PSAMPIN.length;
					logger.debug("密码长度: " + cr.Return_PSAMPIN.length);

					pos += 2;
					nLength = data[pos++];
					cr.CardSerial = new byte[nLength];
					System.arraycopy(data, pos, cr.CardSerial, 0, cr.CardSerial.length);

					pos += cr.CardSerial.length;
					logger.debug("卡序列号: " + Util.BinToHex(cr.CardSerial));

					cr.CVM = new byte[3];
					System.arraycopy(data, pos, cr.CVM, 0, cr.CVM.length);

					pos += cr.CVM.length;
					logger.debug("CVM: " + Util.BinToHex(cr.CVM));

					if ((ctrl[3] & 0x08) == 0x08) {
						cr.electronicCashBalances = new byte[6];
						System.arraycopy(data, pos, cr.electronicCashBalances, 0, cr.electronicCashBalances.length);
						pos += cr.electronicCashBalances.length;
						logger.debug("电子现金余额: " + Util.BinToHex(cr.electronicCashBalances));
					} else {
						logger.debug("无电子现金余额");
					}
					nLength = (data[pos] & 0xff) << 8;
					nLength += (data[pos + 1] & 0xff);
					pos += 2;
					cr.emvDataInfo = new byte[nLength];
					System.arraycopy(data, pos, cr.emvDataInfo, 0, cr.emvDataInfo.length);
					pos += cr.emvDataInfo.length;
					logger.debug("55域: " + Util.BinToHex(cr.emvDataInfo));

					if ((ctrl[1] & 0x10) == 0x10) { // PSAM卡号
						nLength = data[pos++];
						cr.Return_PSAMNo = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_PSAMNo, 0, cr.Return_PSAMNo.length);
						pos += cr.Return_PSAMNo.length;
						logger.debug("psam卡号: " + Util.BinToHex(cr.Return_PSAMNo));
					} else {
						logger.debug("无psam卡号");
					}

					if ((ctrl[1] & 0x20) == 0x20) { // 终端号
						nLength = data[pos++];
						cr.Return_TerSerialNo = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_TerSerialNo, 0, cr.Return_TerSerialNo.length);
						pos += cr.Return_TerSerialNo.length;
						logger.debug("终端号: " + Util.BinToHex(cr.Return_TerSerialNo));
					} else {
						logger.debug("无终端号");
					}
					if ((ctrl[3] & 0x40) == 0x40) {
						logger.debug("上送了硬件序列号、随机因子、硬件序列号密文");
						nLength = data[pos++];
						cr.terminalSerialNo = new byte[nLength];
						System.arraycopy(data, pos, cr.terminalSerialNo, 0, cr.terminalSerialNo.length);
						pos += cr.terminalSerialNo.length;
						logger.debug("terminalSerialNo: " + Util.BinToHex(cr.terminalSerialNo));

						nLength = data[pos++];
						cr.terminalSerialNoRandom = new byte[nLength];
						System.arraycopy(data, pos, cr.terminalSerialNoRandom, 0, cr.terminalSerialNoRandom.length);
						pos += cr.terminalSerialNoRandom.length;
						logger.debug("terminalSerialNoRandom: " + Util.BinToHex(cr.terminalSerialNoRandom));

						nLength = data[pos++];
						cr.terminalSerialNoEnc = new byte[nLength];
						System.arraycopy(data, pos, cr.terminalSerialNoEnc, 0, cr.terminalSerialNoEnc.length);
						pos += cr.terminalSerialNoEnc.length;
						logger.debug("terminalSerialNoEnc: " + Util.BinToHex(cr.terminalSerialNoEnc));
					} else {
						logger.debug("没上送硬件序列号、随机因子、硬件序列号密文");
					}

					if ((ctrl[0] & 0x02) == 0x02) {
						nLength = data[pos++];
						cr.Return_PSAMMAC = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_PSAMMAC, 0, cr.Return_PSAMMAC.length);

						logger.debug("mac: " + Util.BinToHex(cr.Return_PSAMMAC));
					} else {
						logger.debug("无mac");
					}
				}
			} else {
				logger.debug("卡交易方式 :联机\t");
				cr.tradeTye = TradeType.ONLINE_TRADE;
				// Contactless without bit 0x10 has no outcome byte: the card-number length sits at
				// byte 5 and pos stays at 5 when there is none. The layout after that matches the
				// offline-approved branch, including the unconditional PIN block.
				if ((ctrl[1] & 0x08) == 0x08) {
					cr.Return_CardNo = new byte[data[5]];
					System.arraycopy(data, 6, cr.Return_CardNo, 0, data[5]);
					pos = 6 + data[5];

					cr.Return_ENCCardNo = cr.Return_CardNo;

				} else {
					logger.debug("无卡号");
				}

				nLength = data[pos] & 0x00FF;
				pos += 1;
				cr.Return_PSAMTrack = new byte[nLength];
				System.arraycopy(data, pos, cr.Return_PSAMTrack, 0, nLength);

				pos += nLength;

				byte[] tmpFlag = null;
				long cnt = -1;

				// 去除磁道数据中的卡有效期域
				if ((ctrl[2] & 0x04) == 0x04) {
					logger.debug("有卡有效期");
					cr.cardexpiryDate = new byte[4];
					tmpFlag = new byte[cr.Return_PSAMTrack.length - 4];
					System.arraycopy(cr.Return_PSAMTrack, 0, tmpFlag, 0, tmpFlag.length);

					cnt = cr.Return_PSAMTrack.length - cr.cardexpiryDate.length;
					System.arraycopy(cr.Return_PSAMTrack, (int) cnt, cr.cardexpiryDate, 0, cr.cardexpiryDate.length);

					cr.Return_PSAMTrack = new byte[tmpFlag.length];
					System.arraycopy(tmpFlag, 0, cr.Return_PSAMTrack, 0, tmpFlag.length);
					logger.debug("卡有效期: " + Util.BinToHex(cr.cardexpiryDate));
				} else {
					logger.debug("无卡有效期");
				}

				// 去除磁道数据中的PAN域
				if ((ctrl[0] & 0x20) == 0x20) {
					logger.debug("没有pan");
				} else {
					logger.debug("有pan");
					cr.Return_PAN = new byte[8];
					tmpFlag = new byte[cr.Return_PSAMTrack.length - cr.Return_PAN.length];
					System.arraycopy(cr.Return_PSAMTrack, 0, tmpFlag, 0, tmpFlag.length);

					cnt = cr.Return_PSAMTrack.length - cr.Return_PAN.length;
					System.arraycopy(cr.Return_PSAMTrack, (int) cnt, cr.Return_PAN, 0, cr.Return_PAN.length);

					cr.Return_PSAMTrack = new byte[tmpFlag.length];
					System.arraycopy(tmpFlag, 0, cr.Return_PSAMTrack, 0, tmpFlag.length);

				}
				if ((ctrl[0] & 0x80) == 0x80) {
					logger.debug("上送了密文磁道长度");
					nLength = data[pos++];
					logger.debug("encTrackLen: " + nLength);
					cr.trackLengths = new byte[nLength];
					System.arraycopy(data, pos, cr.trackLengths, 0, nLength);
					pos += cr.trackLengths.length;
				} else {
					logger.debug("没有上送密文磁道长度");
				}
				if ((ctrl[0] & MASK_ORIGINAL_TRACK) == 0x0008) {
					logger.debug("上送了明文磁道长度");
					nLength = data[pos++];

					cr.orignalTrackLengths = new byte[nLength];
					System.arraycopy(data, pos, cr.orignalTrackLengths, 0, nLength);

					pos += cr.orignalTrackLengths.length;
					logger.debug("orignalTrackLengths: " + Util.BinToHex(cr.orignalTrackLengths));
				} else {
					logger.debug("没有上送明文磁道长度");
				}
				nLength = data[pos++];
				cr.Return_PSAMPIN = new byte[nLength];
				System.arraycopy(data, pos, cr.Return_PSAMPIN, 0, nLength);

				pos += cr.Return_PSAMPIN.length;
				logger.debug("密码长度: " + cr.Return_PSAMPIN.length);

				pos += 2;
				nLength = data[pos++];
				cr.CardSerial = new byte[nLength];
				System.arraycopy(data, pos, cr.CardSerial, 0, cr.CardSerial.length);

				pos += cr.CardSerial.length;
				logger.debug("卡序列号: " + Util.BinToHex(cr.CardSerial));

				cr.CVM = new byte[3];
				System.arraycopy(data, pos, cr.CVM, 0, cr.CVM.length);

				pos += cr.CVM.length;
				logger.debug("CVM: " + Util.BinToHex(cr.CVM));

				if ((ctrl[3] & 0x08) == 0x08) {
					logger.debug("上送了电子现金余额");
					cr.electronicCashBalances = new byte[6];
					System.arraycopy(data, pos, cr.electronicCashBalances, 0, cr.electronicCashBalances.length);
					logger.debug("电子现金余额: " + Util.BinToHex(cr.electronicCashBalances, 0, cr.electronicCashBalances.length));
					pos += cr.electronicCashBalances.length;
				} else {
					logger.debug("没有上送电子现金余额");
				}
				nLength = (data[pos] & 0xff) << 8;
				nLength += (data[pos + 1] & 0xff);
				logger.debug("55域长度: " + nLength);
				pos += 2;
				cr.emvDataInfo = new byte[nLength];
				System.arraycopy(data, pos, cr.emvDataInfo, 0, cr.emvDataInfo.length);
				pos += cr.emvDataInfo.length;
				logger.debug("55域: " + Util.BinToHex(cr.emvDataInfo));

				if ((ctrl[1] & 0x10) == 0x10) { // PSAM卡号
					nLength = data[pos++];
					cr.Return_PSAMNo = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMNo, 0, cr.Return_PSAMNo.length);
					pos += cr.Return_PSAMNo.length;
					logger.debug("psam卡号: " + Util.BinToHex(cr.Return_PSAMNo));
				} else {
					logger.debug("无psam卡号");
				}

				if ((ctrl[1] & 0x20) == 0x20) { // 终端号
					nLength = data[pos++];
					cr.Return_TerSerialNo = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_TerSerialNo, 0, cr.Return_TerSerialNo.length);
					pos += cr.Return_TerSerialNo.length;
					logger.debug("终端号: " + Util.BinToHex(cr.Return_TerSerialNo));
				} else {
					logger.debug("无终端号");
				}
				if ((ctrl[3] & 0x40) == 0x40) {
					logger.debug("上送了硬件序列号、随机因子、硬件序列号密文");
					nLength = data[pos++];
					cr.terminalSerialNo = new byte[nLength];
					System.arraycopy(data, pos, cr.terminalSerialNo, 0, cr.terminalSerialNo.length);
					pos += cr.terminalSerialNo.length;
					logger.debug("terminalSerialNo: " + Util.BinToHex(cr.terminalSerialNo));

					nLength = data[pos++];
					cr.terminalSerialNoRandom = new byte[nLength];
					System.arraycopy(data, pos, cr.terminalSerialNoRandom, 0, cr.terminalSerialNoRandom.length);
					pos += cr.terminalSerialNoRandom.length;
					logger.debug("terminalSerialNoRandom: " + Util.BinToHex(cr.terminalSerialNoRandom));

					nLength = data[pos++];
					cr.terminalSerialNoEnc = new byte[nLength];
					System.arraycopy(data, pos, cr.terminalSerialNoEnc, 0, cr.terminalSerialNoEnc.length);
					pos += cr.terminalSerialNoEnc.length;
					logger.debug("terminalSerialNoEnc: " + Util.BinToHex(cr.terminalSerialNoEnc));
				} else {
					logger.debug("没上送硬件序列号、随机因子、硬件序列号密文");
				}

				if ((ctrl[0] & 0x02) == 0x02) {
					nLength = data[pos++];
					cr.Return_PSAMMAC = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMMAC, 0, cr.Return_PSAMMAC.length);

					logger.debug("mac: " + Util.BinToHex(cr.Return_PSAMMAC));
				} else {
					logger.debug("无mac");
				}
			}
		} else {
			// General path: for mode 2 or 3 the card-number length is read at byte 5 and its bytes
			// copied from byte 6; a zero length leaves pos at 6.
			if (3 == mode || 2 == mode) {
				// 解析卡号输入或输出的密文
				nLength = Util.UnB(data[pos++]);
				if (6 + nLength > data.length) {
					return cr; // 数据错误或者长度错误
				}
				if (0 != nLength) {
					cr.Return_CardNo = new byte[nLength];
					System.arraycopy(data, 6, cr.Return_CardNo, 0, nLength);
					pos = 6 + nLength;

					logger.debug("输入卡号长度：" + nLength);
				}
			}
			// 卡号密文
			if ((ctrl[1] & 0x08) == 0x08) {
				nLength = Util.UnB(data[pos++]);

				// With ctrl[2] bit 0x40 the card-number field wraps two length-prefixed parts: the
				// first goes to Return_DecCardNo and Return_CardNo (one array), the second to
				// Return_ENCCardNo. The outer length only decides whether the parts exist; it does
				// not move pos.
				if (0x40 == (ctrl[2] & 0x40)) // 卡号明文密文需要单独处理
				{
					logger.debug("Acme卡号密文和明文");
					if (0 != nLength) {
						int nLen = Util.UnB(data[pos++]);
						if (0 != nLen) {
							cr.Return_DecCardNo = new byte[nLen];
							System.arraycopy(data, pos, cr.Return_DecCardNo, 0, nLen);

							pos += nLen;
							logger.debug("Acme卡号密文：" + Util.BinToHex(cr.Return_DecCardNo, 0, nLen));
							cr.Return_CardNo = cr.Return_DecCardNo;
						}

						nLen = Util.UnB(data[pos++]);
						if (0 != nLen) {
							cr.Return_ENCCardNo = new byte[nLen];
							System.arraycopy(data, pos, cr.Return_ENCCardNo, 0, nLen);

							pos += nLen;
							logger.debug("Acme卡号明文长度：" + nLen);
						}
					}

				} else {
					if (pos + nLength > data.length) {
						return cr; // 数据错误
					}

					if (0 != nLength) {
						cr.Return_ENCCardNo = new byte[nLength];
						System.arraycopy(data, pos, cr.Return_ENCCardNo, 0, nLength);
						pos += nLength;

						logger.debug("卡号密文：" + Util.BinToHex(cr.Return_ENCCardNo, 0, nLength));
						// cardNoStr decodes the bytes with the platform default charset.
						cr.cardNoStr = new String(cr.Return_ENCCardNo);
					}
				}
			}
			// 解析磁道数据
			if ((ctrl[0] & MASK_TRACK) == MASK_TRACK) {
				// The plaintext track length byte also counts the PAN and expiry that follow the
				// track, so those are subtracted first. Example: 60 with both present leaves 48
				// track bytes, then 8 PAN bytes and 4 expiry bytes.
				nLength = Util.UnB(data[pos++]);
				// 长度中去掉再上送的PAN
				if ((ctrl[0] & 0x20) != 0x20) {
					nLength -= 8;
				}
				// 长度中去掉再上送的卡有效期
				if ((ctrl[2] & 0x04) == 0x04) {
					nLength -= 4;
				}
				if (pos + nLength > data.length) {
					return cr; // 数据错误
				}
				if (nLength != 0) {
					byte[] tempCard = new byte[nLength];
					System.arraycopy(data, pos, tempCard, 0, nLength);
					logger.debug("tempcard:" + Util.BinToHex(tempCard, 0, tempCard.length));
					pos += nLength;
					// For these four customers the plaintext track is kept as one block in
					// Return_PSAMTrack instead of being split on 0xFF.
					if (null != customer && (customer == Customer.LE_FU || customer == Customer.SHENG_DI_JIA || customer == Customer.ZHONG_FU || customer == Customer.ZHONG_HUI)) {
						cr.Return_PSAMTrack = tempCard;
					} else {
						Parse_TrackNoPan(tempCard, cr);
					}
				}

				// 解析PAN
				if ((ctrl[0] & 0x20) != 0x20) {
					cr.Return_PAN = new byte[8];
					System.arraycopy(data, pos, cr.Return_PAN, 0, 8);
					logger.debug("PAN length:" + cr.Return_PAN.length);
					pos += 8;
				}

				// 解析卡有效期
				if ((ctrl[2] & 0x04) == 0x04) {
					cr.cardexpiryDate = new byte[4];
					System.arraycopy(data, pos, cr.cardexpiryDate, 0, 4);
					logger.debug("卡有效期:" + Util.BinToHex(cr.cardexpiryDate, 0, cr.cardexpiryDate.length));
					pos += 4;
				}
			} else {
				// 解析磁道密文
				nLength = Util.UnB(data[pos]); // 获取磁道密文长度
				// The ciphertext length counts the PAN unless ctrl[2] bit 0x10 is set, and the
				// expiry unless ctrl[2] bit 0x40 is set; either way the PAN and expiry are read
				// after the track. Example: 40 with both counted leaves 28 track bytes.
				if ((ctrl[0] & 0x20) != 0x20) {
					if ((ctrl[2] & 0x10) == 0x10) {
						logger.debug("PAN定长8字节,单独作为独立字段");
					} else {
						nLength -= 8;
					}
				}
				if ((ctrl[2] & 0x04) == 0x04) {
					if ((ctrl[2] & 0x40) == 0x40) {
						logger.debug("Acme有效期");
					} else {
						nLength -= 4;
					}
				}
				pos += 1;

				if (pos + nLength > data.length) {
					return cr; // 数据错误或者长度错误
				}
				if (nLength != 0) {
					cr.Return_PSAMTrack = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMTrack, 0, nLength);
					pos += nLength;
					logger.debug("-------磁道密文：" + Util.BinToHex(cr.Return_PSAMTrack, 0, nLength));
					// FU_LIN_MEN copies its random from the last 4 track bytes and keeps them in
					// the track; HUA_SHI copies the last 8 and trims them off, so its track ends 8
					// bytes shorter.
					if (null != customer && customer == Customer.FU_LIN_MEN) {
						cr.Return_PSAMRandom = new byte[4];
						System.arraycopy(cr.Return_PSAMTrack, cr.Return_PSAMTrack.length - 4, cr.Return_PSAMRandom, 0, cr.Return_PSAMRandom.length);
					}
					if (null != customer && customer == Customer.HUA_SHI) {
						byte[] trackAndRandom = new byte[nLength];
						System.arraycopy(cr.Return_PSAMTrack, 0, trackAndRandom, 0, trackAndRandom.length);
						cr.Return_PSAMRandom = new byte[8];
						System.arraycopy(trackAndRandom, trackAndRandom.length - 8, cr.Return_PSAMRandom, 0, cr.Return_PSAMRandom.length);
						nLength -= 8;
						cr.Return_PSAMTrack = new byte[nLength];
						System.arraycopy(trackAndRandom, 0, cr.Return_PSAMTrack, 0, cr.Return_PSAMTrack.length);
					}
				}
				if ((ctrl[0] & 0x20) != 0x20) {
					cr.Return_PAN = new byte[8];
					System.arraycopy(data, pos, cr.Return_PAN, 0, 8);
					logger.debug("PAN length:" + cr.Return_PAN.length);
					pos += 8;
				}
				if ((ctrl[2] & 0x04) == 0x04) {
					cr.cardexpiryDate = new byte[4];
					System.arraycopy(data, pos, cr.cardexpiryDate, 0, 4);
					logger.debug("卡有效期:" + Util.BinToHex(cr.cardexpiryDate, 0, cr.cardexpiryDate.length));
					pos += 4;
				}
			}

			// 随机数单独解析
			if ((ctrl[3] & 0x04) == 0x04) {
				// The random length is a signed byte at pos, read before pos moves past it.
				logger.debug("Globex版本单独上送随机数" + data[pos]);
				byte[] rd = cr.Return_PSAMRandom = new byte[data[pos]];
				pos += 1;
				System.arraycopy(data, pos, cr.Return_PSAMRandom, 0, rd.length);

				logger.debug("Globex版本随机数:" + Util.BinToHex(cr.Return_PSAMRandom, 0, cr.Return_PSAMRandom.length));
				pos += rd.length;
			}
			// Track lengths here are a fixed block: the byte at pos is skipped, the next 3 are
			// copied, and pos moves 4 bytes.
			if ((ctrl[0] & 0x80) == 0x80) {

				logger.debug("上送磁道密文长度:" + data[pos + 1] + " " + data[pos + 2] + " " + data[pos + 3]);
				cr.trackLengths = new byte[3];
				System.arraycopy(data, pos + 1, cr.trackLengths, 0, 3);

				pos += 4;
			}
			if ((ctrl[0] & MASK_ORIGINAL_TRACK) == 0x0008) {
				logger.debug("上送磁道原始文长度:" + data[pos + 1] + " " + data[pos + 2] + " " + data[pos + 3]);

				cr.orignalTrackLenghts = new byte[3];
				System.arraycopy(data, pos + 1, cr.orignalTrackLenghts, 0, 3);

				pos += 4;
			}
			// 解析PIN
			if ((mode & 0x0f) != 0) {

				nLength = Util.UnB(data[pos++]);
				if (pos + nLength > data.length) {
					return cr; // 数据错误或者长度错误
				}
				if (0 != nLength) {
					cr.Return_PSAMPIN = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMPIN, 0, nLength);
					pos += nLength;

					logger.debug("密码长度：" + nLength);
				}
			}

			// IC卡数据域
			if (1 == cr.CardType) {
				// Only card type 1 carries this IC block: a 2-byte length that is logged but does
				// not move pos, the card serial, a 3-byte CVM, an optional 6-byte e-cash balance
				// and field 55.
				nLength = (data[pos] & 0xff) << 8;
				nLength += (data[pos + 1] & 0xff);
				logger.debug("IC卡数据域长度0:" + data[pos]);
				logger.debug("IC卡数据域长度1:" + data[pos + 1]);
				logger.debug("IC卡数据域长度:" + nLength);
				pos += 2;
				cr.CardSerial = new byte[Util.UnB(data[pos++])];
				System.arraycopy(data, pos, cr.CardSerial, 0, cr.CardSerial.length);
				logger.debug("IC卡序列号:" + Util.BinToHex(cr.CardSerial, 0, cr.CardSerial.length));
				System.arraycopy(data, pos, cr.CardSerial, 0, cr.CardSerial.length);
				pos += cr.CardSerial.length;
				cr.CVM = new byte[3];
				System.arraycopy(data, pos, cr.CVM, 0, cr.CVM.length);
				logger.debug("CVM:" + Util.BinToHex(cr.CVM, 0, cr.CVM.length));
				pos += cr.CVM.length;
				if ((ctrl[3] & 0x08) == 0x08) {
					logger.debug("上送了电子现金余额");
					cr.electronicCashBalances = new byte[6];
					System.arraycopy(data, pos, cr.electronicCashBalances, 0, cr.electronicCashBalances.length);
					logger.debug("电子现金余额: " + Util.BinToHex(cr.electronicCashBalances, 0, cr.electronicCashBalances.length));
					pos += cr.electronicCashBalances.length;
				} else {
					logger.debug("没有上送电子现金余额");
				}

				nLength = (data[pos] & 0xff) << 8;
				nLength += (data[pos + 1] & 0xff);
				logger.debug("55域数据长度:" + nLength);
				pos += 2;
				cr.emvDataInfo = new byte[nLength];
				System.arraycopy(data, pos, cr.emvDataInfo, 0, cr.emvDataInfo.length);
				logger.debug("55域数据:" + Util.BinToHex(cr.emvDataInfo, 0, cr.emvDataInfo.length));
				pos += cr.emvDataInfo.length;
			}
			// PSAM卡号
			if ((ctrl[1] & 0x10) == 0x10) {
				nLength = Util.UnB(data[pos++]);
				if (pos + nLength > data.length) {
					return cr; // 数据错误或者长度错误
				}
				if (0 != nLength) {
					cr.Return_PSAMNo = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMNo, 0, nLength);
					pos += nLength;

					logger.debug("PSAM卡号：" + Util.BinToHex(cr.Return_PSAMNo, 0, nLength));
					// psamNoStr, and snNoStr below, decode with the platform default charset.
					cr.psamNoStr = new String(cr.Return_PSAMNo);
				}
			}
			if ((ctrl[1] & 0x20) == 0x20) {
				nLength = Util.UnB(data[pos++]);
				if (pos + nLength > data.length) {
					return cr; // 数据错误或者长度错误
				}
				if (0 != nLength) {
					cr.Return_TerSerialNo = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_TerSerialNo, 0, nLength);
					pos += nLength;

					logger.debug("终端序列号：" + Util.BinToHex(cr.Return_TerSerialNo, 0, nLength));
					cr.snNoStr = new String(cr.Return_TerSerialNo);
				}
			}

			if ((ctrl[3] & 0x40) == 0x40) {
				logger.debug("上送了硬件序列号、随机因子、硬件序列号密文");
				nLength = data[pos++];
				cr.terminalSerialNo = new byte[nLength];
				System.arraycopy(data, pos, cr.terminalSerialNo, 0, cr.terminalSerialNo.length);
				pos += cr.terminalSerialNo.length;
				logger.debug("terminalSerialNo: " + Util.BinToHex(cr.terminalSerialNo));

				nLength = data[pos++];
				cr.terminalSerialNoRandom = new byte[nLength];
				System.arraycopy(data, pos, cr.terminalSerialNoRandom, 0, cr.terminalSerialNoRandom.length);
				pos += cr.terminalSerialNoRandom.length;
				logger.debug("terminalSerialNoRandom: " + Util.BinToHex(cr.terminalSerialNoRandom));

				nLength = data[pos++];
				cr.terminalSerialNoEnc = new byte[nLength];
				System.arraycopy(data, pos, cr.terminalSerialNoEnc, 0, cr.terminalSerialNoEnc.length);
				pos += cr.terminalSerialNoEnc.length;
				logger.debug("terminalSerialNoEnc: " + Util.BinToHex(cr.terminalSerialNoEnc));
			} else {
				logger.debug("没上送硬件序列号、随机因子、硬件序列号密文");
			}

			if ((ctrl[0] & 0x02) == 0x02) { // 0x02
				nLength = Util.UnB(data[pos]);
				pos++;
				// The MAC is kept only when non-empty and ending exactly at the last byte of data;
				// otherwise Return_PSAMMAC keeps its old value.
				if (pos + nLength == data.length && 0 != nLength) {
					cr.Return_PSAMMAC = new byte[nLength];
					System.arraycopy(data, pos, cr.Return_PSAMMAC, 0, nLength);

					logger.debug("MAC：" + Util.BinToHex(cr.Return_PSAMMAC, 0, nLength));
				}

			}
		}
		return cr;
	}

	/**
	 * Replaces the key used by later Parse_Preliminary calls; null turns check-value extraction
	 * and MAC verification off.
	 */
	public void setcheck_key(byte[] check_key) {
		this.check_key = check_key;
	}
}
