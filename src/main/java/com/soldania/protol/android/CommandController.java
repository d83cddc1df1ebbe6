/*
 * Drives a terminal reached through the shared CommandControl singleton. Each public command
 * connects, sends a request frame built by ICommandConstant, reads one reply with a timeout and
 * returns a fresh CommandReturn. When Init has set a key, DESede adds a MAC to outgoing frames and
 * checks it on replies. Parse_Preliminary splits every reply into its header fields, and
 * per-command parsers then cut the data field into card, track, PIN, PSAM and MAC fields. Some
 * commands first wait, through waitACK and isAcceptSuccess, for an acknowledgement whose result
 * byte is 0x80. The constructor loads per-model audio settings and saves the current ringer mode
 * and volume, and ReleaseDevice restores them.
 */
package com.soldania.protol.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.soldania.android.exception.UserExitException;
import com.soldania.android.db.DBManager;
import com.soldania.android.db.DBParameter;
import com.soldania.android.db.PhoneParameter;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.SharedPreferencesUtils;
import com.soldania.android.lib.TypeConversion;
import com.soldania.cswiper4.CommandControl;
import com.soldania.protol.android.ICommandConstant.Trans_cmd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Commands share the comret, recv and check_key fields and the single CommandControl connection,
 * so calls must run one at a time. Call Init before any command whose frames need a MAC.
 */
public class CommandController {
	/**
	 * Outputs of EncodeData, read by the public Set_PtrData straight after it returns. They are
	 * static, so every instance shares them.
	 */
	private static byte[] printdata1;
	private static byte[] printdata2;
	private static int prtamount;
	private static int prtdatasum;
	/**
	 * When non-null, comm_sendcmd sends the frame produced by DESede.calmac, Parse_VerifyResult
	 * checks the trailing 4-byte MAC, and Parse_ReturnCheck extracts the check value. A null key
	 * turns all three off.
	 */
	public byte[] check_key = null;
	CommandStateChangedListener listener;
	private AudioManager audioManager;
	private boolean audioSaved = false;
	/**
	 * Replaced by a new CommandReturn at the start of each command. Callers get the same object
	 * that is stored here.
	 */
	public CommandReturn comret;
	Logger logger = Logger.getInstance(CommandController.class);
	DBManager dboperator;
	private Context context;
	/**
	 * Declared volatile so that the polling loop in isDevicePresent sees writes made on other
	 * threads. Zero means no detection result yet; ReleaseDevice sets it back to zero.
	 */
	volatile int DeviceDetectState = 0;
	CommandControl command = CommandControl.getInstance();
	/**
	 * Holds the last frame returned by com_recv.
	 */
	private byte[] recv = null;
	private boolean WaitDecodeFlag = false;   
	private String CurVersion = "sdk ver 3.11";
 
	private ICommandConstant CMD = new ICommandConstant();
	/**
	 * Values stored in DeviceDetectState. Only DEVICE_NODEVICE and WAITCONDETECT get special
	 * handling in isDevicePresent.
	 */
	static int DEVICE_NODEVICE = 1;
	private static int DEVICE_ERROR = 2;
	private static int DEVICE_NORMAL = 3;
	static int WAITCONDETECT = 4;

	/**
	 * Read timeout in milliseconds for commands that need no user action. Result codes below it
	 * are written into Return_Result for local failures: timeout 1, no valid frame -1, user exit
	 * 10, print data too long -9.
	 */
	private static int NORMAL_TIMEOUT = 5000;
	private static byte RESULT_TIMEOUT = 1;
	private static byte RESULT_CRCERR = -1;
	private static byte RESULT_EXIT = 10;
	private static byte RESULT_DATALENERR = -9;

	/**
	 * Status values stored in AckData.AckOK. isAcceptSuccess sets exactly one of them from how the
	 * acknowledgement read ended.
	 */
	static int check_false = 2;
	private static int check_success = 1;
	private static int check_exit = 3;
	private static int check_timeout = 4;

	private PhoneParameter phoneParameter;
	private DBParameter dbParameter;

	/**
	 * Order matters here. The database row must be loaded and phoneParameter built before
	 * setAudioVolume runs, because that method reads dbParameter. Any exception from the database
	 * is swallowed, which leaves dbParameter null and sends construction into the default branch.
	 */
	public CommandController(Context context, CommandStateChangedListener l) {
		this.context = context;
		listener = l;
		logger.debug("SDK ver: " + CurVersion);
		registerServiceReceiver();
		try {
			dboperator = DBManager.GetInstance(this.context);
			dbParameter = getphoneParameter(CommandControl.getDeviceName());
		} catch (Exception ex) {

		}
		// Copies the stored row for this device model into the PhoneParameter that comm_connect
		// hands to CommandControl. Sendspeed is always forced to "1".
		if (dbParameter != null) {
			logger.debug("OK");
			phoneParameter = new PhoneParameter();
			phoneParameter.setHeadlength(dbParameter.getHeadlength());
			phoneParameter.setOutSampleF(dbParameter.getOldOutSampleF());
			logger.debug("dbParameter.getOldOutSampleF()"+dbParameter.getOldOutSampleF());
			phoneParameter.setInSampleF(dbParameter.getOldOutSampleF());
			phoneParameter.setIsSoundeffect(dbParameter.getIsSoundeffect());
			phoneParameter.setSendspeed("1");

			phoneParameter.setLastreading(dbParameter.getLastreading());
			phoneParameter.setPausestype(dbParameter.getPausestype());
			phoneParameter.setDecodeprm(dbParameter.getDecodeprm());
			phoneParameter.setPlaytime(dbParameter.getPlaytime());
			phoneParameter.setStreamVolumeflags(dbParameter
					.getStreamVolumeflags());

		}
		// Fallback values used when the model has no row or the database lookup failed.
		if (phoneParameter == null) {
			
			logger.debug("NULL");
			phoneParameter = new PhoneParameter();
			phoneParameter.setHeadlength("500");
			phoneParameter.setInSampleF("8000");
			phoneParameter.setOutSampleF("8000");
			phoneParameter.setIsSoundeffect("0");
			phoneParameter.setSendspeed("1");
			phoneParameter.setLastreading("0");
			phoneParameter.setPausestype("1");
			phoneParameter.setDecodeprm("1");
			phoneParameter.setPlaytime("100");
			phoneParameter.setStreamVolumeflags("4");
		}
		// Runs last, so the volume percentage and flags come from the row loaded above when one
		// exists.
		setAudioVolume();
	}

	/**
	 * Used when a read returns null. It sets -1 and fires OnCheckCRCErr; a null comret is ignored.
	 */
	private void CRC_error(CommandReturn comret) {
		if (comret != null) {
			comret.Return_Result = RESULT_CRCERR;
			listener.OnCheckCRCErr();
			logger.debug("返回结果" + Util.toHex(comret.Return_Result));
			logger.error("校验和错误");

		}
	}

	// Splits the encoded lines into at most two packets of under 400 bytes each
	private static boolean EncodeData(int prtamount, String[] prtdata) {
		CommandController.prtamount = prtamount;
		int datasum0 = 0;
		int datasum1 = 0;
		int dataline0 = 0;
		int dataline1 = 0;
		byte[][] data = new byte[prtdata.length][];
		for (int i = 0; i < prtdata.length; i++) {
			data[i] = new byte[prtdata[i].length()];
			data[i] = SetFlagData(prtdata[i]);
		}
		int datasums = 0;
		// prtdatasum keeps the quotient computed for the last line, and the caller uses it to
		// choose between one packet and two.
		for (int i = 0; i < prtdata.length; i++) {
			datasums += data[i].length;
			switch (prtdatasum = datasums / 400) {

			case 0:
				datasum0 = datasums;
				dataline0 = i;
				break;
			// A first line that reaches 400 bytes on its own cannot fit in packet one, so the
			// whole job is rejected.
			case 1:
				if (i == 0)
					return false;
				// dataline0 still holds the index of the last line in packet one, so this gives
				// the count of lines in packet two.
				datasum1 = datasums - datasum0;
				dataline1 = i - dataline0;
				break;

			default:
				return false;
			}
		}
		int dataindex1 = 1;
		int dataindex2 = 1;
		for (int k = 0; k <= prtdatasum; k++) {
			if (k == 0) {
				// Byte 0 is the line count, followed by the encoded lines back to back.
				printdata1 = new byte[datasum0 + 1];
				printdata1[0] = (byte) (dataline0 + 1);
				for (int i = 0; i <= dataline0; i++) {
					System.arraycopy(data[i], 0, printdata1, dataindex1,
							data[i].length);
					dataindex1 += data[i].length;
				}
			} else {
				printdata2 = new byte[datasum1 + 1];
				printdata2[0] = (byte) dataline1;
				for (int i = dataline0 + 1; i <= dataline1 + dataline0; i++) {
					System.arraycopy(data[i], 0, printdata2, dataindex2,
							data[i].length);
					dataindex2 += data[i].length;
				}
			}
		}
		// Packet two must also stay under 400 bytes. Example: lines of 100 and 699 bytes total
		// 799, which passes the quotient test, but datasum1 is 699, so false is returned.
		if (datasum1 + 1 > 400)
			return false;
		return true;
	}

	/**
	 * Unlike the CRC and timeout handlers, this one fires no listener callback.
	 */
	private void Exit_error(CommandReturn comret) {
		if (comret != null) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("返回结果" + Util.toHex(comret.Return_Result));
			logger.error("用户退出");
		}
	}

	private void Parse_Cardno(CommandReturn comret) {

		// Return_CardNo refers to the same array as Return_RecvData; nothing is copied.
		if (comret.Return_RecvData != null) {
			comret.Return_CardNo = comret.Return_RecvData;
			logger.debug("card no length=" + comret.Return_CardNo.length);
		}
	}

	private void Parse_Cash(CommandReturn comret) {
		if (comret.Return_RecvData != null) {
			comret.Return_Cash = comret.Return_RecvData;
			logger.debug("用户输入金额"
					+ Util.BinToHex(comret.Return_Cash, 0,
							comret.Return_Cash.length));
		}
	}

	/**
	 * Data layout: for Oper 2 or 3, a length-prefixed card number; then a length-prefixed track
	 * ciphertext. For any nonzero Oper, a PIN follows that fills everything except the final 26
	 * bytes. The frame ends with an 8-byte PSAM number, a 10-byte terminal serial and an 8-byte
	 * MAC. Whenever a section would run past the end, the method returns early and later fields
	 * stay unset.
	 */
	private void Parse_ConOper(int Oper, byte[] datas, CommandReturn comret) {
		int dataindex = 0;
		if (datas != null) {

			int datalen = datas.length;
			if (Oper == 2 || Oper == 3) {
				int bankcardlen = Util.UnB(datas[0]);
				// A card-number length too large for the data aborts the parse before anything is
				// stored.
				if (bankcardlen + 1 > datalen) {
					return;
				}
				if (bankcardlen != 0) {
					comret.Return_CardNo = new byte[bankcardlen];
					System.arraycopy(datas, 1, comret.Return_CardNo, 0,
							bankcardlen);
					dataindex = bankcardlen + 1;
					logger.debug("输入卡号长度：" + bankcardlen);
				} else
					dataindex = 1;
			}
			int tracklen = Util.UnB(datas[dataindex++]);
			if (tracklen + dataindex > datalen) {
				return;
			}
			if (tracklen != 0) {
				comret.Return_PSAMTrack = new byte[tracklen];
				System.arraycopy(datas, dataindex, comret.Return_PSAMTrack, 0,
						tracklen);
				dataindex += tracklen;
				logger.debug("磁道密文："
						+ Util.BinToHex(comret.Return_PSAMTrack, 0, tracklen));
			}
			if (Oper != 0) {
				// 26 is 8 + 10 + 8, the three fixed fields after the PIN. Example: 60 bytes with
				// Oper 1 and a 16-byte track put dataindex at 17, so pinlen = 60 - 17 - 26 = 17.
				// The PSAM number then sits at 34, the serial at 42 and the MAC at 52–59.
				int pinlen = datalen - dataindex - 26;

				if (dataindex + pinlen > datalen) {
					return;
				}
				// A short frame makes pinlen zero or negative; the PIN is then skipped and parsing
				// goes on at the same index.
				if (pinlen > 0) {
					comret.Return_PSAMPIN = new byte[pinlen];
					System.arraycopy(datas, dataindex, comret.Return_PSAMPIN, 0,
							pinlen);
					dataindex += pinlen;
					logger.debug("密码长度：" + pinlen);
				}
			}
			if (dataindex + 8 > datalen)
				return;
			comret.Return_PSAMNo = new byte[8];
			System.arraycopy(datas, dataindex, comret.Return_PSAMNo, 0, 8);
			dataindex += 8;
			logger.debug("PSAM卡号："
					+ Util.BinToHex(comret.Return_PSAMNo, 0, 8));
			if (dataindex + 10 > datalen)
				return;
			comret.Return_TerSerialNo = new byte[10];
			System.arraycopy(datas, dataindex, comret.Return_TerSerialNo, 0, 10);
			dataindex += 10;
			logger.debug("终端序列号："
					+ Util.BinToHex(comret.Return_TerSerialNo, 0, 10));

			if (dataindex + 8 > datalen)
				return;
			comret.Return_PSAMMAC = new byte[8];
			System.arraycopy(datas, dataindex, comret.Return_PSAMMAC, 0, 8);
			dataindex += 8;
			logger.debug("MAC：" + Util.BinToHex(comret.Return_PSAMMAC, 0, 8));
		}
	}

	/**
	 * The last 8 bytes are the PAN and everything before them is track ciphertext. Example: 40
	 * bytes give a 32-byte track and an 8-byte PAN. Frames shorter than 8 bytes are ignored.
	 */
	private void Parse_DES(byte[] datas, CommandReturn comret) {
		if (datas != null && datas.length >= 8) {
			comret.Return_PSAMTrack = new byte[datas.length - 8];
			System.arraycopy(datas, 0, comret.Return_PSAMTrack, 0,
					datas.length - 8);
			logger.debug("磁道密文="
					+ Util.BinToHex(comret.Return_PSAMTrack, 0,
							comret.Return_PSAMTrack.length));
			comret.Return_PAN = new byte[8];
			System.arraycopy(datas, datas.length - 8, comret.Return_PAN, 0, 8);
			logger.debug("PAN length=" + comret.Return_PAN.length);
		}
	}

	private void Parse_GetDataEnc(CommandReturn comret) {
		if (comret.Return_RecvData != null) {
			comret.Return_DataEnc = comret.Return_RecvData;
			logger.debug("返回的DataEnc:"
					+ Util.BinToHex(comret.Return_DataEnc, 0,
							comret.Return_DataEnc.length));
		}
	}

	private void Parse_GetMAC(CommandReturn comret) {
		if (comret.Return_RecvData != null) {
			comret.Return_PSAMMAC = comret.Return_RecvData;
			logger.debug("返回的MAC:"
					+ Util.BinToHex(comret.Return_PSAMMAC, 0,
							comret.Return_PSAMMAC.length));
		}
	}

	private void Parse_PIN(byte[] data, CommandReturn comret) {
		if (data != null) {
			comret.Return_PSAMPIN = data;
			logger.debug("返回的PIN长度:" + data.length);
		}
	}

	/**
	 * Layout: bytes 0–7 are the PSAM number and bytes 8–17 the terminal serial. Byte 18 is a
	 * version length, and the version text starts at byte 19. Example: 24 bytes with 5 at index 18
	 * give a version from bytes 19–23. Return_TerVersion is non-null only when the full version
	 * fits, because that path returns before the final reset.
	 */
	private void Parse_PSAMExtNo(CommandReturn comret) {

		if (comret.Return_RecvData != null) {
			if (comret.Return_RecvData.length < 8) {
				comret.Return_PSAMNo = null;
				comret.Return_TerSerialNo = null;
			} else {
				comret.Return_PSAMNo = new byte[8];
				System.arraycopy(comret.Return_RecvData, 0,
						comret.Return_PSAMNo, 0, 8);
				logger.debug("PSAM卡号="
						+ Util.BinToHex(comret.Return_PSAMNo, 0, 8));
				if (comret.Return_RecvData.length < 18)
					comret.Return_TerSerialNo = null;
				else {
					comret.Return_TerSerialNo = new byte[10];
					System.arraycopy(comret.Return_RecvData, 8,
							comret.Return_TerSerialNo, 0, 10);
					logger.debug("   终端ID="
							+ Util.BinToHex(comret.Return_TerSerialNo, 0, 10));
					if (comret.Return_RecvData.length > 18) {
						int iVersionLen = Util
								.UnB(comret.Return_RecvData[18]);
						if (iVersionLen != 0
								&& 19 + iVersionLen <= comret.Return_RecvData.length) {
							comret.Return_TerVersion = new byte[iVersionLen];
							System.arraycopy(comret.Return_RecvData, 19,
									comret.Return_TerVersion, 0, iVersionLen);
							logger.debug("    版本信息="
									+ Util.BytesToString(comret.Return_TerVersion,
											0, comret.Return_TerVersion.length));
							return;
						}
					}
				}
			}
			comret.Return_TerVersion = null;
		}
	}

	/**
	 * Same first 18 bytes as Parse_PSAMExtNo but with no version field. Frames of 8 to 17 bytes
	 * yield only the PSAM number.
	 */
	private void Parse_PSAMNo(CommandReturn comret) {
		if (comret.Return_RecvData == null
				|| comret.Return_RecvData.length < 8) {

			comret.Return_PSAMNo = null;
			comret.Return_TerSerialNo = null;

		} else {
			byte[] no = new byte[8];
			byte[] TerSerialNo = new byte[10];
			System.arraycopy(comret.Return_RecvData, 0, no, 0, 8);
			comret.Return_PSAMNo = no;
			logger.debug("返回卡号："
					+ Util.BinToHex(comret.Return_PSAMNo, 0,
							comret.Return_PSAMNo.length));
			if (comret.Return_RecvData.length < 18)
				comret.Return_TerSerialNo = null;
			else {
				System.arraycopy(comret.Return_RecvData, 8, TerSerialNo, 0, 10);
				comret.Return_TerSerialNo = TerSerialNo;
				logger.debug("返回终端号："
						+ Util.BinToHex(comret.Return_TerSerialNo, 0,
								comret.Return_TerSerialNo.length));
			}
		}
	}

	/**
	 * Reply frame layout used by the helpers: bytes 0–1 are a length field, byte 2 the version,
	 * bytes 3–4 the command, byte 5 the result, and bytes 6–7 the data length. Data starts at byte
	 * 8, and a 4-byte MAC ends the frame when a key is set. The frame needs at least 6 bytes or
	 * the header reads go out of range.
	 */
	private void Parse_Preliminary(byte[] datas, CommandReturn comret) {
		comret.Return_Version = Parse_ReturnVersion(datas);
		comret.Return_Cmd = Parse_ReturnCmd(datas);
		comret.Return_Result = Parse_ReturnResult(datas);
		comret.Return_RecvData = Parse_ReturnData(datas);
		comret.Return_CheckValue = Parse_ReturnCheck(datas);
		String Cmd = TypeConversion.byte2hex(comret.Return_Cmd);
		// A failed MAC check turns the result into 0xFE (read as -2 by signed comparisons), except
		// for command 0200, which keeps the result the device reported.
		if (!Parse_VerifyResult(datas, check_key)) {
			if (!Cmd.equals("0200")) {
				logger.debug("校验不对返回 FE");
				comret.Return_Result = (byte) 0xFE;
			}
		}
	}

	private void Parse_Random(byte[] data, CommandReturn comret) {
		if (data != null) {
			comret.Return_PSAMRandom = data;
			logger.debug("返回随机数："
					+ Util.BinToHex(this.comret.Return_PSAMRandom, 0,
							this.comret.Return_PSAMRandom.length));
		}
	}

	/**
	 * The parser is chosen from the command code echoed in the reply, not from what was sent.
	 * Replies with an unlisted code keep only their header fields.
	 */
	private void Parse_ReTrans(int Oper, CommandReturn comret) {
		byte[] Cmd = comret.Return_Cmd;
		if (comret.Return_RecvData != null) {
			if (Arrays.equals(Cmd, Trans_cmd.CMD_PSAMNO)) {
				Parse_PSAMNo(comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_PSAMRANDOM)) {
				Parse_Random(comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_PIN)) {
				Parse_PIN(comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_MAC)) {
				Parse_GetMAC(comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_DES)) {
				Parse_DES(comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_CONOPER)) {
				Parse_ConOper(Oper, comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_EXTPSAMNO)) {
				Parse_PSAMExtNo(comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_EXTCONOPER)) {
				Parse_ConOper(Oper, comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_GETVT)) {
				Parse_VT(comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_EXTCTRLCONOPER)) {
				parse_ExtCtrlOper(Oper, comret.Return_RecvData, comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_CARDNO)) {
				Parse_Cardno(comret);
			} else if (Arrays.equals(Cmd, Trans_cmd.CMD_CARD)) {
				Parse_Track(comret.Return_RecvData, comret);
			}
		}
	}

	/**
	 * Offset = big-endian value of bytes 0–1 minus 2. Example: 0x00 0x14 gives 18, so the check
	 * value is bytes 18–21 and needs at least 22 bytes. If it falls out of range, the freshly
	 * allocated all-zero 4-byte array is returned; without a key the result is null.
	 */
	private byte[] Parse_ReturnCheck(byte[] datas) {
		byte[] check = null;
		if (check_key != null) {
			check = new byte[4];
			int length = (Util.UnB(datas[0]) << 8) + Util.UnB(datas[1]) - 2;
			if (length >= 0 && length + 4 <= datas.length) {
				System.arraycopy(datas, length, check, 0, 4);
			}
		}
		return check;
	}

	private byte[] Parse_ReturnCmd(byte[] datas) {

		byte[] cmd = new byte[2];
		System.arraycopy(datas, 3, cmd, 0, 2);

		return cmd;
	}

	/**
	 * The data length is big-endian in bytes 6–7. Example: 0x00 0x05 copies bytes 8–12. A zero
	 * length, a frame too short for the length, or one under 8 bytes gives null.
	 */
	private byte[] Parse_ReturnData(byte[] datas) {
		byte[] dataOut = null;
		if (datas.length < 8) {
			return null;
		}
		int len = (Util.UnB(datas[6]) << 8) + Util.UnB(datas[7]);
		if (len != 0 && 8 + len <= datas.length) {
			dataOut = new byte[len];
			System.arraycopy(datas, 8, dataOut, 0, len);
		}
		return dataOut;
	}

	private byte Parse_ReturnResult(byte[] datas) {

		return datas[5];
	}

	private byte Parse_ReturnVersion(byte[] datas) {
		return datas[2];
	}

	/**
	 * The first byte is the order code and the rest is passthrough data. A one-byte frame gives an
	 * empty data array.
	 */
	private void Parse_ThroughOrders(byte[] data, CommandReturn comret) {
		if (data == null || data.length == 0) {
			return;
		}
		logger.debug("data" + Util.BinToHex(data, 0, data.length));
		comret.Return_Order = data[0];
		comret.Return_ThroughDate = new byte[data.length - 1];
		System.arraycopy(data, 1, comret.Return_ThroughDate, 0,
				data.length - 1);

	}

	/**
	 * The last 8 bytes are the PAN. The bytes before them are split on 0xFF (-1) separators: the
	 * first run goes up to the first 0xFF, separator bytes are skipped, and the second run goes up
	 * to the next 0xFF or the PAN. Example: 10 bytes, 0xFF, 30 bytes, PAN gives a 10-byte Track2
	 * and a 30-byte Track3.
	 */
	private void Parse_Track(byte[] datas, CommandReturn comret) {
		if (datas != null && datas.length >= 8) {
			comret.Return_PAN = new byte[8];
			System.arraycopy(datas, datas.length - 8, comret.Return_PAN, 0, 8);
			logger.debug("PAN长度：" + comret.Return_PAN.length);

			byte[] track2, track3;
			track3 = null;
			int i = 0, j = datas.length - 8;
			while (i < j) {
				if (datas[i] == -1)
					break;
				i++;
			}
			track2 = new byte[i];
			System.arraycopy(datas, 0, track2, 0, i);

			while (i < j) {        
				if (datas[i] != -1)  
					break;
				i++;
			}

			int h = i;
			while (i < j) {
				if (datas[i] == -1)
					break; 
				i++;
			}

			int len = i - h;
			if (len != 0) {
				track3 = new byte[len];
				System.arraycopy(datas, h, track3, 0, len);
			}
			// A first run of 21 bytes or more is stored as Track3 instead of Track2. A non-empty
			// second run then overwrites Track3.
			if (track2.length >= 21) {
				comret.Return_Track3 = track2;
				logger.debug("三磁道数据长度：" + comret.Return_Track3.length);
			} else  {
				comret.Return_Track2 = track2;
				logger.debug("二磁道数据长度：" + comret.Return_Track2.length);
			}

			if (track3 != null) {
				comret.Return_Track3 = track3;
				logger.debug("三磁道数据长度：" + comret.Return_Track3.length);
			}

		}
	}

	/**
	 * Same 0xFF splitting as Parse_Track, but the whole array is track data with no trailing PAN.
	 * parse_ExtCtrlOper uses it when the flag marks the tracks as plain.
	 */
	private void Parse_TrackNoPan(byte[] datas, CommandReturn comret) {
		if (datas != null) {
			byte[] track2, track3;
			track3 = null;
			int i = 0, j = datas.length;
			while (i < j) {
				if (datas[i] == -1)
					break;
				i++;
			}
			track2 = new byte[i];
			System.arraycopy(datas, 0, track2, 0, i);

			while (i < j) {
				if (datas[i] != -1)
					break;
				i++;
			}

			int h = i;
			while (i < j) {
				if (datas[i] == -1)
					break;
				i++;
			}

			int len = i - h;
			if (len != 0) {
				track3 = new byte[len];
				System.arraycopy(datas, h, track3, 0, len);
			}
			if (track2.length >= 21) {
				comret.Return_Track3 = track2;
				logger.debug("三磁道数据长度：" + comret.Return_Track3.length);
			} else  {
				comret.Return_Track2 = track2;
				logger.debug("二磁道数据长度：" + comret.Return_Track2.length);
			}

			if (track3 != null) {
				comret.Return_Track3 = track3;
				logger.debug("三磁道数据长度：" + comret.Return_Track3.length);
			}

		}
	}

	private void Parse_UserInput(CommandReturn comret) {
		if (comret.Return_RecvData != null) {
			comret.Return_Userinput = comret.Return_RecvData;
			logger.debug("用户输入"
					+ Util.BinToHex(comret.Return_Userinput, 0,
							comret.Return_Userinput.length));
		}
	}

	/**
	 * Two length-prefixed fields, vendor then terminal ID. Example: [3,a,b,c,2,x,y] gives vendor
	 * abc and ID xy. A zero length leaves that field unset, and running out of bytes stops the
	 * parse.
	 */
	private void Parse_VT(byte[] data, CommandReturn comret) {
		int dataindex = 0;
		if (data != null) {
			int len = Util.UnB(data[dataindex++]);
			if (dataindex + len > data.length) {
				return;
			}
			if (len != 0) {
				comret.Return_Vendor = new byte[len];
				System.arraycopy(data, dataindex, comret.Return_Vendor, 0, len);
				dataindex += len;
				logger.debug("return vendor="
						+ Util.BinToHex(comret.Return_Vendor, 0,
								comret.Return_Vendor.length));

			}
			if (dataindex >= data.length) {
				return;
			}
			len = Util.UnB(data[dataindex++]);
			if (dataindex + len > data.length) {
				return;
			}
			if (len != 0) {
				comret.Return_TerID = new byte[len];
				System.arraycopy(data, dataindex, comret.Return_TerID, 0, len);
				logger.debug("ter id="
						+ Util.BinToHex(comret.Return_TerID, 0,
								comret.Return_TerID.length));

			}

		} else {
			comret.Return_Vendor = null;
			comret.Return_TerID = null;
		}
	}

	/**
	 * The MAC is computed over bytes 2 through length-5, which skips the 2-byte length prefix and
	 * the 4-byte trailing MAC. Example: a 20-byte frame hashes bytes 2–15 and compares the result
	 * with bytes 16–19. With no key the frame always passes. If Checkmac throws, OnKeyError fires
	 * and the check fails.
	 */
	private boolean Parse_VerifyResult(byte[] recv, byte[] key1) {
		boolean check = false;
		if (key1 == null) {
			check = true;
		} else {
			byte[] mac = new byte[4];
			System.arraycopy(recv, recv.length - 4, mac, 0, 4);
			byte[] data = new byte[recv.length - 6];
			System.arraycopy(recv, 2, data, 0, recv.length - 6);
			try {
				check = Arrays.equals(mac, DESede.Checkmac(data, key1));
			} catch (Exception e) {
				listener.OnKeyError();
				e.printStackTrace();
			}

		}
		return check;
	}

	/**
	 * Converts the text to GB2312 bytes. The low nibble of the first byte is shifted high and
	 * merged with the low nibble of the second byte, and the second byte becomes the count of
	 * remaining bytes. Example: "12AB" becomes 0x12 0x02 0x41 0x42. The text must encode to at
	 * least 2 bytes. The count is cast to byte, so only its low eight bits survive.
	 */
	public static byte[] SetFlagData(String s) {
		byte[] originalData = null;
		try {
			originalData = s.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] flagData = new byte[originalData.length];
		flagData[0] = (byte) ((originalData[0] << 4) | (originalData[1] & 0x0F));
		flagData[1] = (byte) (originalData.length - 2);
		System.arraycopy(originalData, 2, flagData, 2, originalData.length - 2);
		return flagData;
	}

	/**
	 * Sends one print packet. rowFlag and pages tell the device which packet of how many this is.
	 * The wait is the caller's timeout plus 3 seconds; a timeout of 10 waits 13000 ms.
	 */
	private CommandReturn Set_PtrData(int rowFlag, int pages, int prtamount,
			byte[] data, int timeout) {
		comm_connect();
		comm_sendcmd(CMD.RQUEST_PRTDATA(rowFlag, pages, prtamount, data));
		comret = new CommandReturn();
		int timeouts = (timeout + 3) * 1000;
		try {

			byte[] recvdata = com_recv(timeouts);
			if (phoneParameter.getLastreading().equals("0")) {

				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {

				Parse_Preliminary(recvdata, comret);
			}

			else {

				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Sets result 1 and fires OnTimeout. It is reached when com_recv throws IOException, and from
	 * updateHomeScreen also when the read returns null.
	 */
	private void Timeout_error(CommandReturn comret) {
		if (comret != null) {
			comret.Return_Result = RESULT_TIMEOUT;
			listener.OnTimeout();
			logger.debug("返回结果" + Util.toHex(comret.Return_Result));
			logger.error("命令处理超时");

		}
	}

	/**
	 * True when the command bytes are 0x09 0x07 and the result byte equals RESULT_EXIT (10).
	 */
	private boolean check_exit(byte[] recvdata) {
		if (recvdata[3] == 0x09 && recvdata[4] == 0x07 && recvdata[5] == RESULT_EXIT) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the reading flag only when Lastreading is "0". If read throws, the flag is never
	 * cleared here, which is why the callers clear it in their catch blocks. The returned frame is
	 * also kept in recv.
	 */
	private byte[] com_recv(int timeout) throws UserExitException, IOException {

		try {

			if (phoneParameter.getLastreading().equals("0")) {
				command.in.setReading(true);
			}
			recv = command.read(timeout);

			if (phoneParameter.getLastreading().equals("0")) {
				command.in.setReading(false);
			}

		} catch (UserExitException Ex) {
			throw Ex;
		} catch (IOException Ioe) {
			throw Ioe;
		}

		return recv;
	}

	/**
	 * Tunes the FSK frequency and connects using phoneParameter. A failed connect only fires
	 * OnConnectErr; nothing is rethrown, so the calling command still goes on to send and read.
	 */
	private void comm_connect() {

		try {
			logger.debug("phoneParameter is" + phoneParameter);
			command.setfskFrequency(phoneParameter);
			command.connect(8000, false, phoneParameter);
			if (phoneParameter.getLastreading().equals("0")) {
				command.in.setReading(true);
			}

		} catch (IOException e) {
			listener.OnConnectErr();
			e.printStackTrace();
		}
	}

	/**
	 * With a key set, the frame written is the one calmac returns. If calmac throws, OnKeyError
	 * fires and nothing is written for this command.
	 */
	private void comm_sendcmd(byte[] data) {
		if (phoneParameter.getLastreading().equals("0")) {
			command.in.setReading(true);
		}
		if (check_key != null) {
			try {
				byte[] cmd = DESede.calmac(data, check_key);

				command.write(cmd);
			} catch (Exception e) {
				listener.OnKeyError();
				logger.error("input key error");
			}
		} else {
			command.write(data);
		}
	}

	/**
	 * Reapplies the ringer mode and music volume that setAudioVolume saved under Config.
	 * ReleaseDevice calls it only while audioSaved is true.
	 */
	private void getAudioVolume() {
		SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(
				context);
		int audioMode = Integer.valueOf(sharedPreferencesUtils
				.getConfigString("Config", "AudioMode"));
		audioManager.setRingerMode(audioMode);
		int audioVolume = Integer.valueOf(sharedPreferencesUtils
				.getConfigString("Config", "AudioVolume"));
		audioManager.setStreamVolume(audioManager.STREAM_MUSIC, audioVolume, 0);
	}

	/**
	 * Seeds the table with init() when it holds no rows, then returns the first row matching the
	 * model number, or null.
	 */
	private DBParameter getphoneParameter(String modelnumber) {
		DBParameter dbParameter = null;
		HashMap<String, String> condition = new HashMap<String, String>();
		condition.put("modelnumber=", modelnumber);
		logger.debug("手机型号:" + modelnumber);
		dboperator = DBManager.GetInstance(context);
		List<DBParameter> list = dboperator.queryDBParameterList(null);
		logger.debug("数据库总记录数" + list.size());
		if (list.size() == 0) {
			dboperator.init();
		}
		List<DBParameter> dbParameter2 = dboperator
				.queryDBParameterList(condition);
		if (dbParameter2 != null && dbParameter2.size() > 0) {
			dbParameter = dbParameter2.get(0);
		}

		return dbParameter;
	}

	/**
	 * Waits up to 5000 ms. Result byte 0x80 means accepted and any other frame means refused; the
	 * result byte is read directly, without a MAC check. Ack_Recv keeps the frame so callers can
	 * parse a refusal. A user exit and an IOException map to check_exit and check_timeout.
	 */
	private AckData isAcceptSuccess() {
		AckData ackdata = new AckData(this);
		try {
			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			ackdata.Ack_Recv = recvdata;
			if (recvdata == null) {
				logger.error("recv ack null");
				ackdata.AckOK = check_false;
			} else {
				if ((Parse_ReturnResult(recvdata)) == (byte) 0x80) {
					logger.error("recv ack ok");
					ackdata.AckOK = check_success;
				} else {
					logger.error("recv ack false");
					ackdata.AckOK = check_false;
				}
			}
		} catch (UserExitException Ex) {
			ackdata.AckOK = check_exit;
		} catch (IOException Ioe) {
			ackdata.AckOK = check_timeout;
		}
		return ackdata;

	}

	/**
	 * The first byte is a flag. For Oper 2 or 3, a length-prefixed card number follows. Bit 0x08
	 * adds an encrypted card number. Bit 0x20 marks plain track data, parsed by Parse_TrackNoPan;
	 * otherwise the track is stored as ciphertext. Unlike Parse_ConOper, every field here carries
	 * a length prefix.
	 */
	private void parse_ExtCtrlOper(int Oper, byte[] datas, CommandReturn comret) {
		int dataindex = 0;

		if (datas != null) {
			int datalen = datas.length;
			byte cmd = datas[dataindex++];
			if (Oper == 2 || Oper == 3) {
				int bankcardlen = Util.UnB(datas[dataindex++]);
				if (bankcardlen + dataindex > datalen) {
					return;
				}
				if (bankcardlen != 0) {
					comret.Return_CardNo = new byte[bankcardlen];
					System.arraycopy(datas, dataindex, comret.Return_CardNo, 0,
							bankcardlen);
					dataindex += bankcardlen;
					logger.debug("输入卡号长度：" + bankcardlen);
				}
			}
			// Example: a flag of 0x28 has both bits set, so it yields an encrypted card number and
			// plain tracks.
			if ((cmd & 0x08) == 0x08) {
				int bankcardlen = Util.UnB(datas[dataindex++]);
				if (bankcardlen + dataindex > datalen) {
					return;
				}
				if (bankcardlen != 0) {
					comret.Return_ENCCardNo = new byte[bankcardlen];
					System.arraycopy(datas, dataindex,
							comret.Return_ENCCardNo, 0, bankcardlen);
					dataindex += bankcardlen;
					logger.debug("卡号密文："
							+ Util.BinToHex(comret.Return_ENCCardNo, 0,
									bankcardlen));
				}
			}
			if ((cmd & 0x20) == 0x20) {
				int tracklen = Util.UnB(datas[dataindex++]);
				if (tracklen + dataindex > datalen) {
					return;
				}
				if (tracklen != 0) {
					byte[] track = new byte[tracklen];
					System.arraycopy(datas, dataindex, track, 0, tracklen);
					dataindex += tracklen;
					Parse_TrackNoPan(track, comret);
				}
			} else {
				int tracklen = Util.UnB(datas[dataindex++]);
				if (tracklen + dataindex > datalen) {
					return;
				}
				if (tracklen != 0) {
					comret.Return_PSAMTrack = new byte[tracklen];
					System.arraycopy(datas, dataindex, comret.Return_PSAMTrack,
							0, tracklen);
					dataindex += tracklen;
					logger.debug("磁道密文："
							+ Util.BinToHex(comret.Return_PSAMTrack, 0,
									tracklen));
				}
			}
			if (Oper != 0) {
				int pinlen = Util.UnB(datas[dataindex++]);
				if (pinlen + dataindex > datalen) {
					return;
				}
				if (pinlen != 0) {
					comret.Return_PSAMPIN = new byte[pinlen];
					System.arraycopy(datas, dataindex, comret.Return_PSAMPIN, 0,
							pinlen);
					dataindex += pinlen;
					logger.debug("密码长度：" + pinlen);
				}
			}
			// These three fields are the PSAM number, the terminal serial and the MAC, each with
			// its own length byte.
			int pinlen = Util.UnB(datas[dataindex++]);
			if (pinlen + dataindex > datalen) {
				return;
			}
			if (pinlen != 0) {
				comret.Return_PSAMNo = new byte[pinlen];
				System.arraycopy(datas, dataindex, comret.Return_PSAMNo, 0,
						pinlen);
				dataindex += pinlen;
				logger.debug("PSAM卡号："
						+ Util.BinToHex(comret.Return_PSAMNo, 0, pinlen));
			}

			pinlen = Util.UnB(datas[dataindex++]);
			if (pinlen + dataindex > datalen) {
				return;
			}

			if (pinlen != 0) {
				comret.Return_TerSerialNo = new byte[pinlen];
				System.arraycopy(datas, dataindex, comret.Return_TerSerialNo, 0,
						pinlen);
				dataindex += pinlen;
				logger.debug("终端序列号："
						+ Util.BinToHex(comret.Return_TerSerialNo, 0, pinlen));
			}
			pinlen = Util.UnB(datas[dataindex++]);
			// The MAC must end exactly at the last byte. Any leftover or missing bytes drop the
			// MAC and leave Return_PSAMMAC unset.
			if (pinlen + dataindex != datalen) {
				return;
			}
			if (pinlen != 0) {
				comret.Return_PSAMMAC = new byte[pinlen];
				System.arraycopy(datas, dataindex, comret.Return_PSAMMAC, 0,
						pinlen);
				logger.debug("MAC："
						+ Util.BinToHex(comret.Return_PSAMMAC, 0, pinlen));
			}
		}

	}

	/**
	 * The original ringer mode and volume are saved only while audioSaved is false. Later calls
	 * from Get_MAC, Get_PsamNo and others therefore do not overwrite the values ReleaseDevice
	 * restores. The ringer is then forced to normal and music volume set to a percentage of its
	 * maximum.
	 */
	private void setAudioVolume() {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		logger.error("getRingerMode" + audioManager.getRingerMode());
		SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(
				context);
		if (!audioSaved)
			sharedPreferencesUtils.setConfigString("Config", "AudioMode",
					audioManager.getRingerMode() + "");
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		logger.error("getStreamVolume"
				+ audioManager.getStreamVolume(audioManager.STREAM_MUSIC));
		if (!audioSaved)
			sharedPreferencesUtils.setConfigString("Config", "AudioVolume",
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
		audioSaved = true;
		int max = audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC);
		// Defaults to 85 percent. When dbParameter is null or its value is not a number, the
		// exception is caught and 85 stays. Example: a maximum of 15 gives 15*85/100 = 12 after
		// integer division.
		int volume = 85;
		if (phoneParameter != null) {
			try {
				volume = Integer.valueOf(dbParameter.getStreamVolume());
			} catch (Exception e) {
			}

		}
		int volumeflags = 0;
		if (dbParameter != null) {
			try {
				volumeflags = Integer.valueOf(dbParameter
						.getStreamVolumeflags());
				logger.debug("getStreamVolumeflags:" + volumeflags);
			} catch (Exception e) {
			}

		}
		audioManager.setStreamVolume(audioManager.STREAM_MUSIC, max * volume
				/ 100, volumeflags);
	}

	/**
	 * Sends once and waits for the acknowledgement. It resends a single time only when the
	 * acknowledgement came back missing or refused (check_false); a timeout or user exit is
	 * returned without a retry.
	 */
	private AckData waitACK(byte[] SendData) {
		AckData ackdata = new AckData(this);
		comm_sendcmd(SendData);
		ackdata = isAcceptSuccess();
		if (ackdata.AckOK == check_false) {
			logger.error("send again");
			comm_sendcmd(SendData);
			ackdata = isAcceptSuccess();
		}
		return ackdata;
	}
	/**
	 * Two-phase command. After a positive acknowledgement it waits holdtiming plus 3 seconds for
	 * the final reply; holdtiming 30 waits 33000 ms. A refusal with a frame is parsed so the
	 * device's result code reaches the caller. A refusal without a frame is reported as -1.
	 */
	public CommandReturn Cmd_Display(byte[] str, int holdtiming) {
		AckData ackdata = new AckData(this);
		comm_connect();
		comret = new CommandReturn();
		ackdata = waitACK(CMD.RQUEST_DISPLAY(str, holdtiming));
		if (ackdata.AckOK == check_timeout) {
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
		} else if (ackdata.AckOK == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.error("USER EXIT");
		} else {
			if (ackdata.AckOK == check_false) {
				if (ackdata.Ack_Recv == null) {
					comret.Return_Result = RESULT_CRCERR;
					listener.OnCheckCRCErr();
					logger.error("应答信息校验和错误");
				} else {
					Parse_Preliminary(ackdata.Ack_Recv, comret);
					logger.debug("应答信息错误，应答结果为"
							+ Util.toHex(comret.Return_Result));
				}
			}

			else {
				logger.debug("收到了应答");
				int timeout = (holdtiming + 3) * 1000;

				try {
					byte[] recvdata = com_recv(timeout);
					if (recvdata != null) {
						Parse_Preliminary(recvdata, comret);
						logger.debug("回显结果" + Util.toHex(comret.Return_Result));
					}

					else {
						CRC_error(comret);
					}
				} catch (UserExitException Exce) {
					Exit_error(comret);
				} catch (IOException exe) {
					Timeout_error(comret);
				}
			}
		}
		return comret;
	}

	/**
	 * Same two-phase flow as Cmd_Display for a caller-built frame. It fires OnWaitingOper once the
	 * device has acknowledged.
	 */
	public CommandReturn Cmd_Transfer_WithACK(byte[] cmd, int holdtiming) {
		AckData ackdata = new AckData(this);
		comm_connect();
		comret = new CommandReturn();

		ackdata = waitACK(cmd);
		if (ackdata.AckOK == check_timeout) {
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
		}

		else if (ackdata.AckOK == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");

		} else {
			if (ackdata.AckOK == check_false) {

				if (ackdata.Ack_Recv == null) {
					comret.Return_Result = RESULT_CRCERR;
					listener.OnCheckCRCErr();
					logger.error("应答信息校验和错误");

				} else {
					Parse_Preliminary(ackdata.Ack_Recv, comret);
					logger.debug("应答信息错误，应答结果为"
							+ Util.toHex(comret.Return_Result));
				}
			}

			else {
				listener.OnWaitingOper();
				int timeout = (holdtiming + 3) * 1000;

				try {
					byte[] recvdata = com_recv(timeout);

					if (recvdata != null) {

						Parse_Preliminary(recvdata, comret);
					}

					else {
						CRC_error(comret);
					}
				} catch (UserExitException Exce) {

					Exit_error(comret);
				} catch (IOException exe) {
					Timeout_error(comret);
				}
			}
		}
		return comret;
	}

	/**
	 * Single-phase exchange: one reply is read and parsed with no acknowledgement step.
	 */
	public CommandReturn Cmd_Transfer_WithoutACK(byte[] cmd, int holdtiming) {
		comm_connect();
		comm_sendcmd(cmd);
		comret = new CommandReturn();
		int timeout = (holdtiming + 3) * 1000;
		try {
			byte[] recvdata = com_recv(timeout);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			} else
				CRC_error(comret);
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	public String Current_Ver() {
		return CurVersion;
	}

	/**
	 * OnWaitingcard fires after sending, before the read starts. The card number is extracted only
	 * when the result is 0 and data is present.
	 */
	public CommandReturn Get_CardNo(int holdtiming) {

		comm_connect();
		comm_sendcmd(CMD.RQUEST_GETCARDNO(holdtiming));
		listener.OnWaitingcard();
		comret = new CommandReturn();

		int timeout = (holdtiming + 3) * 1000;
		try {
			byte[] recvdata = com_recv(timeout);
			// With Lastreading "0" the reading flag is cleared again after the read. The catch
			// blocks clear it unconditionally, because com_recv skips its own clearing when it
			// throws.
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00) {
					Parse_Cardno(comret);
				}
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Same flow as Get_CardNo, but the data is split by Parse_Track into tracks and PAN.
	 */
	public CommandReturn Get_CardTrack(int holdtiming) {

		comm_connect();
		comm_sendcmd(CMD.RQUEST_CARD(holdtiming));
		listener.OnWaitingcard();
		comret = new CommandReturn();

		int timeout = (holdtiming + 3) * 1000;
		try {
			byte[] recvdata = com_recv(timeout);
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00) {
					Parse_Track(comret.Return_RecvData, comret);
				}
			} else
				CRC_error(comret);
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Two-phase amount entry. The amount is taken from the final reply only when its result is 0.
	 */
	public CommandReturn Get_Cash(int holdtiming) {
		AckData ackdata = new AckData(this);
		comm_connect();
		comret = new CommandReturn();

		ackdata = waitACK(CMD.RQUEST_GETCASH(holdtiming));
		if (ackdata.AckOK == check_timeout) {
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
		}

		else if (ackdata.AckOK == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.error("USER EXIT");

		} else {
			if (ackdata.AckOK == check_false) {

				if (ackdata.Ack_Recv == null) {
					comret.Return_Result = RESULT_CRCERR;
					listener.OnCheckCRCErr();
					logger.error("应答信息校验和错误");

				} else {
					Parse_Preliminary(ackdata.Ack_Recv, comret);
					logger.debug("应答信息错误，应答结果为"
							+ Util.toHex(comret.Return_Result));
				}
			}

			else {
				logger.error("收到了应答");

				listener.OnWaitingOper();
				int timeout = (holdtiming + 3) * 1000;

				try {
					byte[] recvdata = com_recv(timeout);
					if (recvdata != null) {
						Parse_Preliminary(recvdata, comret);
						if (comret.Return_RecvData != null
								&& comret.Return_Result == 0x00) {
							Parse_Cash(comret);
						}
					} else
						CRC_error(comret);
				} catch (UserExitException Exce) {
					Exit_error(comret);
				} catch (IOException exe) {
					Timeout_error(comret);
				}
			}
		}

		return comret;
	}

	/**
	 * Reapplies the audio settings before connecting and uses the fixed 5000 ms wait. Only the
	 * header fields are parsed.
	 */
	public CommandReturn Get_CheckMAC(int flag, int keyindex, byte[] key,
			byte[] data) {

		logger.debug("CheckMAC()");
		setAudioVolume();
		comm_connect();
		comm_sendcmd(CMD.RQUEST_CHECKMAC(flag, keyindex, key, data));
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回的结果：" + comret.Return_Result);

			} else
				CRC_error(comret);
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Only the header is parsed. The data and check value are just logged on success.
	 */
	public CommandReturn Get_CommBattery() {
		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_BATLEVEL);
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				if (comret.Return_Result == 0x00) {
					logger.debug("get data="
							+ Util.BinToHex(comret.Return_RecvData, 0,
									comret.Return_RecvData.length)
							+ "   get checkvalue="
							+ (comret.Return_CheckValue == null ? "null"
									: Util.BinToHex(comret.Return_CheckValue, 0,
											comret.Return_CheckValue.length)));

				}
			}

			else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}

		return comret;
	}

	/**
	 * comm_reset discards pending input before the request is sent. isDevicePresent uses this
	 * command as its probe, and the reading flag is cleared on every path.
	 */
	public CommandReturn Get_CommExit() {
		comm_reset();
		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_EXIT);
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
			} else {
				CRC_error(comret);
			}
			command.in.setReading(false);
		} catch (UserExitException Exce) {
			Exit_error(comret);
			command.in.setReading(false);
		} catch (IOException exe) {
			Timeout_error(comret);
			logger.error("time out ");
			command.in.setReading(false);
		}
		return comret;
	}

	/**
	 * Asks the device to resend its last reply. The parser follows the command code echoed in that
	 * reply and runs whatever the result byte says.
	 */
	public CommandReturn Get_CommReTrans(int oper) {
		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_RETRANS);
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}

			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				if (comret.Return_RecvData != null) {
					Parse_ReTrans(oper, comret);
				}
			}

			else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * The wait is userpin plus 3 seconds; userpin 60 waits 63000 ms. userpin is also passed into
	 * the request.
	 */
	public CommandReturn Get_ConOperator(int oper,
			byte[] identificationtrackkey, byte[] randomkey, byte[] apdukey,
			int userpin) {
		comm_connect();
		comm_sendcmd(CMD.RQUEST_ConOper(oper, identificationtrackkey,
				randomkey, apdukey, userpin));
		listener.OnWaitingOper();
		comret = new CommandReturn();

		int timeout = (userpin + 3) * 1000;
		try {

			byte[] recvdata = com_recv(timeout);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00)
					Parse_ConOper(oper, comret.Return_RecvData, comret);
			} else {
				CRC_error(comret);
			}

		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}

		return comret;
	}

	/**
	 * Uses the fixed 5000 ms wait. Encrypted data is stored only on result 0.
	 */
	public CommandReturn Get_DataEnc(int flag, int keyindex, byte[] writekey,
			byte[] enckey) {

		comm_connect();
		comm_sendcmd(CMD.RQUEST_GETDATAENC(flag, keyindex, writekey, enckey));
		comret = new CommandReturn();

		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00) {
					Parse_GetDataEnc(comret);
				}
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * The wait is userpin plus 3 seconds. The data is split into track ciphertext and the trailing
	 * 8-byte PAN.
	 */
	public CommandReturn Get_EncTrack(int flag, int keyindex, byte[] des_key,
			int userpin) {

		setAudioVolume();
		comm_connect();
		comm_sendcmd(CMD.RQUEST_GETDES(flag, keyindex, des_key, userpin));
		listener.OnWaitingcard();
		comret = new CommandReturn();

		int timeout = (userpin + 3) * 1000;

		try {

			byte[] recvdata = com_recv(timeout);

			if (recvdata != null) {

				Parse_Preliminary(recvdata, comret);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00) {
					Parse_DES(comret.Return_RecvData, comret);
				}
			} else {
				CRC_error(comret);
			}

		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}

		return comret;
	}

	/**
	 * Two-phase version of Get_ConOperator with the same data layout. The reading flag is cleared
	 * on each failure path.
	 */
	public CommandReturn Get_ExtConOperator(int oper,
			byte[] identificationtrackkey, byte[] randomkey, byte[] apdukey,
			int userpin) {
		comm_connect();
		byte[] sendbinData = CMD.RQUEST_ExtConOper(oper,
				identificationtrackkey, randomkey, apdukey, userpin);
		comret = new CommandReturn();
		AckData ackdata = waitACK(sendbinData);
		if (ackdata.AckOK == check_timeout) {
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			command.in.setReading(false);
		} else if (ackdata.AckOK == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
			command.in.setReading(false);
		} else {
			if (ackdata.AckOK == check_false) {

				if (ackdata.Ack_Recv == null) {
					comret.Return_Result = RESULT_CRCERR;
					listener.OnCheckCRCErr();
					logger.error("应答信息校验和错误");
					command.in.setReading(false);
				} else {
					Parse_Preliminary(ackdata.Ack_Recv, comret);
					logger.debug("应答信息错误，应答结果为"
							+ Util.toHex(comret.Return_Result));
					command.in.setReading(false);
				}
			}

			else {
				logger.error("收到了应答");

				listener.OnWaitingOper();
				int timeout = (userpin + 3) * 1000;
				try {
					byte[] recvdata = com_recv(timeout);
					if (recvdata != null) {
						Parse_Preliminary(recvdata, comret);
						if (comret.Return_RecvData != null
								&& comret.Return_Result == 0x00)
							Parse_ConOper(oper, comret.Return_RecvData, comret);
					} else {
						CRC_error(comret);
						command.in.setReading(false);
					}
				} catch (UserExitException Exce) {
					Exit_error(comret);
					command.in.setReading(false);
				} catch (IOException exe) {
					Timeout_error(comret);
					command.in.setReading(false);
				}
			}
		}
		return comret;
	}

	/**
	 * Two-phase command whose final reply uses the flag-driven layout of parse_ExtCtrlOper. The
	 * reading flag is cleared after the final read whatever its result.
	 */
	public CommandReturn Get_ExtCtrlConOperator(int oper, int minlength,
			int maxlength, int x, byte operform,
			byte[] identificationtrackkey, byte[] randomkey, byte[] apdukey,
			int holdtiming) {
		comm_connect();
		byte[] sendbinData = CMD.RQUEST_ExtCtrlConOper(oper, minlength,
				maxlength, x, operform, identificationtrackkey, randomkey,
				apdukey, holdtiming);
		comret = new CommandReturn();
		AckData ackdata = waitACK(sendbinData);
		if (ackdata.AckOK == check_timeout) {
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			command.in.setReading(false);
		} else if (ackdata.AckOK == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
			command.in.setReading(false);
		} else {
			if (ackdata.AckOK == check_false) {

				if (ackdata.Ack_Recv == null) {
					comret.Return_Result = RESULT_CRCERR;
					listener.OnCheckCRCErr();
					logger.error("应答信息校验和错误");
					command.in.setReading(false);
				} else {
					Parse_Preliminary(ackdata.Ack_Recv, comret);
					logger.debug("应答信息错误，应答结果为"
							+ Util.toHex(comret.Return_Result));
					command.in.setReading(false);
				}
			}

			else {
				listener.OnWaitingOper();
				int timeout = (holdtiming + 3) * 1000;
				try {
					byte[] recvdata = com_recv(timeout);
					if (recvdata != null) {
						Parse_Preliminary(recvdata, comret);
						if (comret.Return_RecvData != null
								&& comret.Return_Result == 0x00)
							parse_ExtCtrlOper(oper, comret.Return_RecvData,
									comret);

					} else {
						CRC_error(comret);
					}
					command.in.setReading(false);
				} catch (UserExitException Exce) {
					Exit_error(comret);
					command.in.setReading(false);
				} catch (IOException exe) {
					Timeout_error(comret);
					command.in.setReading(false);
				}
			}
		}
		return comret;
	}

	/**
	 * The extended PSAM reply also carries a version field. It is parsed whenever data is present,
	 * whatever the result byte.
	 */
	public CommandReturn Get_ExtPsamNo() {

		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_GEEXTTKSN);
		comret = new CommandReturn();
		try {
			byte[] recvdata = com_recv(NORMAL_TIMEOUT);

			if (recvdata != null) {
				logger.debug("recvdata data：" + Util.BinToHex(recvdata, 0, recvdata.length));

				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null) {

					Parse_PSAMExtNo(comret);

				}
			}

			else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Reapplies the audio settings first. The MAC is stored only on result 0.
	 */
	public CommandReturn Get_MAC(int flag, int keyindex, byte[] writekey,
			byte[] enckey) {

		logger.debug("getMAC()");
		setAudioVolume();
		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_GETMAC(flag, keyindex, writekey, enckey, false));
		comret = new CommandReturn();
		try {
			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00) {
					Parse_GetMAC(comret);

				}
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * OnWaitingPin fires after sending, and the wait is userpin plus 3 seconds.
	 */
	public CommandReturn Get_PIN(int flag, int keyindex, byte[] identidata,
			byte[] randomkey, byte[] pinkey, int userpin) {

		comm_connect();
		comm_sendcmd(CMD.RQUEST_GETPIN(flag, keyindex, identidata, randomkey,
				pinkey, userpin));
		listener.OnWaitingPin();
		comret = new CommandReturn();

		int timeout = (userpin + 3) * 1000;
		try {
			byte[] recvdata = com_recv(timeout);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00)
					Parse_PIN(comret.Return_RecvData, comret);

			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Reapplies the audio settings first. The PSAM number and serial are parsed whenever data is
	 * present.
	 */
	public CommandReturn Get_PsamNo() {
		logger.debug("Get_PsamNo");
		setAudioVolume();
		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_GETKSN);
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (phoneParameter.getLastreading().equals("0")) {
				command.in.setReading(false);
			}
			if (recvdata != null) {

				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null) {
					Parse_PSAMNo(comret);

				}

			}

			else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * userpin only goes into the request; the read uses the fixed 5000 ms wait.
	 */
	public CommandReturn Get_PsamRandom(int userpin) {
		comm_connect();
		comm_sendcmd(CMD.RQUEST_GETRANDOM(userpin));
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00)
					Parse_Random(comret.Return_RecvData, comret);

			} else {
				CRC_error(comret);
			}

		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	public CommandReturn Get_PtrState() {
		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_PRTSTATE);
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (phoneParameter.getLastreading().equals("0")) {
				logger.debug("非5800");
				command.in.setReading(false);
			}
			if (recvdata != null) {

				Parse_Preliminary(recvdata, comret);
			}

			else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			command.in.setReading(false);
			Exit_error(comret);
		} catch (IOException exe) {
			command.in.setReading(false);
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * Uses flag 0.
	 */
	public CommandReturn Get_RenewKey(byte[] oldkey, byte[] newkey,
			byte[] verifykey) {
		CommandReturn comret;
		comret = Get_RenewKey(0, oldkey, newkey, verifykey);
		return comret;
	}

	public CommandReturn Get_RenewKey(int flag, byte[] oldkey, byte[] newkey,
			byte[] verifykey) {

		comm_connect();

		comm_sendcmd(ICommandConstant.RQUEST_RENEWKEY(flag, oldkey, newkey, verifykey));
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	public CommandReturn Get_RenewVendorTerID(byte[] vt, byte[] verifykey) {

		comm_connect();
		comm_sendcmd(CMD.RQUEST_RENEWVT(vt, verifykey));
		comret = new CommandReturn();

		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}
		return comret;
	}

	/**
	 * The wait is overtime seconds with no extra 3 seconds. Passthrough data is parsed on result 0
	 * and also on -2, the value Parse_Preliminary sets when the MAC check fails.
	 */
	public CommandReturn Get_ThroughOrders(int safety, int model, byte[] order,
			int overtime) {
		logger.debug("透传指令");
		comm_connect();
		comm_sendcmd(CMD.RQUEST_ThroughOrders(safety, model, order, overtime));
		comret = new CommandReturn();
		int timeouts = overtime * 1000;
		try {

			byte[] recvdata = com_recv(timeouts);
			if (recvdata != null) {

				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" 
						+ comret.Return_Result);
				if (comret.Return_Result == 0x00 || comret.Return_Result == -2) {
					Parse_ThroughOrders(comret.Return_RecvData, comret);
				} else {
					logger.debug("返回错误");
				}
			}

			else {
				CRC_error(comret);
			}
		} catch (UserExitException exe) {
			Exit_error(comret);
		} catch (IOException exe) {
			exe.printStackTrace();
			Timeout_error(comret);
		}
		return comret;
	}

	public CommandReturn Get_UpdataStandby(int model, byte[] preAmble,
			int holdtiming) {

		comm_connect();

		comm_sendcmd(CMD.RQUEST_Standby(model, preAmble, holdtiming));
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}

		return comret;
	}

	/**
	 * Two-phase input request. Return_Userinput is set only when the final result is 0.
	 */
	public CommandReturn Get_UserInput(int model, int index, int minlen,
			int maxlen, byte[] prompt, byte[] defaultstring, int holdtiming) {

		comm_connect();

		AckData ackdata = new AckData(this);
		comret = new CommandReturn();

		ackdata = waitACK(CMD.RQUEST_USERINPUT(model, index, minlen, maxlen,
				prompt, defaultstring, holdtiming));
		if (ackdata.AckOK == check_timeout) {
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
		}

		else if (ackdata.AckOK == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");

		} else {
			if (ackdata.AckOK == check_false) {

				if (ackdata.Ack_Recv == null) {
					comret.Return_Result = RESULT_CRCERR;
					listener.OnCheckCRCErr();
					logger.error("应答信息校验和错误");
				} else {
					Parse_Preliminary(ackdata.Ack_Recv, comret);
					logger.debug("应答信息错误，应答结果为"
							+ Util.toHex(comret.Return_Result));
				}
			}

			else {
				logger.error("收到了应答");

				listener.OnWaitingOper();
				int timeout = (holdtiming + 3) * 1000;

				try {
					byte[] recvdata = com_recv(timeout);
					if (recvdata != null) {
						Parse_Preliminary(recvdata, comret);
						if (comret.Return_RecvData != null
								&& comret.Return_Result == 0x00) {
							Parse_UserInput(comret);
						}
					} else
						CRC_error(comret);
				} catch (UserExitException Exce) {
					Exit_error(comret);
				} catch (IOException exe) {
					Timeout_error(comret);
				}
			}
		}
		return comret;
	}

	public CommandReturn Get_VendorTerID() {

		comm_connect();
		comm_sendcmd(ICommandConstant.RQUEST_VT);
		comret = new CommandReturn();
		try {

			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);

				logger.debug("返回结果：" + comret.Return_Result);
				if (comret.Return_RecvData != null
						&& comret.Return_Result == 0x00)
					Parse_VT(comret.Return_RecvData, comret);
			} else {
				CRC_error(comret);
			}
		} catch (UserExitException Exce) {
			Exit_error(comret);
		} catch (IOException exe) {
			Timeout_error(comret);
		}

		return comret;
	}

	/**
	 * A null key turns off MAC wrapping and checking for later commands.
	 */
	public void Init(byte[] key1) {
		check_key = key1;
	}

	/**
	 * Closes the connection, drops the headset receiver and restores the saved audio state once.
	 * It then resets detection, so the next isDevicePresent waits for a new state.
	 */
	public void ReleaseDevice() {
		try {
			logger.error("RELEASE DEVICE");	
			command.closeConnect(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		unregisterServiceReceiver();
		if (audioSaved) {
			getAudioVolume();
			audioSaved = false;
		}
		DeviceDetectState = 0;

	}

	public CommandReturn Set_CloseTimeReset(int times) {



		return comret;
	}

	public CommandReturn Set_FSKParameter(boolean FSKInverted, boolean pinstype) {


		return comret;
	}

	public CommandReturn Set_InfoRenew(int flag, byte[] data) {


		return comret;
	}

	/**
	 * Sends one packet when everything fits under 400 bytes, else packets 1 of 2 and 2 of 2. The
	 * second is sent only when the first returns 0. If encoding fails, nothing is sent and the
	 * result is -9.
	 */
	public CommandReturn Set_PtrData(int prtamount, String[] prtdata,
			int timeout) {
		CommandReturn comret;
		comret = new CommandReturn();
		boolean result = EncodeData(prtamount, prtdata);
		if (result) {

			if (prtdatasum == 0) {
				comret = Set_PtrData(1, 1, CommandController.prtamount,
						printdata1, timeout);
			} else if (prtdatasum == 1) {
				comret = Set_PtrData(1, 2, CommandController.prtamount, printdata1,
						timeout);
				if (comret.Return_Result == 0x00)
					comret = Set_PtrData(2, 2, CommandController.prtamount,
							printdata2, timeout);
			}
		} else {
			logger.error("数据超长");
			comret.Return_Result = RESULT_DATALENERR;
		}
		return comret;
	}

	/**
	 * Exceptions from resetting the input stream are ignored.
	 */
	public void comm_reset() {
		try {
			logger.error("撤销上次命令");			
			command.in.reset();
		} catch (Exception e) {
		}
	}

	public CommandStateChangedListener getlistener() {
		return listener;
	}
	
	/**
	 * Polls while the state is 0, up to 41 sleeps of 50 ms, about 2 seconds. In WAITCONDETECT it
	 * probes with Get_CommExit and retries once on timeout; a result of 0 means present. Every
	 * other state, including one still at 0, counts as absent. The listener is told either way.
	 */
	public boolean isDevicePresent(){
		boolean check = false;
		
		logger.error("into device detect , device state=" + DeviceDetectState);
		int i = 0;
		while (DeviceDetectState == 0 && i <= 40) {
			i++;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if( DeviceDetectState == DEVICE_NODEVICE){
			logger.error("未检测到终端插入");			
		}
		else if (DeviceDetectState == WAITCONDETECT) {
			logger.debug("begin to test command");
			CommandReturn temp = Get_CommExit();
			if (temp.Return_Result == RESULT_TIMEOUT) {
				temp = Get_CommExit();
			}
			if (temp.Return_Result == 0x00) {
				check = true;
				logger.error("终端正常");
			} else {
				logger.error("终端不可用");
			}
			
		} 
		
		if(check)
			listener.OnDevicePresent();
		else
			listener.OnDeviceUnPresent();
		
		return check;
	}


	private HeadsetPlugReceiver serviceReceiver;
	
	/**
	 * The null check stops a second registration. unregisterServiceReceiver clears the field so
	 * registration can happen again.
	 */
	public void registerServiceReceiver() {
		if (serviceReceiver == null) {
			serviceReceiver = new HeadsetPlugReceiver(this);
			IntentFilter filter = new IntentFilter();
			
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(serviceReceiver, filter);
			logger.debug("register ServiceReceiver");
		}
	}

	public void unregisterServiceReceiver() {

		if (serviceReceiver != null) {
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
			logger.debug("unregister ServiceReceiver");
		}


	}
	
	/**
	 * Unlike the other commands, a null reply here is reported as a timeout rather than -1.
	 */
	public CommandReturn updateHomeScreen(String date, String time) {
		CommandReturn comret;
		byte[] SendData = null;
		comm_connect();	
		SendData = ICommandConstant.updateHomeScreenCommand(date,time);
		comm_sendcmd(SendData); 
		comret = new CommandReturn();
		try {
			byte[] recvdata = com_recv(NORMAL_TIMEOUT);
			if (recvdata != null) {
				Parse_Preliminary(recvdata, comret);
				logger.debug("返回结果：" + comret.Return_Result);			
			} else
				Timeout_error(comret);
		} catch (UserExitException exe) {
			Exit_error(comret);
		} catch (IOException exe) {
			exe.printStackTrace();
			Timeout_error(comret);
		}
		return comret;
	}
}
