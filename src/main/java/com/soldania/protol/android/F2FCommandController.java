/*
 * Drives a card terminal plugged into the phone's audio jack. Each public command builds a request
 * frame with ICommandConstant, connects through the shared CommandControl, writes the frame and
 * waits for a reply. The reply is decoded into a new CommandReturn, which is also kept in the
 * comret field. Some commands first wait for an acknowledgement frame whose result byte must be
 * 0x80, then wait for the final reply for the caller's timeout plus 3 seconds. Reply frames hold a
 * big-endian length in bytes 0-1, a version in byte 2, the command in bytes 3-4, the result in
 * byte 5, a big-endian data length in bytes 6-7 and the data from byte 8; once Init supplies a
 * key, outgoing frames pass through DESede.calmac and each reply is checked against its last 4
 * bytes. Audio settings come from a database row matched on the device name, and ReleaseDevice
 * restores the saved ringer mode and music volume.
 */
package com.soldania.protol.android;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.soldania.android.db.DBManager;
import com.soldania.android.db.DBParameter;
import com.soldania.android.db.PhoneParameter;
import com.soldania.android.exception.UserExitException;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.SharedPreferencesUtils;
import com.soldania.android.lib.TypeConversion;
import com.soldania.cswiper4.CommandControl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * At most one instance is reachable through the static field: GetInstance creates it and
 * ReleaseDevice drops it. Each command assigns a new CommandReturn to comret, so an object already
 * handed to a caller is not changed by later commands. The connection, the recv buffer and the
 * static print buffers are shared by all methods.
 */
public class F2FCommandController
{
	/**
	 * Set lazily by GetInstance and cleared by ReleaseDevice, so the next GetInstance after a
	 * release builds a new controller and registers its receiver again.
	 */
	private static F2FCommandController m_Instance;
	private Context context;
	/**
	 * Null means requests are written unchanged and replies are accepted without a MAC check. Once
	 * Init sets it, comm_sendcmd writes DESede.calmac output and Parse_VerifyResult checks every
	 * reply.
	 */
	public byte[] check_key = null;
	CommandStateChangedListener listener;
	Logger logger = Logger.getInstance(F2FCommandController.class);
	
	/**
	 * 0 means no detection result yet. isDevicePresent polls this field while another object
	 * changes it, which is why it is volatile. In this class only ReleaseDevice writes it, setting
	 * it back to 0.
	 */
	volatile int DeviceDetectState = 0;
	/**
	 * Values that DeviceDetectState can take. isDevicePresent treats only WAITCONDETECT as worth a
	 * test command; the other values count as not present.
	 */
	static int DEVICE_NODEVICE = 1;
	private static int DEVICE_ERROR = 2;
	private static int DEVICE_NORMAL = 3;
	static int WAITCONDETECT = 4;
	/**
	 * Replaced by each command method and returned to the caller. The Set_CloseTimeReset,
	 * Set_FSKParameter and Set_InfoRenew methods hand back whatever it holds at that moment, which
	 * is null before the first command.
	 */
	public CommandReturn comret;
	/**
	 * Shared transport object. Its in field is the input side, switched active and inactive around
	 * each read when Lastreading is "0".
	 */
	CommandControl command = CommandControl.getInstance();
	/**
	 * Holds the raw frame from the latest read, because com_recv writes this field as well as
	 * returning the frame.
	 */
	private byte[] recv = null;
	/**
	 * Result codes written into Return_Result for failures found on the phone side.
	 * RESULT_DATALENERR is -9, which is 0xF7 when read as an unsigned byte.
	 */
	private static byte RESULT_TIMEOUT = (byte) 0X01;
	private static byte RESULT_CRCERR = (byte) 0XFF;
	private static byte RESULT_EXIT = (byte) 0X0A;
	private static byte RESULT_DATALENERR = -9;
	/**
	 * Read timeout in milliseconds for commands that need no user action on the terminal.
	 */
	private static int NORMAL_TIMEOUT = 5000;// 正常命令
	/**
	 * Byte offset of the result code in every reply and acknowledgement frame.
	 */
	private static final int ACK_RESULT_INDEX = 5;
	/**
	 * Outcomes stored in AckData.AckOK. check_false is the default and also the only outcome that
	 * makes waitACK send the frame a second time.
	 */
	static int check_false = 2;
	private static int check_success = 1;
	private static int check_exit = 3;
	private static int check_timeout = 4;
	private boolean WaitDecodeFlag = false;
	private String CurVersion = "sdk ver 3.11";
	
	/**
	 * Instance of the frame builder. Most requests come from its methods and fields, while a few
	 * use static members of ICommandConstant directly.
	 */
	private ICommandConstant CMD = new ICommandConstant();
	
	//打印包数据
	private static byte[] printdata1;
	/**
	 * Filled by EncodeData and read by the public Set_PtrData straight afterwards. Because they
	 * are static, all instances share them.
	 */
	private static byte[] printdata2;
	/**
	 * Holds 0 when all print data fits in one packet and 1 when it needs two, because EncodeData
	 * rejects anything larger.
	 */
	private static int prtdatasum;//数据的总包数,400为一包
	private static int prtamount;//总的打印数据个数
	
	/**
	 * Stays null when the database has no row for the device name. phoneParameter is always
	 * non-null once the constructor finishes.
	 */
	private DBParameter dbParameter;
	private PhoneParameter phoneParameter;
	private AudioManager audioManager;
	/**
	 * Set after the first setAudioVolume call so that later calls do not overwrite the saved
	 * original ringer mode and volume. ReleaseDevice clears it after restoring them.
	 */
	private boolean audioSaved = false;
	/**
	 * Parses the replies for secondIssuanceRe, statEmvSwiper and updateTerminalParameters, which
	 * return the CommandReturn it creates rather than filling comret.
	 */
	CommandAnalyze commandAnalyze;
	private F2FHeadsetPlugReceiver serviceReceiver;
	DBManager dboperator;
	
	/**
	 * The steps must stay in this order. The headset receiver is registered first, then the
	 * database row is loaded and copied into phoneParameter or defaults are filled in, and only
	 * then is setAudioVolume run, because it reads dbParameter and phoneParameter.
	 */
	private F2FCommandController(Context context,CommandStateChangedListener listener)
	{
		this.context = context;
		this.listener = listener;
		logger.debug("SDK ver: " + CurVersion);

		this.registerServiceReceiver();

		dboperator = DBManager.GetInstance(this.context);
		// May seed the database first if it is empty, then returns the first row whose modelnumber
		// matches the device name, or null.
		dbParameter = getphoneParameter(CommandControl.getDeviceName());
		if (dbParameter != null)
		{
			phoneParameter = new PhoneParameter();
			phoneParameter.setHeadlength(dbParameter.getHeadlength());
			phoneParameter.setInSampleF(dbParameter.getInSampleF());
			phoneParameter.setIsSoundeffect(dbParameter.getIsSoundeffect());
			phoneParameter.setLastreading(dbParameter.getLastreading());
			phoneParameter.setModelnumber(dbParameter.getModelnumber());
			phoneParameter.setOSname(dbParameter.getModelnumber());
			phoneParameter.setOutSampleF(dbParameter.getOutSampleF());
			phoneParameter.setPausestype(dbParameter.getPausestype());
			phoneParameter.setSendspeed(dbParameter.getSendspeed());
			phoneParameter.setDecodeprm(dbParameter.getDecodeprm());
			phoneParameter.setPlaytime(dbParameter.getPlaytime());
			phoneParameter.setStreamVolumeflags(dbParameter.getStreamVolumeflags());
		}
		// Defaults used when no row matched. Lastreading "0" makes every exchange toggle
		// command.in active before writing and reading and inactive afterwards.
		if (phoneParameter == null)
		{
			phoneParameter = new PhoneParameter();
			logger.debug("null");
			phoneParameter.setHeadlength("500");
			phoneParameter.setInSampleF("8000");		
			phoneParameter.setIsSoundeffect("0");
			phoneParameter.setLastreading("0");
			phoneParameter.setModelnumber("unknow");
			phoneParameter.setOSname("unknow");
			phoneParameter.setOutSampleF("8000");
			phoneParameter.setPausestype("1");
			phoneParameter.setSendspeed("1");
			phoneParameter.setDecodeprm("1");
			phoneParameter.setPlaytime("0");
			phoneParameter.setStreamVolumeflags("4");
		}
		// Saves the current ringer mode and music volume to shared preferences on this first call,
		// so ReleaseDevice can put them back.
		this.setAudioVolume();
		commandAnalyze = new CommandAnalyze(null);
	}

	/**
	 * Used when a read returns no frame. It records 0xFF, tells the listener about a checksum
	 * failure, and does nothing when comret is null.
	 */
	private void CRC_error(CommandReturn comret)
	{
		if (comret != null)
		{
			comret.Return_Result = RESULT_CRCERR;
			listener.OnCheckCRCErr();
			logger.debug("返回结果" + Util.toHex(comret.Return_Result));
			logger.error("校验和错误");
		}
	}

	
	/**
	 * Splits the print lines into at most two packets of up to 400 bytes and writes prtamount,
	 * prtdatasum, printdata1 and printdata2 for Set_PtrData. Each line goes through SetFlagData,
	 * and lines are assigned by running total: lines whose total stays under 400 go to packet one
	 * and the rest go to packet two. Each packet starts with its line count. For example, encoded
	 * lengths 150, 200 and 100 give running totals 150, 350 and 450, so printdata1 is 351 bytes
	 * starting with 2 and printdata2 is 101 bytes starting with 1.
	 */
	private static boolean EncodeData(int prtamount,String[] ss) {
		boolean encodeFlag = false;
		F2FCommandController.prtamount = prtamount;
		byte[][] databyte = new byte[ss.length][];
		for(int i=0;i<ss.length;i++){
			databyte[i] = new byte[ss[i].length()];
			databyte[i] = SetFlagData(ss[i]);
		}
		
		int datalen1=0;
		int datalen2=0;
		int datastart = 0;//第二串数据的起始数组下标
		int newdatastart = 0;//新的数组的起始位置
		int datacount = 0;//总的数据的和
		int datasum = 0;//数据包的个数
		// datasum is the running total divided by 400, so it moves from 0 to 1 once the total
		// reaches 400 and to 2 once it reaches 800.
		for(int i=0;i<ss.length;i++){
			datacount +=databyte[i].length;
			datasum = datacount/400;
			prtdatasum = datasum;
			switch(datasum){
			// While the total stays under 400, the latest line index and total mark the end of
			// packet one.
			case 0:
				datalen1=datacount;
				datastart=i;
				break;
				
			case 1:
				// A first line of 400 bytes or more cannot fit in packet one, so encoding fails.
				if(i==0)
					return encodeFlag;
				// newdatastart counts the lines placed in packet two, and datalen2 counts their
				// bytes.
				datalen2 = datacount - datalen1;
				newdatastart = i-datastart;
				break;
				
				// A running total of 800 or more would need a third packet, which is not
				// supported.
				default:
					return encodeFlag;//直接返回
			}
		}
		
		//开始抽取两串数据 datastart
		int currentlength = 1;
		// The pass with j equal to 0 builds packet one, and a second pass runs only when
		// prtdatasum is 1.
		for(int j=0;j<=prtdatasum;j++){//判断打印数据的个数
			if(j==0){
				printdata1 = new byte[datalen1+1];
				// The leading byte counts the lines in the packet: datastart is the last index in
				// packet one, so the count is datastart + 1.
				printdata1[0] = (byte) (datastart+1);
				for(int i=0;i<=datastart;i++){
					System.arraycopy(databyte[i], 0, printdata1, currentlength, databyte[i].length);
					currentlength += databyte[i].length;
				}
			}
			else{
				printdata2 = new byte[datalen2+1];
				printdata2[0] = (byte)newdatastart;
				
				currentlength = 1;
				for(int i=datastart+1;i<=newdatastart+datastart;i++){
					System.arraycopy(databyte[i], 0, printdata2, currentlength, databyte[i].length);
					currentlength += databyte[i].length;
				}
			}
		}
		
		// Packet two may also hold at most 400 bytes including its count byte. For example,
		// encoded lines of 10 and 700 bytes give a datalen2 of 700, so encoding fails.
		if(datalen2+1 > 400){
			return encodeFlag;
		}
		
		return true;
	}

	/**
	 * Records a user exit. Unlike CRC_error and Timeout_error, it sends no listener callback.
	 */
	private void Exit_error(CommandReturn comret)
	{
		if (comret != null)
		{
			comret.Return_Result = RESULT_EXIT;
			logger.debug("返回结果" + Util.toHex(comret.Return_Result));
			logger.error("用户退出");
		}
	}

	/**
	 * Later calls return the existing instance and ignore the context and listener passed in,
	 * until ReleaseDevice clears the instance.
	 */
	public static F2FCommandController GetInstance(Context context,
			CommandStateChangedListener listener)
	{

		if (m_Instance == null)
		{
			m_Instance = new F2FCommandController(context, listener);
			Log.i("Temp", "次初始化了。。。。。。。。。。。。。");
		}

		else
		{
			Log.i("Temp", "未再次初始化");
		}
		return m_Instance;
	}

	/**
	 * 解析卡号
	 */
	private void Parse_Cardno(CommandReturn comret)
	{
		// The card number is the reply data array itself, with no copy made, so Return_CardNo and
		// Return_RecvData refer to the same bytes.
		if (comret.Return_RecvData != null)
		{
			comret.Return_CardNo = comret.Return_RecvData;
			logger.debug("card no length=" + comret.Return_CardNo.length);
		}
	}

	/**
	 * 解析输入金额
	 */
	private void Parse_Cash(CommandReturn comret)
	{
		// The amount keeps the raw reply bytes as they are and is logged as hex.
		if (comret.Return_RecvData != null)
		{
			comret.Return_Cash = comret.Return_RecvData;
			logger.debug("用户输入金额"
					+ Util.BinToHex(comret.Return_Cash, 0,
							comret.Return_Cash.length));
		}
	}

	/**
	 * 解析混合操作
	 */
	private void Parse_ConOper(int oper, byte[] data, CommandReturn comret)
	{
		// Decodes the mixed-operation reply. It holds a length-prefixed card number only for oper
		// 2 or 3, then a length-prefixed track cipher, then a PIN only when oper is not 0, and
		// finally 8 bytes of PSAM number, 10 of terminal serial and 8 of MAC. The PIN has no
		// length byte: it is whatever lies before the last 26 bytes. For example, a 51-byte reply
		// with oper 1 and a 16-byte track cipher ends the track at index 17, so the PIN is 51 - 17
		// - 26 = 8 bytes.
		if (data != null)
		{
			int dataIndex = 0;
			int eachLength = 0;
			int datalen = data.length;

			// 先解析卡号
			if (oper == 2 || oper == 3)
			{
				eachLength = Util.UnB(data[0]);
				dataIndex++;
				// If a length byte points past the end, parsing stops and leaves the fields filled
				// so far in place.
				if (dataIndex + eachLength > datalen)
					return;
				if (eachLength != 0)
				{
					comret.Return_CardNo = new byte[eachLength];
					System.arraycopy(data, dataIndex, comret.Return_CardNo, 0,
							eachLength);
					dataIndex += eachLength;

					logger.debug("输入卡号长度：" + eachLength);
				}
			}

			// 再解析磁道密文
			if (dataIndex >= datalen)
				return;
			eachLength = Util.UnB(data[dataIndex]);
			dataIndex++;
			if (dataIndex + eachLength > datalen)
				return;
			if (eachLength != 0)
			{
				comret.Return_PSAMTrack = new byte[eachLength];
				System.arraycopy(data, dataIndex, comret.Return_PSAMTrack, 0,
						eachLength);
				dataIndex += eachLength;

				logger.debug("磁道密文："
						+ Util.BinToHex(comret.Return_PSAMTrack, 0,
								eachLength));
			}

			// 再解析密码
			if (oper != 0)
			{
				// 26 is the fixed tail of 8 + 10 + 8 bytes for PSAM number, serial and MAC. A tail
				// that leaves no room gives a length of 0 or less, and the PIN is skipped.
				eachLength = datalen - dataIndex - 26;
				if (dataIndex + eachLength > datalen)
					return;
				if (eachLength > 0)
				{
					comret.Return_PSAMPIN = new byte[eachLength];
					System.arraycopy(data, dataIndex, comret.Return_PSAMPIN, 0,
							eachLength);
					dataIndex += eachLength;

					logger.debug("密码长度：" + eachLength);
				}
			}

			// 再解析PSAM卡号
			if (dataIndex + 8 > datalen)
				return;// 长度不对返回
			eachLength = 8;
			comret.Return_PSAMNo = new byte[eachLength];
			System.arraycopy(data, dataIndex, comret.Return_PSAMNo, 0,
					eachLength);
			dataIndex += eachLength;

			logger.debug("PSAM卡号："
					+ Util.BinToHex(comret.Return_PSAMNo, 0, eachLength));

			// 再解析终端序列号
			if (dataIndex + 10 > datalen)
				return;// 长度不对返回
			eachLength = 10;
			comret.Return_TerSerialNo = new byte[eachLength];
			System.arraycopy(data, dataIndex, comret.Return_TerSerialNo, 0,
					eachLength);
			dataIndex += eachLength;

			logger.debug("终端序列号："
					+ Util.BinToHex(comret.Return_TerSerialNo, 0, eachLength));

			// 在解析MAC
			if (dataIndex + 8 > datalen)
				return;// 长度不对返回
			eachLength = 8;
			comret.Return_PSAMMAC = new byte[eachLength];
			System.arraycopy(data, dataIndex, comret.Return_PSAMMAC, 0,
					eachLength);
			dataIndex += eachLength;

			logger.debug("MAC：" + Util.BinToHex(comret.Return_PSAMMAC, 0, eachLength));
		}
	}

	/**
	 * 解析获取DES返回
	 */
	private void Parse_DES(byte[] data, CommandReturn comret)
	{
		// The last 8 bytes are taken as the PAN and everything before them as the track cipher. A
		// reply of exactly 8 bytes gives an empty track array, and one shorter than 8 sets neither
		// field.
		int rdata = 0;
		if (data != null && data.length >= 8)
		{
			rdata = data.length - 8;
			comret.Return_PSAMTrack = new byte[rdata];
			System.arraycopy(data, 0, comret.Return_PSAMTrack, 0, rdata);
			logger.debug("磁道密文="
					+ Util.BinToHex(comret.Return_PSAMTrack, 0,
							comret.Return_PSAMTrack.length));
			comret.Return_PAN = new byte[8];
			System.arraycopy(data, data.length - 8, comret.Return_PAN, 0, 8);
			logger.debug("PAN length=" + comret.Return_PAN.length);
		}
	}

	/**
	 * 解析获取DataEnc
	 */
	private void Parse_GetDataEnc(CommandReturn comret)
	{
		// Like the other single-field parsers, this keeps a reference to the reply data rather
		// than a copy.
		if (comret.Return_RecvData != null)
		{
			comret.Return_DataEnc = comret.Return_RecvData;
			logger.debug("返回的DataEnc:"
					+ Util.BinToHex(comret.Return_DataEnc, 0,
							comret.Return_DataEnc.length));
		}
	}

	/**
	 * 解析获取MAC
	 */
	private void Parse_GetMAC(CommandReturn comret)
	{
		if (comret.Return_RecvData != null)
		{
			comret.Return_PSAMMAC = comret.Return_RecvData;
			logger.debug("返回的MAC:"
					+ Util.BinToHex(comret.Return_PSAMMAC, 0,
							comret.Return_PSAMMAC.length));
		}
	}

	/**
	 * 解析PIN
	 */
	private void Parse_PIN(byte[] data, CommandReturn comret)
	{
		// The PIN block is the whole data array passed in, which for callers here is the reply
		// data.
		if (data != null)
		{
			comret.Return_PSAMPIN = data;
			logger.debug("返回的PIN长度:" + comret.Return_PSAMPIN.length);
		}
	}

	/**
	 * 解析扩展返回卡号
	 */
	private void Parse_PSAMExtNo(CommandReturn comret)
	{
		// Layout is 8 bytes of PSAM number, 10 bytes of terminal ID, then a length byte at index
		// 18 followed by a version string of that length. Each early return clears the fields that
		// could not be read, so stale values are never left behind.
		if (comret.Return_RecvData != null)
		{
			if (comret.Return_RecvData.length < 8)
			{
				comret.Return_PSAMNo = null;
				comret.Return_TerSerialNo = null;
				comret.Return_TerVersion = null;
				return;
			}
			comret.Return_PSAMNo = new byte[8];
			System.arraycopy(comret.Return_RecvData, 0, comret.Return_PSAMNo, 0, 8);
			logger.debug("PSAM卡号=" + Util.BinToHex(comret.Return_PSAMNo, 0, 8));
			if (comret.Return_RecvData.length < 18)
			{
				comret.Return_TerSerialNo = null;
				comret.Return_TerVersion = null;
				return;
			}
			comret.Return_TerSerialNo = new byte[10];
			System.arraycopy(comret.Return_RecvData, 8, comret.Return_TerSerialNo, 0, 10);
			logger.debug("   终端ID=" + Util.BinToHex(comret.Return_TerSerialNo, 0, 10));
			if (comret.Return_RecvData.length <= 18)
			{
				comret.Return_TerVersion = null;
				return;
			}
			int i = Util.UnB(comret.Return_RecvData[18]);
			// For example, a version length of 5 needs at least 24 bytes in total (19 + 5);
			// otherwise no version is kept.
			if (19 + i > comret.Return_RecvData.length)
			{
				comret.Return_TerVersion = null;
				return;
			}
			if (i != 0)
			{
				comret.Return_TerVersion = new byte[i];
				System.arraycopy(comret.Return_RecvData, 19,
						comret.Return_TerVersion, 0, i);
				logger.debug("    版本信息="
						+ Util.BytesToString(comret.Return_TerVersion, 0,
								comret.Return_TerVersion.length));
			}
		}
	}

	/**
	 * 解析设备序列号
	 */
	private void Parse_PSAMNo(CommandReturn comret)
	{
		// Copies the first 8 bytes as the PSAM number and bytes 8-17 as the terminal serial.
		// Either one is set to null when the reply is too short to hold it.
		if (comret.Return_RecvData == null || comret.Return_RecvData.length < 8)
		{
			comret.Return_PSAMNo = null;
			comret.Return_TerSerialNo = null;
		}
		else
		{
			byte[] tmp = new byte[8];
			System.arraycopy(comret.Return_RecvData, 0, tmp, 0, 8);
			comret.Return_PSAMNo = tmp;
			logger.debug("返回卡号："
					+ Util.BinToHex(comret.Return_PSAMNo, 0,
							comret.Return_PSAMNo.length));
			if (comret.Return_RecvData.length < 18)
			{
				comret.Return_TerSerialNo = null;
			}
			else
			{
				byte[] tmp1 = new byte[10];
				System.arraycopy(comret.Return_RecvData, 8, tmp1, 0, 10);
				comret.Return_TerSerialNo = tmp1;
				logger.debug("返回终端号："
						+ Util.BinToHex(comret.Return_TerSerialNo, 0,
								comret.Return_TerSerialNo.length));
			}
		}

	}

	/**
	 * 解析回传命令的结果
	 */
	private void Parse_Preliminary(byte[] recv, CommandReturn comret)
	{
		// Fills the header fields in frame order and then applies the MAC check. The frame must be
		// at least 6 bytes long, because the command and result reads index bytes 3 to 5 without a
		// length check.
		comret.Return_Version = Parse_ReturnVersion(recv);
		comret.Return_Cmd = Parse_ReturnCmd(recv);
		comret.Return_Result = Parse_ReturnResult(recv);
		comret.Return_RecvData = Parse_ReturnData(recv);
		comret.Return_CheckValue = Parse_ReturnCheck(recv);

		String returnCmd = TypeConversion.byte2hex(comret.Return_Cmd);
		// When the MAC check fails, the device's result byte is replaced with 0xFE, except for
		// replies whose command bytes render as "0200", which keep their own result.
		if (!Parse_VerifyResult(recv, check_key))
		{// 校验错误 返回FE
			if (!returnCmd.equals("0200"))
			{
				logger.debug("校验不对返回 FE");
				comret.Return_Result = (byte) 0XFE;
			}
		}
	}

	/**
	 * 解析暗码随机数
	 */
	private void Parse_Random(byte rdata[], CommandReturn comret)
	{
		if (rdata != null)
		{
			comret.Return_PSAMRandom = rdata;
			logger.debug("返回随机数："
					+ Util.BinToHex(comret.Return_PSAMRandom, 0,
							comret.Return_PSAMRandom.length));
		}
	}

	/**
	 * 按返回的命令字解析重传的数据
	 */
	private void Parse_ReTrans(int oper, CommandReturn comret)
	{
		// Decodes a resent reply using the command bytes in that reply, so the right parser is
		// chosen even though the request only asked for a resend. oper is passed only to the two
		// mixed-operation formats. A command not listed leaves only the header fields set.
		byte[] currentComand = comret.Return_Cmd;
		if (comret.Return_RecvData != null)
		{
			if (Arrays.equals(currentComand, ICommandConstant.Trans_cmd.CMD_PSAMNO))
				Parse_PSAMNo(comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_PSAMRANDOM))
				Parse_Random(comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand, ICommandConstant.Trans_cmd.CMD_PIN))
				Parse_PIN(comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand, ICommandConstant.Trans_cmd.CMD_MAC))
				Parse_GetMAC(comret);
			else if (Arrays.equals(currentComand, ICommandConstant.Trans_cmd.CMD_DES))
				Parse_DES(comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_CONOPER))
				Parse_ConOper(oper, comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_EXTPSAMNO))
				Parse_PSAMExtNo(comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_EXTCONOPER))
				Parse_ConOper(oper, comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_GETVT))
				Parse_VT(comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_EXTCTRLCONOPER))
				parse_ExtCtrlOper(oper, comret.Return_RecvData, comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_CARDNO))
				Parse_Cardno(comret);
			else if (Arrays.equals(currentComand,
					ICommandConstant.Trans_cmd.CMD_CARD))
				Parse_Track(comret.Return_RecvData, comret);
		}
	}

	/**
	 * 解析返回校验
	 */
	private byte[] Parse_ReturnCheck(byte[] data)
	{
		// The check value exists only when a key is set. Its position comes from the length
		// prefix: a prefix of 0x00 0x10 (16) fits an 18-byte frame and yields bytes 14 to 17, the
		// last four. If the prefix does not fit the frame, the result is null.
		byte[] return_check = null;
		if (check_key != null && data.length >= 2)
		{
			int lenth = (Util.UnB(data[0]) << 8) + Util.UnB(data[1]);
			if (lenth - 2 >= 0 && lenth + 2 <= data.length)
			{
				return_check = new byte[4];
				System.arraycopy(data, lenth - 2, return_check, 0, 4);
			}
		}
		return return_check;
	}

	/**
	 * 解析ReturnCmd
	 */
	private byte[] Parse_ReturnCmd(byte[] data)
	{
		// The two command bytes sit at offsets 3 and 4, right after the 2-byte length and the
		// version byte.
		byte[] return_cmd = new byte[2];
		System.arraycopy(data, 3, return_cmd, 0, 2);
		return return_cmd;
	}

	/**
	 * 解析返回数据
	 */
	private byte[] Parse_ReturnData(byte[] data)
	{
		// The length at bytes 6-7 is big-endian. For example, 0x00 0x05 returns bytes 8 to 12. A
		// length of 0, or one that runs past the frame, returns null, so a non-null result always
		// holds at least one byte.
		byte[] return_data = null;
		if (data.length < 8)
			return null;
		int returndataleng = (Util.UnB(data[6]) << 8) + Util.UnB(data[7]);
		if (returndataleng != 0 && 8 + returndataleng <= data.length)
		{
			return_data = new byte[returndataleng];
			System.arraycopy(data, 8, return_data, 0, returndataleng);
		}
		return return_data;
	}

	/**
	 * 解析应答结果
	 */

	private byte Parse_ReturnResult(byte[] recv)
	{
		// Callers compare this byte as signed: 0x80 shows up as -128, 0x84 as -124, 0x86 as -122
		// and 0xFE as -2.
		return recv[ACK_RESULT_INDEX];
	}

	private byte Parse_ReturnVersion(byte[] recv)
	{
		return recv[2];
	}

	/**
	 * 透传指令
	 */
	private void Parse_ThroughOrders(byte[] recv, CommandReturn comret)
	{
		// The first data byte is the order code and the rest is the payload. Callers pass only
		// non-null reply data, which Parse_ReturnData never makes empty, so recv[0] exists.
		logger.debug("data" + Util.BinToHex(recv, 0, recv.length));
		comret.Return_Order = recv[0];
		comret.Return_ThroughDate = new byte[recv.length - 1];
		System.arraycopy(recv, 1, comret.Return_ThroughDate, 0, recv.length - 1);
	}

	/**
	 * 解析卡片信息
	 */
	private void Parse_Track(byte[] data, CommandReturn comret)
	{
		// The last 8 bytes are the PAN. In the part before them, the bytes up to the first 0xFF
		// form the first track, any run of 0xFF is skipped, and the bytes up to the next 0xFF or
		// the PAN form the second track. For example, 19 data bytes, FF FF, then 40 bytes and the
		// PAN give a 19-byte Track2 and a 40-byte Track3.
		if (data != null && data.length >= 8)
		{
			comret.Return_PAN = new byte[8];
			System.arraycopy(data, data.length - 8, comret.Return_PAN, 0, 8);
			logger.debug("PAN长度：" + comret.Return_PAN.length);
			byte[] track2 = null;
			byte[] track3 = null;
			int offset = 0;
			int datalen = data.length - 8;
			while ((offset < datalen) && (data[offset] != (byte) 0xff))
				offset++;
			track2 = new byte[offset];
			System.arraycopy(data, 0, track2, 0, offset);
			while ((offset < datalen) && (data[offset] == (byte) 0xff))
				offset++;
			int startindex = offset;
			while ((offset < datalen) && (data[offset] != (byte) 0xff))
				offset++;
			int len = offset - startindex;
			if (len != 0)
			{
				track3 = new byte[len];
				System.arraycopy(data, startindex, track3, 0, len);
			}
			// A first segment of 21 bytes or more is stored as Track3 rather than Track2. A second
			// segment found after it then replaces that Track3.
			if (track2.length >= 21)
			{
				comret.Return_Track3 = track2;
				logger.debug("三磁道数据长度："
						+ comret.Return_Track3.length);
			}
			else
			{
				comret.Return_Track2 = track2;
				logger.debug("二磁道数据长度："
						+ comret.Return_Track2.length);
			}
			if (track3 != null)
			{
				comret.Return_Track3 = track3;
				logger.debug("三磁道数据长度："
						+ comret.Return_Track3.length);
			}
		}
	}

	/**
	 * Splits tracks on 0xFF runs the same way as Parse_Track, but uses the whole array because
	 * there is no PAN tail. parse_ExtCtrlOper calls it for the decoded track block.
	 */
	private void Parse_TrackNoPan(byte[] data, CommandReturn comret)
	{
		if (data != null)
		{
			byte[] track2 = null;
			byte[] track3 = null;
			int offset = 0;
			int datalen = data.length;
			while ((offset < datalen) && (data[offset] != (byte) 0xff))
				offset++;
			track2 = new byte[offset];
			System.arraycopy(data, 0, track2, 0, offset);
			while ((offset < datalen) && (data[offset] == (byte) 0xff))
				offset++;
			int startindex = offset;
			while ((offset < datalen) && (data[offset] != (byte) 0xff))
				offset++;
			int len = offset - startindex;
			if (len != 0)
			{
				track3 = new byte[len];
				System.arraycopy(data, startindex, track3, 0, len);
			}
			if (track2.length >= 21)
			{
				comret.Return_Track3 = track2;
				logger.debug("三磁道数据长度："
						+ comret.Return_Track3.length);
			}
			else
			{
				comret.Return_Track2 = track2;
				logger.debug("二磁道数据长度："
						+ comret.Return_Track2.length);
			}
			if (track3 != null)
			{
				comret.Return_Track3 = track3;
				logger.debug("三磁道数据长度："
						+ comret.Return_Track3.length);
			}
		}
	}

	/**
	 * 解析获取用户输入
	 */
	private void Parse_UserInput(CommandReturn comret)
	{
		// Keeps a reference to the reply data as the user input and logs it as hex.
		if (comret.Return_RecvData != null)
		{
			comret.Return_Userinput = comret.Return_RecvData;
			logger.debug("用户输入"
					+ Util.BinToHex(comret.Return_Userinput, 0,
							comret.Return_Userinput.length));
		}
	}

	/**
	 * 解析取得VT
	 */
	private void Parse_VT(byte[] data, CommandReturn comret)
	{
		// Reads two length-prefixed fields, vendor and then terminal ID. For example, 02 AA BB 01
		// CC gives vendor AA BB and terminal ID CC. A length that runs past the end stops parsing,
		// and a null array clears both fields.
		if (data != null)
		{
			int i = 0;
			int j = 0;
			if (j >= data.length)
				return;
			i = Util.UnB(data[j]);
			j++;
			if (j + i > data.length)
				return;
			if (i != 0)
			{
				comret.Return_Vendor = new byte[i];
				System.arraycopy(data, j, comret.Return_Vendor, 0, i);
				logger.debug("return vendor="
						+ Util.BinToHex(comret.Return_Vendor, 0,
								comret.Return_Vendor.length));
				j += i;
			}
			if (j >= data.length)
				return;
			i = Util.UnB(data[j]);
			j++;
			if (j + i > data.length)
				return;
			if (i != 0)
			{
				comret.Return_TerID = new byte[i];
				System.arraycopy(data, j, comret.Return_TerID, 0, i);
				logger.debug("ter id="
						+ Util.BinToHex(comret.Return_TerID, 0,
								comret.Return_TerID.length));
			}
		}
		else
		{
			comret.Return_Vendor = null;
			comret.Return_TerID = null;
		}
	}

	/**
	 * 解析返回验证
	 */

	private boolean Parse_VerifyResult(byte[] data, byte[] key)
	{
		// With no key, every frame passes. Otherwise the MAC is computed over the frame minus its
		// 2-byte length prefix and its 4-byte check value, and compared with those last 4 bytes.
		// For a 20-byte frame that covers bytes 2 to 15 against bytes 16 to 19. An exception from
		// DESede counts as a failure and triggers OnKeyError.
		boolean verify_result = false;
		if (key == null)
			verify_result = true;
		else
		{
			byte[] calcheck;
			calcheck = new byte[4];
			System.arraycopy(data, data.length - 4, calcheck, 0, 4);
			byte[] curCalData = new byte[data.length - 6];
			System.arraycopy(data, 2, curCalData, 0, data.length - 6);
			byte[] randata = null;
			try {
				randata = DESede.Checkmac(curCalData, key);
				if (Arrays.equals(calcheck, randata))
				{
					verify_result = true;//校验正确
				}
			} catch (Exception e) {
				verify_result = false;
				listener.OnKeyError();
				e.printStackTrace();
			}
		}
		return verify_result;
	}

	/**
	 * 添加data数据的 长度和标识 return leng
	 * */
	public static byte[] SetFlagData(String data)  {
		// Encodes the line as GB2312 and replaces its first two bytes with a packed byte and a
		// length byte, so the output is as long as the encoded input. The low nibble of byte 0
		// becomes the high nibble, and the low nibble of byte 1 becomes the low nibble. For
		// example, "12ABC" encodes to 31 32 41 42 43 and becomes 12 03 41 42 43. An input that
		// encodes to fewer than 2 bytes throws.
		byte firstbyte;
		byte[] senddata = null;
		try {
			senddata = data.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] temp = new byte[senddata.length];
		firstbyte = (byte) (senddata[0] << 4 |(senddata[1]& 0x0f));
		temp[0] = firstbyte;
		temp[1] = (byte) (senddata.length - 2);//标识包括之后的数据，不包括自己。
		System.arraycopy(senddata, 2, temp, 2, senddata.length - 2);
		return temp;
	}
	
	/**
	 * 打印数据流
	 */
	private CommandReturn Set_PtrData(int count, int seq, int leng, byte[] data, int timeOut) {
		// Sends one print packet and waits for the reply for the timeout plus 3 seconds. The first
		// two arguments go to RQUEST_PRTDATA as given: the public Set_PtrData passes (1, 1) for a
		// single packet and (1, 2) then (2, 2) for two.
		comm_connect();
        byte[] cmd = CMD.RQUEST_PRTDATA(count, seq, leng, data);
        comm_sendcmd(cmd);
        this.comret = new CommandReturn();
        timeOut = (timeOut + 3) * 1000;
        try
        {
            recv = com_recv(timeOut);
            if (this.phoneParameter.getLastreading().equals("0"))
            {
            	logger.debug("非5800");
            	this.command.in.setActive(false);
            }
            if (recv != null)
            {
            	this.Parse_Preliminary(recv, this.comret);
            }
            else
            	this.CRC_error(this.comret);
        }
        catch (UserExitException e)
        {
        	this.command.in.setActive(false);
        	this.Exit_error(this.comret);
        }
        catch (IOException e)
        {
        	this.command.in.setActive(false);
        	this.Timeout_error(this.comret);
        }
        return this.comret;
	}
	/**
	 * 超时错误
	 */
	private void Timeout_error(CommandReturn comret)
	{
		// Records 0x01 and tells the listener about the timeout. It does nothing when comret is
		// null.
		if (comret != null)
		{
			comret.Return_Result = RESULT_TIMEOUT;
			listener.OnTimeout();
			logger.debug("返回结果" + Util.toHex(comret.Return_Result));
			logger.error("命令处理超时");
		}
	}

	/**
	 * 检测外接设备退出
	 * 
	 * @return 退出返回true; 没退出返回false;
	 */
	private boolean check_exit(byte[] data)
	{
		// True only when bytes 3 to 5 are 0x09, 0x07 and RESULT_EXIT. The frame must have at least
		// 6 bytes.
		if (data[3] != (byte) 0x09)
			return false;
		else if (data[4] != (byte) 0x07)
			return false;
		else if (data[5] != RESULT_EXIT)
			return false;
		return true;
	}

	/**
	 * 接收返回数据
	 * 
	 * @param nTime
	 *            接收超时时间
	 */
	private byte[] com_recv(int nTime) throws UserExitException, IOException
	{
		// Blocks for up to nTime milliseconds. When Lastreading is "0", it switches the input
		// active before reading and inactive afterwards. Exceptions are passed up unchanged so
		// each command can map a user exit or an I/O failure to its own result code.
		try
		{
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				if (command.in != null)
					command.in.setActive(true);
			}
			recv = command.read(nTime);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				if (command.in != null)
					command.in.setActive(false);
			}
			return recv;
		}
		catch (UserExitException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * 连接外设
	 */
	private void comm_connect()
	{
		// Applies the phone's frequency settings, then connects with a 5000 ms timeout. A failed
		// connect only calls OnConnectErr, so the caller still goes on to send and read, and the
		// read reports the failure.
		try
        {
        	logger.debug("phoneParameter is" + phoneParameter);
        	this.command.setf2fFrequency(phoneParameter);
        	this.command.connect(5000, true, phoneParameter);//连接超时
        	if (phoneParameter.getLastreading().equals("0"))
        	{
    			command.in.setActive(true);
    		}
		}
		catch (IOException e)
		{
			this.listener.OnConnectErr();
			e.printStackTrace();
		}
	}

	/**
	 * 发送命令
	 */
	private void comm_sendcmd(byte[] cmd)
	{
		// With a key set, the frame actually written is what DESede.calmac returns for it. If that
		// throws, OnKeyError fires and nothing is written, so the following read usually ends in a
		// timeout.
		if (this.phoneParameter.getLastreading().equals("0"))
		{
			this.logger.debug("command: " + this.command);
			this.logger.debug("command.in: " + this.command.in);
			if (this.command.in != null)
				this.command.in.setActive(true);
		}
		if (check_key != null)
			try
			{
				byte[] mackey = DESede.calmac(cmd, check_key);
				command.write(mackey);
			}
			catch (Exception e)
			{
				listener.OnKeyError();
				logger.error("input key error");
			}
		else
			command.write(cmd);
	}

	/**
	 * Restores the ringer mode and music volume saved by setAudioVolume. Integer.valueOf throws if
	 * either preference is missing or not a number.
	 */
	private void getAudioVolume()
	{
		// 恢复保存的铃声模式和音量
		SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(this.context);

		String mode = sharedPreferencesUtils.getConfigString("Config", "AudioMode");
		audioManager.setRingerMode(Integer.valueOf(mode));

		String volume = sharedPreferencesUtils.getConfigString("Config", "AudioVolume");
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.valueOf(volume), 0);
	}
	
	/**
	 * 获取终端类型
	 */
	private ReturnData getTerminalTypeRe() {
		// Sends the terminal type query with the normal timeout. A failed read is only logged, and
		// the returned ReturnData then carries no parsed fields.
		logger.debug("getTerminalTypeRe");
		byte[] receiveData = null;
		ReturnData returnData = new ReturnData();
		comm_connect();
		comm_sendcmd(ICommandConstant.GET_TERMINAL_TYPE);
		try {
			receiveData = com_recv(NORMAL_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(receiveData != null){
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			returnData = parseTerminalType(receiveData);
		}
		else{
			logger.debug("获取数据异常");
		}
		
		return returnData;
	}
	
	/**
	 * 获取手机相关信息
	 */
	private DBParameter getphoneParameter(String phoneModel)
	{
		// The first query with a null filter only counts rows: an empty table is seeded with init
		// before the model lookup. When several rows match, the first one wins.
		DBParameter param = null;
		Map<String, String> line = new HashMap<String, String>();
		line.put("modelnumber=", phoneModel);// 查询的字段，查询的条件值
		logger.debug("手机型号:" + phoneModel);
		dboperator = DBManager.GetInstance(this.context);
		List<DBParameter> param2 = dboperator.queryDBParameterList(null);
		logger.debug("数据库总记录数" + param2.size());
		if (param2.size() == 0)
		{
			dboperator.init();
		}
		List<DBParameter> param1 = dboperator.queryDBParameterList(line);
		if (param1 != null && param1.size() > 0)
		{
			param = param1.get(0);
		}
		return param;
	}
	
	/**
	 * 返回数据是否正常
	 */
	private AckData isAcceptSuccess() {
		// Waits for one acknowledgement frame using the normal timeout. Only a result byte of 0x80
		// counts as success, while no frame or any other result counts as check_false. The raw
		// frame is kept in Ack_Recv so callers can decode the device's own error code.
		AckData ackData = new AckData(this);
		try {
			byte[] recv = com_recv(NORMAL_TIMEOUT);
			ackData.Ack_Recv = recv;
			if (recv == null) {
				logger.error("recv ack null");
				ackData.AckOK = check_false;
			} else if (Parse_ReturnResult(recv) == -128)//结果为80
			{
				logger.error("recv ack ok");
				ackData.AckOK = check_success;
			} else {
				logger.error("recv ack false");
				ackData.AckOK = check_false;
			}
		} catch (UserExitException e) {
			ackData.AckOK = check_exit;
		} catch (IOException e) {
			ackData.AckOK = check_timeout;
		}
		return ackData;

	}
	/**
	 * 解析终端类型
	 */
	private ReturnData parseTerminalType(byte message[]) {
		// The 4 data bytes at offsets 8-11 are copied only when the result is 0 and the frame is
		// at least 12 bytes long. The result byte is recorded in every case.
		ReturnData returnData = new ReturnData();
		returnData.setReceiveData(message);
		byte[] data = new byte[4];
		returnData.setAckResult(message[ACK_RESULT_INDEX]);
		if (message[ACK_RESULT_INDEX] == 0 && message.length >= 12) {
			System.arraycopy(message, 8, data, 0, 4);
			returnData.setData(data);
		}
		return returnData;
	}
	/**
	 * 解析扩展混合操作
	 */
	private void parse_ExtCtrlOper(int get_operator, byte[] data, CommandReturn commandReturn)
	{
		// The first byte is a tag whose bits choose the optional fields, and every field after it
		// has a length prefix. The card number is read for operator 2 or 3, the encrypted card
		// number when bit 0x08 is set, and the PIN when the operator is not 0. With bit 0x20 the
		// track block is split by Parse_TrackNoPan; otherwise it is stored as the track cipher.
		// The PSAM number and serial are read while bytes remain.
		if (data != null)
		{
			int dataIndex = 0;
			int dataLength = data.length;
			int eachLength = 0;
			byte tagByte = data[dataIndex++];
			// 先解析卡号
			if (get_operator == 2 || get_operator == 3)
			{
				if (dataIndex >= dataLength)
					return;
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					commandReturn.Return_CardNo = new byte[eachLength];
					System.arraycopy(data, dataIndex,
							commandReturn.Return_CardNo, 0, eachLength);
					dataIndex = dataIndex + eachLength;
					logger.debug("输入卡号："
							+ Util.BinToHex(commandReturn.Return_CardNo, 0,
									eachLength));
				}
			}
			if ((tagByte & 0x08) == 0x08)
			{
				if (dataIndex >= dataLength)
					return;
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					commandReturn.Return_ENCCardNo = new byte[eachLength];
					System.arraycopy(data, dataIndex,
							commandReturn.Return_ENCCardNo, 0, eachLength);
					dataIndex += eachLength;
					logger.debug("卡号密文："
							+ Util.BinToHex(commandReturn.Return_ENCCardNo, 0,
									eachLength));
				}
			}
			// 解析磁道密文
			if ((tagByte & 0x20) == 0x20)
			{
				if (dataIndex >= dataLength)
					return;
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					byte trackNdata[] = new byte[eachLength];
					System.arraycopy(data, dataIndex, trackNdata, 0, eachLength);
					dataIndex += eachLength;
					Parse_TrackNoPan(trackNdata, commandReturn);
				}
			}
			else
			{
				if (dataIndex >= dataLength)
					return;
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					commandReturn.Return_PSAMTrack = new byte[eachLength];
					System.arraycopy(data, dataIndex,
							commandReturn.Return_PSAMTrack, 0, eachLength);
					dataIndex += eachLength;
					logger.debug("磁道密文："
							+ Util.BinToHex(commandReturn.Return_PSAMTrack, 0,
									eachLength));
				}
			}
			if (get_operator != 0)
			{
				if (dataIndex >= dataLength)
					return;
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					commandReturn.Return_PSAMPIN = new byte[eachLength];

					System.arraycopy(data, dataIndex,
							commandReturn.Return_PSAMPIN, 0, eachLength);
					dataIndex = dataIndex + eachLength;
					logger.debug("密码长度：" + eachLength);
				}
			}
			if (data.length > dataIndex)
			{
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					commandReturn.Return_PSAMNo = new byte[eachLength];
					System.arraycopy(data, dataIndex,
							commandReturn.Return_PSAMNo, 0, eachLength);
					dataIndex = dataIndex + eachLength;
					logger.debug("PSAM卡号："
							+ Util.BinToHex(commandReturn.Return_PSAMNo, 0,
									eachLength));
				}
			}
			if (data.length > dataIndex)
			{
				eachLength = Util.UnB(data[dataIndex++]);
				if (dataIndex + eachLength > dataLength)
					return;
				if (eachLength != 0)
				{
					commandReturn.Return_TerSerialNo = new byte[eachLength];
					System.arraycopy(data, dataIndex,
							commandReturn.Return_TerSerialNo, 0, eachLength);
					dataIndex += eachLength;
					logger.debug("终端序列号："
							+ Util.BinToHex(commandReturn.Return_TerSerialNo, 0,
									eachLength));
				}
			}
			if (data.length > dataIndex)
			{
				eachLength = Util.UnB(data[dataIndex++]);
				// The MAC is accepted only if it ends exactly at the last byte of the data. A
				// shorter or longer tail is ignored.
				if ((dataIndex + eachLength == dataLength) && (eachLength != 0))
				{
					commandReturn.Return_PSAMMAC = new byte[eachLength];
					System.arraycopy(data, dataIndex,
							commandReturn.Return_PSAMMAC, 0, eachLength);
					logger.debug("MAC："
							+ Util.BinToHex(commandReturn.Return_PSAMMAC, 0,
									eachLength));
				}
			}
		}
	}
	
	/**
	 * 设置手机音量跟RingerMode
	 */
	private void setAudioVolume()
	{
		// Saves the original ringer mode and music volume only on the first call, then forces the
		// normal ringer mode. The music stream is set to a percentage of its maximum, taken from
		// the database row and defaulting to 85. If the row is missing or its values are not
		// numbers, the exception is swallowed and the defaults of 85 percent and flags 0 stay.
		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);

		// 获得原始音量
		logger.error("getRingerMode"+audioManager.getRingerMode());
		SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(
				this.context);
		if (!audioSaved)
			sharedPreferencesUtils.setConfigString("Config", "AudioMode",""+audioManager.getRingerMode());
		
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);//默认打开音量
		logger.error("getStreamVolume"+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		if (!audioSaved)
			sharedPreferencesUtils.setConfigString("Config", "AudioVolume",""+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		audioSaved = true;
		
		// Integer arithmetic: with a maximum of 15 and 85 percent, 85 * 15 / 100 = 1275 / 100 =
		// 12.
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int streamVol = 85;
		if (this.phoneParameter != null)
		{
			// 获取音量，可以根据自己的实际来设置
			try {
				streamVol = Integer.valueOf(this.dbParameter.getStreamVolume());
			} catch (Exception e) {

			}
		}
		int volumeflags = 0;

		if (this.dbParameter != null)
		{
			try {
				volumeflags = Integer.valueOf(this.dbParameter.getStreamVolumeflags());
				logger.debug("getStreamVolumeflags:" + volumeflags);
			} catch (Exception e) {

			}
		}
		// 根据系统音量表进行设置
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVol
				* maxVol / 100, volumeflags);
	}
	
	/**
	 * 发送命令
	 */
	private AckData waitACK(byte[] message)
	{
		// Sends the frame and waits for its acknowledgement. Only a check_false outcome (no frame
		// or a wrong result byte) causes one resend and a second wait. A timeout or user exit is
		// returned at once.
		AckData retACK = new AckData(this);

		comm_sendcmd(message);
		retACK = isAcceptSuccess();

		if (retACK.AckOK == check_false)// 应答错误时重发一次
		{
			logger.error("send again");
			comm_sendcmd(message);
			retACK = isAcceptSuccess();
		}
		return retACK;
	}

	/**
	 * 扣费显示
	 */
	public CommandReturn Cmd_Display(byte[] fee, int timeout)
	{
		// Shows the amount on the terminal. It first waits for the acknowledgement, then waits for
		// the final reply for the requested seconds plus 3. Each acknowledgement failure returns
		// early with its own result code, and a rejected acknowledgement returns the device's
		// decoded result.
		comm_connect();
		this.comret = new CommandReturn();
		byte[] message = this.CMD.RQUEST_DISPLAY(fee, timeout);
		AckData ackdRtn = waitACK(message);
		if (ackdRtn.AckOK == check_timeout)
		{
			listener.OnNoAck();
			this.comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			return this.comret;
		}
		else if (ackdRtn.AckOK == check_exit)
		{
			this.comret.Return_Result = RESULT_EXIT;
			logger.error("USER EXIT");
			return this.comret;
		}
		else if (ackdRtn.AckOK == check_false)
		{
			if (ackdRtn.Ack_Recv == null)
			{
				this.comret.Return_Result = RESULT_CRCERR;
				this.listener.OnCheckCRCErr();
				logger.error("应答信息校验和错误");
				return this.comret;
			}
			else
			{
				this.Parse_Preliminary(ackdRtn.Ack_Recv, this.comret);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(this.comret.Return_Result));
				return this.comret;
			}
		}
		else
		{
			logger.debug("收到了应答");
		}
		// The timeout is given in seconds. Adding 3 leaves margin beyond the terminal's own wait,
		// so a value of 60 becomes 63000 ms.
		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				this.Parse_Preliminary(recv, this.comret);
				logger.debug("回显结果" + Util.toHex(this.comret.Return_Result));
			}
			else
				this.CRC_error(this.comret);
		}
		catch (UserExitException e)
		{
			this.Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * Same acknowledge-then-wait flow as Cmd_Display, but for a frame the caller built already.
	 * The reply is decoded only as far as its header fields.
	 */
	public CommandReturn Cmd_Transfer_WithACK(byte[] message, int timeout)
	{
		comm_connect();
		this.comret = new CommandReturn();
		AckData ackdRtn = waitACK(message);
		if (ackdRtn.AckOK == check_timeout)
		{
			listener.OnNoAck();
			this.comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			return this.comret;
		}
		else if (ackdRtn.AckOK == check_exit)
		{
			this.comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
			return this.comret;
		}
		else if (ackdRtn.AckOK == check_false)
		{
			if (ackdRtn.Ack_Recv == null)
			{
				this.comret.Return_Result = RESULT_CRCERR;
				this.listener.OnCheckCRCErr();
				logger.error("应答信息校验和错误");
				return this.comret;
			}
			else
			{
				this.Parse_Preliminary(ackdRtn.Ack_Recv, this.comret);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(this.comret.Return_Result));
				return this.comret;
			}
		}
		else
		{
			listener.OnWaitingOper();
		}
		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
				this.Parse_Preliminary(recv, this.comret);
			else
				this.CRC_error(this.comret);
		}
		catch (UserExitException e)
		{
			this.Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * Writes the caller's frame without waiting for an acknowledgement, then waits timeout + 3
	 * seconds for one reply and decodes only its header.
	 */
	public CommandReturn Cmd_Transfer_WithoutACK(byte[] message, int timeout)
	{
		comm_connect();
		comm_sendcmd(message);

		comret = new CommandReturn();
		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	public String Current_Ver()
	{
		return this.CurVersion;
	}

	/**
	 * 取卡号
	 */
	public CommandReturn Get_CardNo(int timeout)
	{
		// OnWaitingcard fires after the request is written, while the read is still pending. The
		// card number is extracted only when the result is 0 and data is present.
		comm_connect();

		byte[] message = this.CMD.RQUEST_GETCARDNO(timeout);
		comm_sendcmd(message);

		this.listener.OnWaitingcard();
		comret = new CommandReturn();

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
				{
					Parse_Cardno(comret);
				}
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得磁道信息
	 */
	public CommandReturn Get_CardTrack(int timeout)
	{

		// Track data is split only on a 0 result with data present. Any other result leaves just
		// the header fields for the caller to inspect.
		comm_connect();

		byte[] message = this.CMD.RQUEST_CARD(timeout);
		comm_sendcmd(message);

		this.listener.OnWaitingcard();

		comret = new CommandReturn();

		timeout = (timeout + 3) * 1000;
		try
		{

			recv = com_recv(timeout);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_Track(this.comret.Return_RecvData, comret);
			}
			else
				CRC_error(this.comret);

		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得输入金额
	 */
	public CommandReturn Get_Cash(int timeout)
	{

		// Acknowledged command: a rejected acknowledgement returns the device's result, and a 0
		// final result exposes the typed amount in Return_Cash.
		comm_connect();
		comret = new CommandReturn();
		byte[] message = this.CMD.RQUEST_GETCASH(timeout);
		AckData ackdRtn = waitACK(message);

		if (ackdRtn.AckOK == check_timeout)
		{
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			return comret;
		}
		else if (ackdRtn.AckOK == check_exit)
		{
			comret.Return_Result = RESULT_EXIT;
			logger.error("USER EXIT");
			return comret;
		}
		else if (ackdRtn.AckOK == check_false)
		{
			if (ackdRtn.Ack_Recv == null)
			{
				comret.Return_Result = RESULT_CRCERR;
				this.listener.OnCheckCRCErr();
				logger.error("应答信息校验和错误");
				return comret;
			}
			else
			{
				Parse_Preliminary(ackdRtn.Ack_Recv, comret);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(this.comret.Return_Result));
				return comret;
			}
		}
		else
		{
			logger.error("收到了应答");
			listener.OnWaitingOper();
		}

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, this.comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_Cash(this.comret);
			}
			else
				CRC_error(this.comret);

		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * CheckMAC
	 */
	public CommandReturn Get_CheckMAC(int keyNo, int algorithm, byte[] pan, byte[] checkmac)
	{

		// Calls setAudioVolume again before connecting, which reapplies the stream volume. Because
		// audioSaved is already true, the originally saved settings are kept.
		logger.debug("CheckMAC()");
		setAudioVolume();
		comm_connect();

		byte[] message = this.CMD.RQUEST_CHECKMAC(keyNo, algorithm, pan, checkmac);
		comm_sendcmd(message);
		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回的结果：" + comret.Return_Result);
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{

			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得剩余电量
	 */
	public CommandReturn Get_CommBattery()
	{
		// The battery data is only logged here. Callers read it from Return_RecvData themselves.
		comm_connect();
		byte[] message = CMD.RQUEST_BATLEVEL;
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				if (comret.Return_Result == 0)
					logger.debug("get data="
							+ Util.BinToHex(comret.Return_RecvData, 0,
									comret.Return_RecvData.length)
							+ "   get checkvalue="
							+ (comret.Return_CheckValue == null ? "null"
									: Util.BinToHex(comret.Return_CheckValue, 0,
											comret.Return_CheckValue.length)));
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}

		return this.comret;
	}

	/**
	 * 退出命令
	 */
	public CommandReturn Get_CommExit()
	{

		// Cancels any pending read with comm_reset before connecting, and switches the input
		// inactive on every path whatever Lastreading holds. isDevicePresent uses it as a test
		// command.
		comm_reset();
		comm_connect();
		byte[] message = CMD.RQUEST_EXIT;
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
				Parse_Preliminary(recv, comret);
			else
				CRC_error(comret);
			this.command.in.setActive(false);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
			this.command.in.setActive(false);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
			logger.error("time out ");
			this.command.in.setActive(false);
		}
		return this.comret;

	}

	/**
	 * 手机重传命令
	 */
	public CommandReturn Get_CommReTrans(int get_operator)
	{
		// Asks the terminal to resend its last reply. Unlike most commands, the data is decoded
		// whenever it is present, whatever the result byte says.
		comm_connect();
		byte[] message = CMD.RQUEST_RETRANS;
		comm_sendcmd(message);
		comret = new CommandReturn();

		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				if (this.comret.Return_RecvData != null)
				{
					Parse_ReTrans(get_operator, comret);
				}
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得地址 余额等混合消息
	 * 
	 * @param get_operator
	 *            操作，欲取得消息
	 * @param addr
	 *            地址
	 * @param pin
	 *            传输过程要保持pin一致
	 * @param timeout
	 *            超时
	 */
	public CommandReturn Get_ConOperator(int get_operator, byte[] addr, byte[] pin, byte[] psamKsn, int timeout)
	{
		// Sends the mixed request without waiting for an acknowledgement. On a 0 result the data
		// is decoded by Parse_ConOper, whose layout depends on get_operator.
		comm_connect();

		byte[] message = CMD.RQUEST_ConOper(get_operator, addr, pin, psamKsn, timeout);
		comm_sendcmd(message);

		listener.OnWaitingOper();

		comret = new CommandReturn();

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
				{
					Parse_ConOper(get_operator, this.comret.Return_RecvData,
							comret);
				}
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得数据信息
	 */
	public CommandReturn Get_DataEnc(int keyNo, int algorithm, byte[] randNo,
			byte[] pansn)
	{
		// Uses the normal timeout because no user action is involved. The encrypted data is
		// exposed only on a 0 result.
		comm_connect();

		byte[] message = this.CMD.RQUEST_GETDATAENC(keyNo, algorithm, randNo, pansn);
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
				{
					Parse_GetDataEnc(comret);
				}
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得Encrypted Track Data (3DES)
	 */
	public CommandReturn Get_EncTrack(int keyNo, int dataPolicy, byte[] track, int timeout)
	{

		// Sets the volume again, sends the request, and waits timeout + 3 seconds for a card. On
		// success it splits the reply into the track cipher and an 8-byte PAN.
		setAudioVolume();// 设置音量
		comm_connect();

		byte[] message = CMD.RQUEST_GETDES(keyNo, dataPolicy, track, timeout);
		comm_sendcmd(message);

		listener.OnWaitingcard();

		comret = new CommandReturn();

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_DES(this.comret.Return_RecvData, comret);
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 扩展混合操作
	 */
	public CommandReturn Get_ExtConOperator(int get_operator, byte[] addr,
			byte[] pin, byte[] psamKsn, int time)
	{
		// Acknowledged version of Get_ConOperator whose reply uses the same layout. Every exit
		// path switches the input inactive, including the early returns on acknowledgement
		// failures.
		comm_connect();

		byte[] message = CMD.RQUEST_ExtConOper(get_operator, addr, pin, psamKsn, time);
		comret = new CommandReturn();

		AckData ackdRtn = waitACK(message);

		if (ackdRtn.AckOK == check_timeout)
		{
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			this.command.in.setActive(false);
			return comret;
		}
		else if (ackdRtn.AckOK == check_exit)
		{
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
			this.command.in.setActive(false);
			return comret;
		}
		else if (ackdRtn.AckOK == check_false)
		{
			if (ackdRtn.Ack_Recv == null)
			{
				comret.Return_Result = RESULT_CRCERR;
				this.listener.OnCheckCRCErr();
				logger.error("应答信息校验和错误");
				this.command.in.setActive(false);
				return comret;
			}
			else
			{
				Parse_Preliminary(ackdRtn.Ack_Recv, comret);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(this.comret.Return_Result));
				this.command.in.setActive(false);
				return comret;
			}
		}
		else
		{
			logger.error("收到了应答");
			listener.OnWaitingOper();
		}

		time = (time + 3) * 1000;
		try
		{
			recv = com_recv(time);
			if (recv != null)
			{
				Parse_Preliminary(recv, this.comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_ConOper(get_operator, this.comret.Return_RecvData,
							comret);
			}
			else
			{
				this.CRC_error(comret);
				this.command.in.setActive(false);
			}

		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
			this.command.in.setActive(false);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
			this.command.in.setActive(false);
		}
		return this.comret;
	}

	/**
	 * 扩展的回传控制信息
	 * 
	 * @param get_oper --控制信息指令
	 * @param ctrlword  --控制字
	 * @param timeout --超时时间
	 * @return 返回信息混合体
	 */
	public CommandReturn Get_ExtCtrlConOperator(int get_oper, int runway,
			int mode, int asmd, byte ctrlword, byte[] addr, byte[] pin,
			byte[] KSN, int timeout)
	{

		// Acknowledged request whose reply uses the tag-driven layout of parse_ExtCtrlOper, with
		// get_oper deciding whether the card number and PIN fields are present. The input is
		// switched inactive on every path.
		comm_connect();

		byte[] message = null;
		comret = new CommandReturn();

		message = CMD.RQUEST_ExtCtrlConOper(get_oper, runway, mode, asmd, ctrlword, addr, pin, KSN, timeout);
		AckData ackdRtn = waitACK(message);

		if (ackdRtn.AckOK == check_timeout)
		{
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			this.command.in.setActive(false);
			return comret;
		}
		else if (ackdRtn.AckOK == check_exit)
		{
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
			this.command.in.setActive(false);
			return comret;
		}
		else if (ackdRtn.AckOK == check_false)
		{
			if (ackdRtn.Ack_Recv == null)
			{
				comret.Return_Result = RESULT_CRCERR;
				this.listener.OnCheckCRCErr();
				logger.error("应答信息校验和错误");
				this.command.in.setActive(false);
				return comret;
			}
			else
			{
				Parse_Preliminary(ackdRtn.Ack_Recv, comret);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(this.comret.Return_Result));
				this.command.in.setActive(false);
				return comret;
			}
		}
		else
		{
			listener.OnWaitingOper();
		}

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, this.comret);

				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
				{
					parse_ExtCtrlOper(get_oper, this.comret.Return_RecvData,
							this.comret);
				}
			}
			else
				CRC_error(this.comret);
			this.command.in.setActive(false);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
			this.command.in.setActive(false);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
			this.command.in.setActive(false);
		}
		return this.comret;
	}

	/**
	 * 获取PSAM卡号--扩展
	 */
	public CommandReturn Get_ExtPsamNo()
	{
		// Reply data goes to Parse_PSAMExtNo whenever it is present, even when the result byte is
		// not 0.
		comm_connect();

		byte[] message = this.CMD.RQUEST_GEEXTTKSN;
		comm_sendcmd(message);
		comret = new CommandReturn();

		try
		{
			recv = com_recv(NORMAL_TIMEOUT);

			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);

				if (this.comret.Return_RecvData != null)
					Parse_PSAMExtNo(comret);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{

			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * GetMAC
	 */
	public CommandReturn Get_MAC(int keyNo, int algorithm, byte[] pan, byte[] track)
	{
		// The final false argument is passed to RQUEST_GETMAC as given. The MAC is exposed only on
		// a 0 result.
		logger.debug("getMAC()");
		setAudioVolume();

		comm_connect();

		byte[] message = this.CMD.RQUEST_GETMAC(keyNo, algorithm, pan, track,false);
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);

				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
				{
					Parse_GetMAC(comret);
				}
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得PIN
	 */
	public CommandReturn Get_PIN(int keyNo, int algorithm, byte[] xorpwd,
			byte[] pansn, byte[] pinsn, int timeout)
	{

		// OnWaitingPin fires once the request is written, and the read waits timeout + 3 seconds
		// for entry on the terminal.
		comm_connect();
		byte[] message = this.CMD.RQUEST_GETPIN(keyNo, algorithm, xorpwd, pansn, pinsn, timeout);
		comm_sendcmd(message);
		listener.OnWaitingPin();

		comret = new CommandReturn();

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);

				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_PIN(this.comret.Return_RecvData, comret);
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获取PSAM计数器和卡号
	 * 
	 * @return 返回计数器
	 */
	public CommandReturn Get_PsamNo()
	{
		// Reply data is split into the PSAM number and the terminal serial whenever it is present,
		// whatever the result byte says.
		logger.debug("Get_PsamNo");
		setAudioVolume();
		comm_connect();

		byte[] message = this.CMD.RQUEST_GETKSN;
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (this.comret.Return_RecvData != null)
					Parse_PSAMNo(comret);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * PsamRandom
	 */
	public CommandReturn Get_PsamRandom(int len)
	{
		// The random bytes are exposed in Return_PSAMRandom only on a 0 result.
		comm_connect();
		byte[] message = this.CMD.RQUEST_GETRANDOM(len);
		comm_sendcmd(message);
		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
				{
					Parse_Random(this.comret.Return_RecvData, comret);
				}
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 手机查询打印机的状态
	 */
	public CommandReturn Get_PtrState()
	{
		// Only the header is decoded. The printer status is left in Return_Result and
		// Return_RecvData.
		comm_connect();
		byte[] message = CMD.RQUEST_PRTSTATE;
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (this.phoneParameter.getLastreading().equals("0"))
			{
				logger.debug("非5800");
				this.command.in.setActive(false);
			}
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
			}
			else
				CRC_error(comret);

		}
		catch (UserExitException e)
		{
			this.command.in.setActive(false);
			Exit_error(this.comret);
		}
		catch (IOException e)
		{

			this.command.in.setActive(false);
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 更新密码密钥
	 */
	public CommandReturn Get_RenewKey(int keyNo, byte[] oldMk, byte[] newMk,
			byte[] kcvNmk)
	{

		// Only the header is decoded, so callers learn the outcome from Return_Result alone.
		comm_connect();
		byte[] message = this.CMD.RQUEST_RENEWKEY(keyNo, oldMk, newMk, kcvNmk);
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;

	}

	/**
	 * 更改主密钥
	 */
	public CommandReturn Get_RenewKey(byte[] oldMk, byte[] newMk, byte[] kcvNmk)
	{
		// Uses key index 0.
		return Get_RenewKey(0, oldMk, newMk, kcvNmk);
	}

	/**
	 * 更新VendorTerID
	 */
	public CommandReturn Get_RenewVendorTerID(byte[] vendor, byte[] terID)
	{

		// Writes new vendor and terminal ID values. Only the header of the reply is decoded.
		comm_connect();

		byte[] message = this.CMD.RQUEST_RENEWVT(vendor, terID);
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 透传指令
	 * 
	 * @param servicecode
	 *            业务类型
	 * @param pagenumber
	 *            帧序号
	 * @param recvdata
	 *            数据
	 * @param timeout
	 *            超时
	 */
	public CommandReturn Get_ThroughOrders(int servicecode, int pagenumber, byte[] recvdata, int timeout)
	{
		// Unlike other commands, the timeout here is converted to milliseconds without the extra 3
		// seconds. The payload is split for a result of 0 or of 0xFE (-2), the value
		// Parse_Preliminary sets when the MAC check fails.
		logger.debug("透传指令");

		comm_connect();

		byte[] message = this.CMD.RQUEST_ThroughOrders(servicecode, pagenumber, recvdata, timeout);
		comm_sendcmd(message);

		comret = new CommandReturn();
		timeout = timeout * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (this.comret.Return_RecvData != null && (this.comret.Return_Result == 0x00 || this.comret.Return_Result == -2))
					Parse_ThroughOrders(this.comret.Return_RecvData, comret);
				else
					logger.debug("返回错误");
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 更新待机信息
	 */
	public CommandReturn Get_UpdataStandby(int display, byte[] dispalyinfo,
			int timeout)
	{

		// Only the header of the reply is decoded.
		comm_connect();

		byte[] message = this.CMD.RQUEST_Standby(display, dispalyinfo, timeout);
		comm_sendcmd(message);

		comret = new CommandReturn();

		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获取用户输入的信息
	 */
	public CommandReturn Get_UserInput(int minPincode, int maxPincode, int reporgtimefmt, int encmode, byte[] dispinfo, byte[] pin, int timeout)
	{

		// Acknowledged command: on a 0 final result the raw entry is exposed in Return_Userinput.
		comm_connect();
		comret = new CommandReturn();
		byte[] message = CMD.RQUEST_USERINPUT(minPincode, maxPincode, reporgtimefmt, encmode, dispinfo, pin, timeout);
		AckData ackdRtn = waitACK(message);

		if (ackdRtn.AckOK == check_timeout)
		{
			listener.OnNoAck();
			comret.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
			return comret;
		}
		else if (ackdRtn.AckOK == check_exit)
		{
			comret.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
			return comret;
		}
		else if (ackdRtn.AckOK == check_false)
		{
			if (ackdRtn.Ack_Recv == null)
			{
				comret.Return_Result = RESULT_CRCERR;
				this.listener.OnCheckCRCErr();
				logger.error("应答信息校验和错误");
				return comret;
			}
			else
			{
				Parse_Preliminary(ackdRtn.Ack_Recv, comret);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(this.comret.Return_Result));
				return comret;
			}
		}
		else
		{
			logger.error("收到了应答");
			listener.OnWaitingOper();
		}

		timeout = (timeout + 3) * 1000;
		try
		{
			recv = com_recv(timeout);
			if (recv != null)
			{
				Parse_Preliminary(recv, this.comret);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_UserInput(this.comret);
			}
			else
				CRC_error(this.comret);

		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 获得VendorID与TerminalNo
	 */
	public CommandReturn Get_VendorTerID()
	{

		// On a 0 result, the two length-prefixed fields are split into Return_Vendor and
		// Return_TerID.
		comm_connect();
		byte[] message = CMD.RQUEST_VT;
		comm_sendcmd(message);

		comret = new CommandReturn();
		try
		{
			recv = com_recv(NORMAL_TIMEOUT);
			if (recv != null)
			{
				Parse_Preliminary(recv, comret);
				logger.debug("返回结果：" + comret.Return_Result);
				if (this.comret.Return_RecvData != null && this.comret.Return_Result == 0x00)
					Parse_VT(this.comret.Return_RecvData, comret);
			}
			else
				CRC_error(comret);
		}
		catch (UserExitException e)
		{
			Exit_error(this.comret);
		}
		catch (IOException e)
		{
			Timeout_error(this.comret);
		}
		return this.comret;
	}

	/**
	 * 初始化命令
	 */

	public void Init(byte[] key)
	{
		// The key applies to every later send and reply check, and passing null turns both off.
		this.check_key = key;
	}

	/**
	 * 释放设备
	 */
	public void ReleaseDevice()
	{
		// Closes the connection, unregisters the headset receiver, restores the saved audio
		// settings, and clears the singleton. A new GetInstance call is needed afterwards.
		try
		{
			logger.error("RELEASE DEVICE");
			command.closeConnect();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.unregisterServiceReceiver();
		if (audioSaved)
		{
			getAudioVolume();
			audioSaved = false;
		}
		DeviceDetectState = 0;
		if (m_Instance != null)
		{
			m_Instance = null;
		}
	}

	/**
	 * 设置关机时间清零功能
	 */
	public CommandReturn Set_CloseTimeReset(int signal)
	{
		// Sends nothing and returns the current comret.
		return comret;
	}

	/**
	 * FSK参数设置
	 */
	public CommandReturn Set_FSKParameter(boolean fsk, boolean signal)
	{
		// Sends nothing and returns the current comret.
		return comret;
	}

	/**
	 * 更新信息
	 * 
	 * @param infoitem
	 *            信息项
	 * @param xmkvalue
	 *            密文值
	 */
	public CommandReturn Set_InfoRenew(int infoitem, byte[] xmkvalue)
	{
		// Sends nothing and returns the current comret.
		return comret;
	}

	/**
	 * 打印数据流
	 * @param prtamount 打印的数据条数
	 * @param data 打印数据
	 */
	public CommandReturn Set_PtrData(int prtamount, String[] data, int timeout)
	{
		// When encoding succeeds, one packet is sent, or two are sent in order with the second
		// only after the first returns 0. When encoding fails, only Return_Result is set, to
		// RESULT_DATALENERR, and nothing is sent.
		CommandReturn prtCommand =new CommandReturn();
		if(EncodeData(prtamount, data)){//数据编码成功
			if(prtdatasum == 0){
				prtCommand = Set_PtrData(1, 1, F2FCommandController.prtamount,printdata1, timeout);
			}
			else if(prtdatasum == 1){
				prtCommand = Set_PtrData(1, 2, F2FCommandController.prtamount,printdata1, timeout);
				if (prtCommand.Return_Result == 0x00)
					prtCommand = Set_PtrData(2, 2, F2FCommandController.prtamount,printdata2, timeout);
			}
		}
		else{
			prtCommand.Return_Result = RESULT_DATALENERR;
		}
		return prtCommand;
	}

	/**
	 * Cancels a pending read on the input. Any exception, including one from a null input, is
	 * ignored.
	 */
	public void comm_reset()
	{
		try
		{
			logger.error("撤销上次命令");
			command.in.cancel();
		}
		catch (Exception e)
		{

		}
	}
	/**
	 * 获取终端类型
	 * 
	 * @return 终端类型，失败返回-1
	 */
	public int getTerminalType()
	{
		// Returns the first data byte as a signed value, so 0x85 comes back as -123. -1 is
		// returned when the result byte is not 0.
		logger.debug("获取终端类型");

		int terminalType = -1;
		byte ackResult;
		comm_connect();
		ReturnData returnData = getTerminalTypeRe();
		ackResult = returnData.getAckResult();
		logger.debug("ackResult: " + ackResult);
		if (ackResult == 0)
		{
			byte[] data = returnData.getData();
			logger.debug("成功：" + ackResult);
			terminalType = data[0];
		}
		else
		{
			logger.debug("应答结果:" + ackResult);
		}

		return terminalType;
	}

	/**
	 * 获取监听
	 */
	public CommandStateChangedListener getlistener()
	{
		return this.listener;
	}

	/**
	 * Polls DeviceDetectState every 50 ms for up to 41 rounds, about 2 seconds, while it is still
	 * 0. Only WAITCONDETECT leads to a test exit command, which is retried once on timeout, and a
	 * 0 result means present. The listener is told the outcome either way.
	 */
	public boolean isDevicePresent()
	{
		int waitDectedCard = 0;
		boolean isDevicePresent = false;
		logger.error("into device detect , device state=" + DeviceDetectState);
		while (DeviceDetectState == 0 && waitDectedCard <= 40)// 等待的时间少于2s
		{
			waitDectedCard++;
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (DeviceDetectState == DEVICE_NODEVICE)
		{
			logger.error("未检测到终端插入");
		}
		else if (DeviceDetectState == WAITCONDETECT)// 存在设备
		{
			logger.debug("begin to test command");
			CommandReturn reCommandReturn = Get_CommExit();
			if (reCommandReturn.Return_Result == RESULT_TIMEOUT)
				reCommandReturn = Get_CommExit();
			if (reCommandReturn.Return_Result == 0x00)
			{
				logger.error("终端正常");
				isDevicePresent = true;// 存在音频设备
			}
			else
			{
				logger.error("终端不可用");
			}
		}
		if (isDevicePresent)
			listener.OnDevicePresent();
		else
			listener.OnDeviceUnPresent();
		return isDevicePresent;
	}

	/**
	 * Registers only once. unregisterServiceReceiver sets the field back to null so a later call
	 * can register again.
	 */
	public void registerServiceReceiver()
	{
		if (serviceReceiver == null)
		{
			serviceReceiver = new F2FHeadsetPlugReceiver(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.HEADSET_PLUG");
			context.registerReceiver(serviceReceiver, intentFilter);
			logger.debug("register ServiceReceiver");
		}
	}

	/**
	 * IC卡回写
	 * @param authorisationResponseCode     授权响应码
	 * @param issuerAuthenticationData      发卡行认证数据
	 */
	public CommandReturn secondIssuanceRe(String authorisationResponseCode, byte[] issuerAuthenticationData){
		// Sends without an acknowledgement and decodes through commandAnalyze. The script result
		// is parsed only on a 0 result. No frame, whether from a null read or a caught exception,
		// is reported as a timeout.
		logger.debug("IC卡回写命令");
		
		comm_connect();
		CommandReturn secondIssuanceRe = new CommandReturn();
		byte[] message = CMD.getSecondIssuanceCommand(authorisationResponseCode, issuerAuthenticationData);
		comm_sendcmd(message);
		byte[] receiveData = null;
		try{
			receiveData = com_recv(NORMAL_TIMEOUT);
		}catch(IOException e){
			e.printStackTrace();
		}		
		
		if(receiveData != null){
			secondIssuanceRe = commandAnalyze.Parse_Preliminary(receiveData);
			if(secondIssuanceRe.Return_Result == 0x00){
				logger.debug("解析返回数据");
				secondIssuanceRe = commandAnalyze.Parse_resuiltScriptIC(receiveData,secondIssuanceRe);
			}
		}else{
			Timeout_error(secondIssuanceRe);
		}

		return secondIssuanceRe;
	}
	
	/**
	 * IC卡交易 命令 statEmvSwiper
	 */
	public CommandReturn statEmvSwiper(int operationCode, int keyIndex, int algorithm, int requestTimeout, byte[] cardDataCode,
			byte[] terminalTime, String cardResponseTime, byte[] amount, int timeOutCount, TransactionInfo icData){
		// Sends the IC card request through waitACK, then waits timeout + 3 seconds for the
		// outcome.
		logger.debug("IC卡交易命令");
		
		byte[] receiveData = null;
		
		comm_connect();
		CommandReturn startEmvSwiperRe = new CommandReturn();
		AckData ackdRtn = waitACK(CMD.getStatEmvSwiperCommand((byte)operationCode, keyIndex, algorithm, requestTimeout, cardDataCode, terminalTime, cardResponseTime, amount, icData, timeOutCount));
		if(ackdRtn.AckOK == check_timeout)
		{
			startEmvSwiperRe.Return_Result = RESULT_TIMEOUT;
			logger.error("没有收到应答信息");
		}
		else if(ackdRtn.AckOK == check_exit)
		{
			startEmvSwiperRe.Return_Result = RESULT_EXIT;
			logger.error("用户退出");
		}
		else if(ackdRtn.AckOK == check_false)
		{
			if(ackdRtn.Ack_Recv == null)
			{
				startEmvSwiperRe.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.error("应答信息校验和错误");
			}
			else
			{
				startEmvSwiperRe = commandAnalyze.Parse_Preliminary(ackdRtn.Ack_Recv);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(startEmvSwiperRe.Return_Result));
			}
		}
		else
		{
			listener.onWaitingOper();
			int recvTimeout = (timeOutCount + 3) * 1000;
			try{
				receiveData = com_recv(recvTimeout);
			}catch(IOException e){
				e.printStackTrace();
			}		
			
			if(receiveData != null){
				startEmvSwiperRe = commandAnalyze.Parse_Preliminary(receiveData);
				// 0x84 means the terminal needs a second step: the listener is told and a second
				// read replaces the frame. If that read throws, receiveData still holds the first
				// frame.
				if(startEmvSwiperRe.Return_Result == -124){//0x84
					listener.onICWaitingOper();
					try{
						receiveData = com_recv(recvTimeout);
					}catch(IOException e){
						e.printStackTrace();
					}
				}else if(startEmvSwiperRe.Return_Result == -122){//0x86  用户操作失败
					logger.debug("IC卡操作失败");
					return startEmvSwiperRe;
				}
				
				// The frame is decoded again here because a second read may have replaced it. EMV
				// data is parsed only for a 0 result.
				startEmvSwiperRe = commandAnalyze.Parse_Preliminary(receiveData);
				if((startEmvSwiperRe.Return_RecvData != null) && (startEmvSwiperRe.Return_Result == 0x00)){
					startEmvSwiperRe = commandAnalyze.parse_EmvSwiper(operationCode, startEmvSwiperRe.Return_RecvData,startEmvSwiperRe, null);
				}
			}else{
				Timeout_error(startEmvSwiperRe);
			}
		}	
		
		return startEmvSwiperRe;
	}

	/**
	 * Safe to call more than once: it acts only while a receiver is registered.
	 */
	public void unregisterServiceReceiver()
	{
		if (serviceReceiver != null)
		{
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
			logger.debug("unregister ServiceReceiver");
		}
	}
	
	/**
	 * 更新待机信息
	 */
	public CommandReturn updateHomeScreen(String termialInformation, String nonTerminalInfo){
		// Here a null read is reported as a timeout rather than the checksum error that most
		// commands record.
		byte[] receiveData = null;
		
		comm_connect();
		comm_sendcmd(ICommandConstant.updateHomeScreenCommand(termialInformation, nonTerminalInfo));
		
		CommandReturn CommandReturn = new CommandReturn();
		try{
			receiveData = com_recv(NORMAL_TIMEOUT);
			if(receiveData != null){
				Parse_Preliminary(receiveData, CommandReturn);
				logger.debug("返回结果：" + CommandReturn.Return_Result);
			}else{
				Timeout_error(CommandReturn);
			}
		}catch(UserExitException e){
			Exit_error(CommandReturn);
		}catch(IOException e){
			e.printStackTrace();
			Timeout_error(CommandReturn);
		}
		return CommandReturn;
	}
	
	/**
	 * 参数下载
	 */
	public CommandReturn updateTerminalParameters(int keyIndex, int algorithm, byte[] XMK){
		// Only the header is decoded, through commandAnalyze, and a missing frame is reported as a
		// timeout.
		logger.debug("IC卡参数下载命令");
		byte[] receiveData = null;
		CommandReturn  getTerminalParametersRe = new CommandReturn();
		
		comm_connect();
		comm_sendcmd(CMD.getUpdateTerminalParametersCommand(keyIndex, algorithm, XMK));
		try{
			receiveData = com_recv(NORMAL_TIMEOUT);
		}catch(IOException e){
			e.printStackTrace();
		}
		
		if(receiveData != null){
			getTerminalParametersRe = commandAnalyze.Parse_Preliminary(receiveData);
		}else{
			Timeout_error(getTerminalParametersRe);
		}
		
		return getTerminalParametersRe;
	}

	/** 数据层 */
	static class AckData {
		/**
		 * AckOK starts as check_false, so a holder that is never filled reads as a failed
		 * acknowledgement. Ack_Recv keeps the raw acknowledgement frame for decoding a rejection.
		 */
		final F2FCommandController controller;
		/** 应答数据 */
		byte[] Ack_Recv;
		int AckOK;

		public AckData(F2FCommandController f2fCommandController) {
			super();
			controller = f2fCommandController;
			AckOK = F2FCommandController.check_false;
		}
	}
}
