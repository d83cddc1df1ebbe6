/*
 * Drives an audio-jack card reader through the shared CommandControl link and turns its byte
 * replies into CardBean, ReturnData and CommandReturn results. Construction loads per-phone audio
 * settings from the database, or uses defaults, and saves and overrides the phone's ringer mode
 * and music volume; deleteCSwiper restores them. Most request methods follow one sequence: refuse
 * when the link is busy, connect with phoneParameter, derive a timeout from the head length, pause
 * recording when lastreading is "0", submit a frame, unpause, then parse. Progress and results
 * reach the app in two ways: as broadcasts of the shared intent field, limited to the app's own
 * package, and as calls on the state listener. The fields state, needexit, userstop and intent are
 * shared by every operation, and stopCSwiper works through needexit and userstop to break a
 * blocking card wait.
 */
package com.soldania.cswiper4;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.soldania.android.data.FirmwareVersions;
import com.soldania.android.db.AISHUAVersion;
import com.soldania.android.db.DBManager;
import com.soldania.android.db.DBParameter;
import com.soldania.android.db.PhoneParameter;
import com.soldania.android.exception.CommandTimeoutException;
import com.soldania.android.exception.UserCancelException;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.SharedPreferencesUtils;
import com.soldania.android.lib.TypeConversion;
import com.soldania.protol.android.CommandAnalyze;
import com.soldania.protol.android.CommandReturn;
import com.soldania.protol.android.Customer;
import com.soldania.protol.android.DESede;
import com.soldania.protol.android.ICommandConstant;
import com.soldania.protol.android.ProtocolType;
import com.soldania.protol.android.ReturnData;
import com.soldania.protol.android.TransactionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSwiper {

	/**
	 * Receives the callbacks that the on* methods below forward. It is set once, by the first
	 * GetInstance call.
	 */
	CSwiperStateChangedListener stateChangedListener;
	private Context context;

	private AudioManager audioManager;

	/**
	 * Configuration store. It holds the last reader version string seen by SearchDevice, and the
	 * saved ringer mode and music volume.
	 */
	SharedPreferencesUtils shutils;
	Logger logger = Logger.getInstance(CSwiper.class);

	/**
	 * Shared link singleton. Every submit, read and write goes through it. GetUsedState reports a
	 * busy link, and each public request checks that before doing anything.
	 */
	private CommandControl command = CommandControl.getInstance();
	boolean devicestate = false;
	/**
	 * Singleton slot filled by GetInstance and cleared by deleteCSwiper, so the next GetInstance
	 * builds a fresh controller with new context and listener.
	 */
	private static CSwiper m_Instance;
	/**
	 * Instance used for the command builders that are instance methods, such as the card data,
	 * second issuance, EMV swipe and parameter update frames.
	 */
	private CommandConstant CMD = new CommandConstant();

	/**
	 * Registered by registerServiceReceiver for the app's STOP_RECORDING action and for headset
	 * plug events. It is set back to null by unregisterServiceReceiver.
	 */
	private CSwiperEventReceiver serviceReceiver;
	private HeadsetPlugReceiver routeChangeReceiver;
	DBManager dboperator;
	/**
	 * Base wait in milliseconds. Most requests add it to the numeric head length, so the default
	 * head length "500" gives 3500 ms.
	 */
	private final static int NORMAL_TIMEOUT = 3000;

	/**
	 * Hex text turned into the publicKey bytes when the class loads. publickeyRepair sends those
	 * bytes as terminal parameter type 0, index 0.
	 */
	private static final String publicKeyStr = "309f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";
	public static final String publicKeyStr3 = "309F0605A0000003339F220102DF050420211231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060";
	/**
	 * Decoded once, statically. The same array is passed to updateTerminalParameters on every
	 * repair.
	 */
	private static byte[] publicKey = Util.hexStringToByteArray(publicKeyStr);

	/**
	 * Result codes shared by isSueecePan and sendcmdwithack. check_false means an unrecognised or
	 * empty reply, check_success an accepted command, check_exit a cancel or I/O failure, and
	 * check_timeout, set only by sendcmdwithack, a reply that never came.
	 */
	private static int check_false = 2;
	private static int check_success = 1;
	private static int check_exit = 3;
	private static int check_timeout = 4;
	/**
	 * Values put in the "errcode" extra of the state-8 broadcast. ERROR covers device and
	 * busy-link errors, and ERROR_FAIL_TO_GET_KSN covers a rejected KSN reply.
	 */
	private static int ERROR = 1;
	private static int ERROR_FAIL_TO_START = 2;
	private static int ERROR_FAIL_TO_GET_KSN = 3;

	/**
	 * True while a card-wait command is outstanding on the reader. initFskCSwiper sends the exit
	 * command only when it is set. Errors, timeouts and the arrival of card data clear it, so a
	 * later stop does not cancel a finished command.
	 */
	private boolean needexit = false;
	/**
	 * Set by statEmvSwiper from bit 0x10 of the first terminal capability byte, or forced true by
	 * huifu. When true, parseStatEmvSwiperSecondEx leaves the tail of the track hex in place.
	 */
	private boolean icRandom = false;
	/**
	 * Re-entrancy guard for stopCSwiper. A nested call skips the cancel block and only resets the
	 * state.
	 */
	private boolean instop = false;
	/**
	 * Set by initFskCSwiper when a stop closes the input stream. The read loops in onWaitingCard,
	 * statEmvSwiperEx and getCardNo end when it becomes true. Each new operation clears it first,
	 * and myInterrupt clears it again.
	 */
	private boolean userstop = false;
	/**
	 * Byte length of the random number appended to the track data. statEmvSwiperEx sets it to 8 or
	 * 4, and parseStatEmvSwiperSecondEx cuts randomlength * 2 hex characters off the track hex.
	 */
	private int randomlength = 0;

	/**
	 * The one Intent that sendBroadcast sends. Extras put on it stay for every later broadcast
	 * until startDetector or parseStatEmvSwiperSecondEx assigns a new Intent.
	 */
	Intent intent;
	/**
	 * Live audio link settings. They are passed to setf2fFrequency and connect, and their head
	 * length feeds most timeouts. A change reaches an open link only through setf2fFrequency or
	 * after the connection is closed.
	 */
	private PhoneParameter phoneParameter;
	/**
	 * Database row for this phone model, or null when none matched. It supplies the volume and
	 * flags in setAudioVolume and both rate sets that SearchDevice and chackparamterver choose
	 * between.
	 */
	private DBParameter dbParameter;

	/**
	 * Controller state. The start methods accept work only in STATE_IDLE, and resetCSwiper returns
	 * it there.
	 */
	CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;

	/**
	 * Codes sent as the "errresult" extra by DecodeError.
	 */
	private final static int DECODE_SWIPE_FAIL = 1;
	private final static int DECODE_CRC_ERROR = 2;
	private final static int DECODE_COMM_ERROR = 3;
	private final static int DECODE_UNKNOWN_ERROR = 4;
	private final static int ENCRYPTION_FAILURE_ERROR = 5;

	/**
	 * Public switch. When true, every statEmvSwiper overload treats track data as plain by forcing
	 * icRandom.
	 */
	public boolean huifu = false;
	/**
	 * When non-null, Parse_Preliminary checks each reply's trailing 4-byte value against
	 * DESede.Checkmac with this key, and Parse_ReturnCheck extracts that value. When null, both
	 * checks are skipped.
	 */
	public byte[] check_key = null;

	/**
	 * IC 卡命令结果respose字段含义
	 */
	private final static int ACK_RESULT_INDEX = 5;
	/**
	 * Result byte that marks success at ACK_RESULT_INDEX in a reply frame.
	 */
	private final static byte ACK_RESULT = 0x00;

	/**
	 * The order matters: the receiver is registered before any command can broadcast, the database
	 * row is looked up by device name, and phoneParameter is copied from that row or filled with
	 * defaults. setAudioVolume runs last because it reads the stream volume and flags from
	 * dbParameter.
	 */
	private CSwiper(Context context,
			CSwiperStateChangedListener stateChangedListener) {
		this.context = context;
		this.stateChangedListener = stateChangedListener;
		shutils = new SharedPreferencesUtils(this.context);
		dboperator = DBManager.GetInstance(this.context);
		intent = new Intent("com.soldania.cswiper4.STOP_RECORDING");
		registerServiceReceiver();
		// Null when the table has no row for this device name. getphoneParameter seeds an empty
		// table before the lookup.
		dbParameter = getphoneParameter(CommandControl.getDeviceName());
		if (dbParameter != null) {
			logger.error("ok");
			phoneParameter = new PhoneParameter();
			phoneParameter.setHeadlength(dbParameter.getHeadlength());
			phoneParameter.setInSampleF(dbParameter.getInSampleF());
			phoneParameter.setIsSoundeffect(dbParameter.getIsSoundeffect());
			phoneParameter.setLastreading(dbParameter.getLastreading());
			phoneParameter.setModelnumber(dbParameter.getModelnumber());
			phoneParameter.setOSname(dbParameter.getOSname());
			phoneParameter.setOutSampleF(dbParameter.getOutSampleF());
			phoneParameter.setPausestype(dbParameter.getPausestype());
			phoneParameter.setSendspeed(dbParameter.getSendspeed());
			phoneParameter.setDecodeprm(dbParameter.getDecodeprm());
			phoneParameter.setPlaytime(dbParameter.getPlaytime());
			phoneParameter.setStreamVolumeflags(dbParameter
					.getStreamVolumeflags());
		} else {
			// Fallback when no row matches: an 8000 Hz sample rate both ways, send speed 1 and
			// head length 500. With these defaults most requests wait 500 + 3000 = 3500 ms.
			phoneParameter = new PhoneParameter();
			logger.error("null");
			phoneParameter.setHeadlength("500");
			phoneParameter.setInSampleF("8000");
			phoneParameter.setOutSampleF("8000");
			phoneParameter.setSendspeed("1");
			phoneParameter.setIsSoundeffect("0");
			phoneParameter.setLastreading("0");
			phoneParameter.setModelnumber("unknow");
			phoneParameter.setOSname("unknow");
			phoneParameter.setPausestype("1");
			phoneParameter.setDecodeprm("1");
			phoneParameter.setPlaytime("0");
			phoneParameter.setStreamVolumeflags("4");
		}
		// Saves the current ringer mode and music volume before changing them, so deleteCSwiper
		// can restore them later through getAudioVolume.
		setAudioVolume();
	}

	/**
	 * Reports a decode failure as broadcast state 9 with the code in "errresult". It also clears
	 * needexit, because the reader has already answered the outstanding command.
	 */
	private void DecodeError(int result) {
		needexit = false;
		intent.putExtra("errresult", result);
		sendBroadcast(9);
	}

	private void EmvOperationWaitiing() {
		stateChangedListener.EmvOperationWaitiing();
	}

	/**
	 * Lazy singleton without synchronisation. Once an instance exists, the context and listener
	 * arguments of later calls are ignored until deleteCSwiper clears the slot.
	 */
	public static CSwiper GetInstance(Context context,
			CSwiperStateChangedListener listener) {
		if (m_Instance == null) {
			m_Instance = new CSwiper(context, listener);
		}
		return m_Instance;
	}

	/**
	 * Reply frame layout used here: bytes 0-1 length of the rest, byte 2 version, bytes 3-4
	 * command, byte 5 result, bytes 6-7 data length, data from byte 8, and a 4-byte check value at
	 * the end when check_key is set. A failed check turns the result into -2, except for command
	 * 0200.
	 */
	private void Parse_Preliminary(byte[] InByte, CommandReturn _Return) {
		_Return.Return_Version = Parse_ReturnVersion(InByte);

		_Return.Return_Cmd = Parse_ReturnCmd(InByte);
		_Return.Return_Result = Parse_ReturnResult(InByte);
		_Return.Return_RecvData = Parse_ReturnData(InByte);
		_Return.Return_CheckValue = Parse_ReturnCheck(InByte);
		String strcmd = TypeConversion.byte2hex(_Return.Return_Cmd);
		// A failed check only matters when check_key is set, since Parse_VerifyResult returns true
		// for a null key. Command 0200 replies keep their result even when the check fails.
		if (!Parse_VerifyResult(InByte, check_key) && !strcmd.equals("0200")) {
			logger.debug("校验不对返回 FE");
			_Return.Return_Result = (byte) -2;
		}
	}

	/**
	 * The length header counts the bytes after itself, so offset header - 2 equals frame length -
	 * 4. For a header of 0x00 0x20 the frame holds 34 bytes, and bytes 30 to 33 are copied.
	 */
	private byte[] Parse_ReturnCheck(byte[] Buff) {
		byte[] Return_Check = null;
		if (check_key != null) {
			Return_Check = new byte[4];
			System.arraycopy(Buff, Util.UnB(Buff[0]) * 256
					+ Util.UnB(Buff[1]) - 2, Return_Check, 0, 4);
		}

		return Return_Check;
	}

	private byte[] Parse_ReturnCmd(byte[] Buff) {
		byte[] Return_Cmd = new byte[2];
		System.arraycopy(Buff, 3, Return_Cmd, 0, 2);
		return Return_Cmd;
	}

	/**
	 * Data length is bytes 6-7, big-endian and unsigned, so 0x01 0x02 gives 258 bytes copied from
	 * offset 8. A zero length returns null rather than an empty array.
	 */
	private byte[] Parse_ReturnData(byte[] Buff) {
		int len1 = Util.UnB(Buff[6]) * 256
				+ Util.UnB(Buff[7]);
		byte[] Return_Data = null;
		if (len1 != 0) {
			Return_Data = new byte[len1];
			System.arraycopy(Buff, 8, Return_Data, 0, len1);
		}

		return Return_Data;
	}

	private byte Parse_ReturnResult(byte[] Buff) {
		return Buff[ACK_RESULT_INDEX];
	}

	private byte Parse_ReturnVersion(byte[] Buff) {
		return Buff[2];
	}

	/**
	 * The first data byte becomes Return_Order and the rest becomes Return_ThroughDate. The array
	 * must be non-null and hold at least one byte.
	 */
	private void Parse_ThroughOrders(byte[] aThrough, CommandReturn _Return) {
		logger.debug("data" + Util.BinToHex(aThrough, 0, aThrough.length));
		_Return.Return_Order = aThrough[0];
		_Return.Return_ThroughDate = new byte[aThrough.length - 1];
		System.arraycopy(aThrough, 1, _Return.Return_ThroughDate, 0,
				aThrough.length - 1);
	}

	/**
	 * Recomputes the check over every byte from index 2 up to, but not including, the last four,
	 * then compares it with those four. A 40-byte frame hashes bytes 2 to 35 and compares the
	 * result with bytes 36 to 39. A thrown exception leaves the result false.
	 */
	private boolean Parse_VerifyResult(byte[] data, byte[] key) {
		boolean who = false;
		if (key == null) {
			who = true;
		} else {
			byte[] Return_CheckValue = new byte[4];
			System.arraycopy(data, data.length - 4, Return_CheckValue, 0, 4);
			byte[] CalcData = new byte[data.length - 6];
			System.arraycopy(data, 2, CalcData, 0, data.length - 6);
			try {
				byte[] CheckValue = DESede.Checkmac(CalcData, key);
				who = Arrays.equals(Return_CheckValue, CheckValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return who;
	}

	/**
	 * Reads the reader's KSN and firmware version, and adapts the link rates when the version
	 * differs from the stored one. Failures return null after a broadcast: a cancel or I/O error
	 * gives state 6 through myInterrupt, and a timeout gives state 7.
	 */
	private CardBean SearchDevice() {

		CardBean cardInfo = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {
			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						// A head length that does not parse keeps the 2000 ms fallback. The
						// default "500" gives 3500 ms.
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] bte = CommandConstant.RRQUEST_GETKSN;
					receiveData = command.submit(bte, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return cardInfo;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return cardInfo;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return cardInfo;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return cardInfo;
			}

			// Recording was paused only when lastreading is "0", but it is unpaused
			// unconditionally once the reply is in.
			pausesCSwiper(false);
			cardInfo = parseKsn(receiveData);

			if (cardInfo != null && cardInfo.GetterVersion() != null) {
				String s = Util.BytesToString(cardInfo.GetterVersion());
				double aish = 0;
				try {
					// Characters 3 to 6 of the version string are read as a number. For "vHH1.04"
					// this yields 1.04, which is below 3.0, so the old rate set is chosen unless
					// FirmwareVersions accepts the string.
					aish = Double.valueOf(s.substring(3, 7));
				} catch (Exception e) {
				}
				logger.debug("Version:" + s);
				// Runs only when the version changed. The new string is stored, and the link is
				// closed so the next startConnect reconnects with the rates chosen below. Without
				// dbParameter there is nothing to switch to, and the current rates stay.
				if (!s.equals(getShUtVer())) {
					logger.debug("版本不一致,更新参数和通信速率");
					shutils.setConfigString("Config", "AISHUAVER", s);
					try {
						command.closeConnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (dbParameter != null) {
						if (FirmwareVersions.isSupported(s) || aish >= 3.0) {
							logger.debug("高版本重设参数");
							phoneParameter.setInSampleF(dbParameter
									.getInSampleF());
							phoneParameter.setOutSampleF(dbParameter
									.getOutSampleF());
							phoneParameter.setSendspeed(dbParameter
									.getSendspeed());
						} else {
							logger.debug("低版本重设通讯速率");
							phoneParameter.setInSampleF(dbParameter
									.getOldInSampleF());
							phoneParameter.setOutSampleF(dbParameter
									.getOldOutSampleF());
							phoneParameter.setSendspeed(dbParameter
									.getOldSendspeed());
						}
					}
				}
			}
		}

		return cardInfo;
	}

	/**
	 * Closes an open link, ignoring I/O failure, and returns the state to idle. No exit command is
	 * sent to the reader here.
	 */
	private void SstopCSwiper() {
		logger.debug("ss关闭连接 " + needexit);
		try {
			if (command.isConnect()) {
				command.closeConnect();
			}
		} catch (IOException e) {
		}
		resetCSwiper();
	}

	/**
	 * Common timeout path: clears needexit, resumes recording and sends broadcast state 7. The
	 * controller state is left as it is.
	 */
	private void Timeout() {
		needexit = false;
		logger.debug("interrupt by TIMEOUT");
		pausesCSwiper(false);
		sendBroadcast(7);
	}

	/**
	 * Looks up the version table with the same "modelnumber=" key style as the phone table, which
	 * carries the comparison operator in the key. Returns the first row's send speed, or 0 when no
	 * row matches or the value is not numeric.
	 */
	private int aishuaVerSendSpeed(String modelnumber) {

		dboperator = DBManager.GetInstance(context);
		Map<String, String> cons = new HashMap<String, String>();
		cons.put("modelnumber=", modelnumber);
		int aishuaVerSendSpeed = 0;
		List beanList = dboperator.queryBeanList("TB_AISHUAVERSION", cons);
		if (beanList != null && beanList.size() > 0) {
			logger.debug("适配列表中存在手机型号");
			AISHUAVersion bean = (AISHUAVersion) beanList.get(0);
			try {
				aishuaVerSendSpeed = Integer.valueOf(bean.getSendspeed());
			} catch (Exception e) {

			}
		} else {
			logger.debug("未在刷卡器版本列表中,刷卡器版本:" + modelnumber);
		}
		return aishuaVerSendSpeed;
	}

	/**
	 * Applies database rates for any firmware except vHH1.04, and needs a non-null dbParameter.
	 * When old and new sample rates match, only the send speed changes, applied live through
	 * setf2fFrequency. Otherwise the link is closed so all three values take effect on reconnect.
	 */
	private void chackparamterver(String aver) {
		if (!aver.equals("vHH1.04")) {
			if (dbParameter.oldInSampleF.equals(dbParameter.inSampleF)
					&& dbParameter.oldOutSampleF.equals(dbParameter.outSampleF)) {
				logger.debug("高版本重设通讯速率");
				phoneParameter.setSendspeed(dbParameter.getSendspeed());

				command.setf2fFrequency(phoneParameter);
			} else {
				try {
					command.closeConnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				logger.debug("高版本重设参数");
				phoneParameter.setInSampleF(dbParameter.getInSampleF());
				phoneParameter.setOutSampleF(dbParameter.getOutSampleF());
				phoneParameter.setSendspeed(dbParameter.getSendspeed());
			}
			// Firmware vHH1.05 and vHH1.06 cap a stored speed of "4" at "3", applied immediately.
			if (aver.equals("vHH1.05") || aver.equals("vHH1.06")) {
				if (dbParameter.getSendspeed().equals("4")) {
					logger.debug("vHH1.05 or vHH1.06 使用3k");
					phoneParameter.setSendspeed("3");
					command.setf2fFrequency(phoneParameter);
				}
			}
		}
	}

	/**
	 * Applies the frequencies, then connects with a 5000 ms limit and recording paused when
	 * lastreading is "0". An I/O failure is only printed, so the caller has to check isConnect
	 * itself.
	 */
	private void comm_connect() {
		try {
			logger.debug("phoneParameter is" + phoneParameter);
			command.setf2fFrequency(phoneParameter);
			command.connect(5000, true, phoneParameter);

			if (phoneParameter.getLastreading().equals("0")) {
				command.in.setPaused(true);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Searches for a working send speed, starting from a level derived from the input sample rate
	 * and stepping down until a KSN comes back. A success replaces this phone's database row. On
	 * failure the returned CardBean is empty, or holds whatever parseKsn gave for a bad reply.
	 */
	private CardBean getAdaptation(PhoneParameter phoneParameter) {
		CardBean cardInfo = new CardBean();

		logger.debug("进行手机适配性检查");

		int currect = 1;
		// Starting level: 44100 or 32000 Hz gives 4, 24000 gives 3, 16000 gives 2, and 8000 or any
		// other rate gives 1. A 44100 Hz phone therefore tries 4, 3, 2, then 1.
		if (phoneParameter.getInSampleF().equals("44100")
				|| phoneParameter.getInSampleF().equals("32000")) {
			currect = 4;
		}

		if (phoneParameter.getInSampleF().equals("24000")) {
			currect = 3;
		}

		if (phoneParameter.getInSampleF().equals("16000")) {
			currect = 2;
		}

		if (phoneParameter.getInSampleF().equals("8000")) {
			currect = 1;
		}

		byte[] receiveData = null;

		phoneParameter.setSendspeed(currect + "");
		try {
			command.setf2fFrequency(phoneParameter);
			command.connect(8000, true, phoneParameter);

			pausesCSwiper(true);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 判断链路是否建立
		int adaptedSpeed = 0;
		// Without a link the loop is skipped, because the level is zeroed.
		if (!command.isConnect()) {
			currect = 0;
		}

		// 从高到低逐级尝试发送速率，直到读到KSN
		while (currect > 0 && adaptedSpeed == 0) {
			logger.debug("CURRENT FREQ IS " + currect);
			try {
				phoneParameter.setSendspeed(currect + "");
				command.setf2fFrequency(phoneParameter);
				receiveData = command.submit(CommandConstant.RRQUEST_GETKSN,
						NORMAL_TIMEOUT + 1000);
				if (receiveData != null) {
					cardInfo = parseKsn(receiveData);
					adaptedSpeed = currect;
				} else {
					currect--;
				}

			} catch (UserCancelException e) {
				logger.debug("用户取消操作异常");
				currect = 0;
			} catch (CommandTimeoutException e) {
				if (adaptedSpeed == 0) {
					currect--;
				}
			} catch (IOException e) {
				if (adaptedSpeed == 0) {
					currect--;
				}
			}
		}

		// Deletes the old row for this device name, then inserts the new one. That keeps a single
		// row per model for getphoneParameter to find.
		if (adaptedSpeed != 0) {
			dboperator = DBManager.GetInstance(context);
			Map<String, String> cons = new HashMap<String, String>();
			cons.put("modelnumber=", CommandControl.getDeviceName());
			dboperator.del("TB_PHONE_PARAMETER", cons);

			logger.debug("这款手机的适配频率为: " + adaptedSpeed + "K 手机品牌:"
					+ CommandControl.getDeviceName() + " 手机系统 :"
					+ CommandControl.getDeviceOS() + " 采用频率:"
					+ command.inf2fCodeParams.getSampleRate() + " 前导码长度:"
					+ (command.out.getPreambleLength() / adaptedSpeed));

			// Stores the preamble length divided by the adapted speed. A preamble of 600 at speed
			// 3 is saved as head length "200", which later yields a 3200 ms timeout.
			phoneParameter
					.setHeadlength((command.out.getPreambleLength() / adaptedSpeed) + "");
			phoneParameter.setModelnumber(CommandControl.getDeviceName());
			phoneParameter.setOSname(CommandControl.getDeviceOS());
			phoneParameter.setIsSoundeffect("0");
			phoneParameter.setInSampleF(command.inf2fCodeParams.getSampleRate() + "");
			phoneParameter.setOutSampleF(command.outf2fCodeParams.getSampleRate() + "");
			phoneParameter.setSendspeed(adaptedSpeed + "");
			phoneParameter.setPausestype("0");
			phoneParameter.setLastreading("0");
			phoneParameter.setDecodeprm("0");
			DBParameter dp = new DBParameter();
			dp.setHeadlength(phoneParameter.getHeadlength());
			dp.setInSampleF(phoneParameter.getInSampleF());
			dp.setIsSoundeffect("0");
			dp.setLastreading("0");
			dp.setModelnumber(phoneParameter.getModelnumber());
			// The old rate set starts equal to the adapted sample rates, with send speed "1".
			// chackparamterver then sees matching rates and changes only the speed.
			dp.setOldInSampleF(phoneParameter.getInSampleF());
			dp.setOldOutSampleF(phoneParameter.getOutSampleF());
			dp.setOldSendspeed("1");
			dp.setOSname(phoneParameter.getOSname());
			dp.setOutSampleF(phoneParameter.getOutSampleF());
			dp.setPausestype("0");
			dp.setStreamVolume("85");
			dp.setDecodeprm("1");
			dp.setPlaytime("0");
			dp.setStreamVolumeflags("0");
			dp.setSendspeed(phoneParameter.getSendspeed());
			dboperator.insert("TB_PHONE_PARAMETER", dp);

			String aver = Util.BytesToString(cardInfo.GetterVersion());
			// Firmware vHH1.04 goes back to the old send speed "1" on the live link, while the row
			// keeps the adapted speed.
			if (aver.equals("vHH1.04")) {
				phoneParameter.setSendspeed(dp.getOldSendspeed());
				command.setf2fFrequency(phoneParameter);
			}

		} else {
			logger.debug("自动搜索适配频率失败");
		}
		return cardInfo;
	}

	// 恢复媒体音量
	private void getAudioVolume() {
		// Restores the ringer mode and music volume saved by setAudioVolume. Integer.valueOf
		// throws when those keys were never written, so setAudioVolume has to have run first, as
		// the constructor ensures.
		SharedPreferencesUtils shutils = new SharedPreferencesUtils(context);
		int AudioMode = Integer.valueOf(shutils.getConfigString("Config",
				"AudioMode"));
		audioManager.setRingerMode(AudioMode);
		int volume = Integer.valueOf(shutils.getConfigString("Config",
				"AudioVolume"));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	// 获取刷卡器版本号
	private String getShUtVer() {
		// Last firmware version string seen by SearchDevice. SearchDevice compares it with each
		// new reply to decide whether to switch rate sets.
		String ver = shutils.getConfigString("Config", "AISHUAVER");
		logger.debug("手机记录刷卡器版本:" + ver);
		return ver;
	}

	/**
	 * Same request sequence as SearchDevice, with a 3000 ms fallback timeout. Any exception other
	 * than cancel or timeout is treated as a system error. On failure or a busy link it returns an
	 * empty ReturnData, not null.
	 */
	private ReturnData getTerminalTypeRe() {
		logger.debug("getTerminalTypeRe");
		ReturnData rd = new ReturnData();

		if (command.GetUsedState()) {
			onusedError();
		} else {
			userstop = false;
			int over_time = 3000;

			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] bte = CommandConstant.GET_TERMINAL_TYPE;
					byte[] receiveData = command.submit(bte, over_time);
					if (receiveData != null) {

						logger.debug("receiveData: "
								+ Util.BinToHex(receiveData, 0,
										receiveData.length));

						// Parsing runs only on a non-null reply. A null reply keeps the empty
						// ReturnData.
						rd = parseTerminalType(receiveData);
					} else {
						logger.debug("获取数据异常");
					}

					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return rd;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return rd;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return rd;
			} catch (Exception e) {
				logger.debug("系统异常");
				myInterrupt();
				return rd;
			}
			pausesCSwiper(false);
		}
		return rd;
	}

	/**
	 * Seeds the table through init() when it holds no rows at all, then returns the first row
	 * whose model matches, or null. The local variable only shares the field's name; the field is
	 * untouched.
	 */
	private DBParameter getphoneParameter(String modelnumber) {
		DBParameter phoneParameter = null;
		Map<String, String> cons = new HashMap<String, String>();
		cons.put("modelnumber=", modelnumber);
		logger.debug("手机型号:" + modelnumber);
		dboperator = DBManager.GetInstance(context);
		List beans = dboperator.queryDBParameterList(null);
		logger.debug("数据库总记录数" + beans.size());
		if (beans.size() == 0) {
			dboperator.init();
		}
		List beanList = dboperator.queryDBParameterList(cons);
		if (beanList != null && beanList.size() > 0) {
			phoneParameter = (DBParameter) beanList.get(0);
		}

		return phoneParameter;
	}

	/**
	 * Works only on a connected link that is not idle. It marks userstop and closes the input
	 * stream so a blocked read returns, then sends the reader's exit command if a card-wait
	 * command is still outstanding. Every exception is swallowed.
	 */
	private void initFskCSwiper() {
		try {
			if (command.isConnect()) {
				logger.debug("开始关闭inputstream");
				if (state != CSwiperControllerState.STATE_IDLE) {
					userstop = true;
					command.in.closeStream();
					if (needexit) {
						Cancellastcmd();
						needexit = false;
					}
				}

				logger.debug("发送取消指令完成");
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Strips the 2-byte length prefix and accepts only body bytes 1 to 3 equal to 03 01 80.
	 */
	private boolean isSueece(byte[] succ) {
		boolean issucc = false;
		if (succ != null) {

			short commLen = TypeConversion.bytesToShortEx(succ, 0);
			byte[] data = new byte[commLen];
			System.arraycopy(succ, 2, data, 0, commLen);
			if (data[1] == 0x03 && data[2] == 0x01 && data[3] == (byte) 0x80) {
				issucc = true;
			}
		}
		return issucc;
	}

	/**
	 * After stripping the 2-byte length prefix, success needs body bytes 1 and 2 equal to bytes 1
	 * and 2 of the sent frame, with result 0x80. The body 09 07 00 means the reader exited.
	 * Anything else, including a null reply, is check_false.
	 */
	private int isSueecePan(byte[] succ, byte[] command) {
		int issucc = check_false;
		if (succ != null) {

			short commLen = TypeConversion.bytesToShortEx(succ, 0);
			byte[] data = new byte[commLen];
			System.arraycopy(succ, 2, data, 0, commLen);
			if (data[1] == command[1] && data[2] == command[2]
					&& data[3] == (byte) 0x80) {
				issucc = check_success;
			} else if (data[1] == 0x09 && data[2] == 0x07 && data[3] == 0x00) {
				issucc = check_exit;
			}
		}
		return issucc;
	}

	/**
	 * User interrupt path: resumes recording, returns to idle, clears userstop and sends broadcast
	 * state 6. Failed connects and I/O errors reuse it as well.
	 */
	private void myInterrupt() {
		logger.debug("interrupt by user");
		pausesCSwiper(false);
		resetCSwiper();
		userstop = false;
		sendBroadcast(6);
	}

	final void onCardSwipeDetected() {
		stateChangedListener.onCardSwipeDetected();
	}

	final void onDecodeCompleted(String formatID, String ksn,
			String encTracks, int track1Length, int track2Length,
			int track3Length, String randomNumber, String maskedPAN,
			String pan, String expiryDate, String cardHolderName, String mac,
			int cardType, byte[] cardSerialNo, byte[] WQControlStatusByte,
			byte[] IC55Data) {
		// State goes back to idle before the listener runs, so the listener can start a new
		// operation from its callback.
		resetCSwiper();
		stateChangedListener.onDecodeCompleted(formatID, ksn, encTracks,
				track1Length, track2Length, track3Length, randomNumber,
				maskedPAN, pan, expiryDate, cardHolderName, mac, cardType,
				cardSerialNo, WQControlStatusByte, IC55Data);
	}

	final void onDecodeError(DecodeResult decodeResult) {
		stateChangedListener.onDecodeError(decodeResult);
	}

	final void onDecodingStart() {
		// Marks decoding before notifying, so getCSwiperState already reports it inside the
		// callback.
		state = CSwiperControllerState.STATE_DECODING;

		stateChangedListener.onDecodingStart();
	}

	final void onError(int Result, String errMessage) {
		stateChangedListener.onError(Result, errMessage);
	}

	private void onICResponse(int backResult, byte[] scriptResult, byte[] data) {
		stateChangedListener.onICResponse(backResult, scriptResult, data);
	}

	final void onInterrupted() {
		resetCSwiper();

		stateChangedListener.onInterrupted();
	}

	private void onNoDeviceDetected() {
		resetCSwiper();

		stateChangedListener.onNoDeviceDetected();
	}

	final void onTimeout() {
		resetCSwiper();

		stateChangedListener.onTimeout();
	}

	/**
	 * The int parameter is a flags value passed on to the command builder and to parseCardData; it
	 * is not the Android context. count gives both the command's wait and the read timeout in
	 * seconds. Outcomes arrive as broadcasts, and the CardBean is returned only on success.
	 */
	private CardBean onWaitingCard(int context, byte[] dynKey, byte[] dynIv,
			int count) {
		CardBean cardInfo = null;
		boolean booil = startConnect(true);

		if (!booil) {
			logger.debug("系统异常");
			myInterrupt();
			return cardInfo;
		}

		byte[] custom = CMD.RRQUEST_CARDDATA(context, dynKey, dynIv, count);
		needexit = true;
		// A check_false reply earns one resend. Two unrecognised replies end in the device error
		// broadcast at the bottom.
		int checkdata = sendcmdwithack(custom);
		if (checkdata == check_false) {
			checkdata = sendcmdwithack(custom);
		}
		if (checkdata == check_timeout) {
			needexit = false;
			intent.putExtra("errcode", ERROR);
			intent.putExtra("errormsg", "设备异常");
			pausesCSwiper(false);
			sendBroadcast(8);
			return cardInfo;
		} else if (checkdata == check_exit) {
			myInterrupt();
			return cardInfo;
		} else if (checkdata == check_success) {
			// Loops until a stop sets userstop. Broadcast state 3 goes out on each pass, then up
			// to count * 1000 ms are spent waiting for a frame. A 02 03 81 swipe failure and any
			// other nonzero 02 03 result keep waiting on the same command.
			while (!userstop) {
				try {
					state = CSwiperControllerState.STATE_RECORDING;
					sendBroadcast(3);
					byte[] cardDataBytes = command.read(count * 1000);
					if (cardDataBytes == null) {
						// A null read counts as a CRC error and ends the wait.
						DecodeError(DECODE_CRC_ERROR);
						pausesCSwiper(false);
						return null;
					} else if (cardDataBytes[3] == (byte) 0x02
							&& cardDataBytes[4] == (byte) 0x03
							&& cardDataBytes[5] == (byte) 0x81) {
						DecodeError(DECODE_SWIPE_FAIL);
					} else if (cardDataBytes[3] == (byte) 0x02
							&& cardDataBytes[4] == (byte) 0x03
							&& cardDataBytes[5] == (byte) 0x01) {
						logger.debug("用户刷卡超时");
						Timeout();
						return null;
					} else if (cardDataBytes[3] == (byte) 0x02
							&& cardDataBytes[4] == (byte) 0x03
							&& cardDataBytes[5] != (byte) 0x00) {

					} else {

						// Sends broadcast states 4 and 5 before parsing. parseEncCardNo may read
						// one more frame, and it reports its own errors.
						sendBroadcast(4);
						logger.debug("get card no");
						state = CSwiperControllerState.STATE_DECODING;
						sendBroadcast(5);
						cardInfo = parseEncCardNo(context, cardDataBytes);
						pausesCSwiper(false);
						return cardInfo;
					}
				} catch (UserCancelException ex) {
					logger.debug("用户取消操作");
					myInterrupt();
					return null;
				} catch (CommandTimeoutException ex) {
					logger.debug("刷卡超时错误");
					Timeout();
					return null;
				} catch (IOException e) {
					logger.debug("系统异常");
					myInterrupt();
					return null;
				}

			}
			// Reached when a stop set userstop during the wait. The broadcast state 6 from
			// myInterrupt tells the app the swipe ended without data.
			myInterrupt();
			return null;
		} else {
			intent.putExtra("errcode", ERROR);
			intent.putExtra("errormsg", "设备异常");
			sendBroadcast(8);
		}

		return cardInfo;
	}

	final void onWaitingForCardSwipe() {

		stateChangedListener.onWaitingForCardSwipe();
	}

	final void onWaitingForDevice() {
		stateChangedListener.onWaitingForDevice();
	}

	/**
	 * Broadcast state 8 with the busy-link message. The public request methods send it when
	 * GetUsedState is true, and then do nothing else.
	 */
	private void onusedError() {

		intent.putExtra("errcode", ERROR);
		intent.putExtra("errormsg", "通信线路使用中");

		sendBroadcast(8);
	}

	/**
	 * Final card frame after its 2-byte prefix: 02 03 00 means success. Bytes 4-5 are the payload
	 * length, 6-8 the three track lengths, 9 the random length, 10 the key number length and 11
	 * the masked PAN length. Fields start at 12, or at 15 when flag 0x08 adds three raw track
	 * lengths. Those raw lengths override the reported ones.
	 */
	private CardBean parseCardData(int context, byte[] data) {
		short datalen = TypeConversion.bytesToShortEx(data, 0);
		CardBean logCard = new CardBean();
		byte[] carddata = new byte[datalen];
		System.arraycopy(data, 2, carddata, 0, datalen);
		if (carddata[1] == (byte) 0x02 && carddata[2] == (byte) 0x03
				&& carddata[3] == (byte) 0x00) {// 刷卡成功
			short carddatalen = TypeConversion.bytesToShortEx(carddata, 4);
			if (carddatalen > 6 && datalen > 10) {
				logCard.setTrack1Length(carddata[6]);
				logCard.setTrack2Length(carddata[7]);
				logCard.setTrack3Length(carddata[8]);
				int Track1len = carddata[6];
				int Track2len = carddata[7];
				int Track3len = carddata[8];
				int total_Track_len = Track1len + Track2len + Track3len;
				byte Random_Length = carddata[9];
				byte Key_No_Length = carddata[10];
				byte MaskedPAN_Length = carddata[11];
				int index = 12;
				if ((byte) (context & 0x08) != 0) {// 携带原始磁道长度
					index = 15;
					logCard.setTrack1Length(carddata[12]);
					logCard.setTrack2Length(carddata[13]);
					logCard.setTrack3Length(carddata[14]);
				}

				// Minimum payload the lengths imply. With tracks 24, 40 and 0, random 8, key 10
				// and PAN 19, and flag 0x02 but not 0x08: 6 + 64 + 8 + 10 + 19 + 12 = 119. Flag
				// 0x02 reserves 12 bytes, the 8-byte MAC being read 4 bytes past the PAN; without
				// it, 4 bytes are reserved for a CRC32.
				int total_len = 6 + total_Track_len + Random_Length
						+ Key_No_Length + MaskedPAN_Length;

				if ((byte) (context & 0x08) != 0) {
					total_len = total_len + 3;
				}

				if ((byte) (context & 0x02) != 0) {// 结尾补MAC
					total_len = total_len + 12;
				} else {// 结尾补CRC32
					total_len = total_len + 4;
				}
				// When the payload is shorter than required, no field below is filled. The
				// CardBean returns with only its track lengths and no error broadcast.
				if (carddatalen >= total_len && datalen - carddatalen >= 6) {
					// 获取数据不为空，代表信息有效
					if (total_Track_len != 0) {
						byte[] AP_EncTrack = new byte[total_Track_len];
						System.arraycopy(carddata, index, AP_EncTrack, 0,
								total_Track_len);
						logCard.setEncTrack(AP_EncTrack);
						logCard.setEncTracks(TypeConversion.byte2hex(carddata,
								index, total_Track_len));
					}
					if (Random_Length != 0) {
						byte[] Card_Random = new byte[Random_Length];
						System.arraycopy(carddata, index + total_Track_len,
								Card_Random, 0, Random_Length);
						logCard.setRandom(Card_Random);
					}
					if (Key_No_Length != 0) {
						byte[] Card_terserilNo = new byte[Key_No_Length];
						System.arraycopy(carddata, index + total_Track_len
								+ Random_Length, Card_terserilNo, 0,
								Key_No_Length);
						logCard.setCardterNo(Card_terserilNo);
						logCard.setKsn(Util.BinToHex(Card_terserilNo, 0,
								Key_No_Length));
					}
					// The MAC starts 4 bytes after the masked PAN, past the expiry date, which is
					// read as 4 ASCII characters.
					if ((byte) (context & 0x02) != 0) {// 结尾补MAC
						byte[] Card_MAC = new byte[8];
						System.arraycopy(carddata, index + total_Track_len
								+ Random_Length + Key_No_Length
								+ MaskedPAN_Length + 4, Card_MAC, 0, 8);
						logCard.setCardMAC(Card_MAC);
					}
					try {
						logCard.setMaskedPAN(TypeConversion.asciiToString(
								carddata, index + total_Track_len
										+ Random_Length + Key_No_Length,
								MaskedPAN_Length));
						logCard.setExpiryDate(TypeConversion.asciiToString(
								carddata, index + total_Track_len
										+ Random_Length + Key_No_Length
										+ MaskedPAN_Length, 4));
						logCard.setRandomNumber(TypeConversion.byte2hex(
								carddata, index + total_Track_len, Random_Length));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				DecodeError(DECODE_UNKNOWN_ERROR);
				logCard = null;
			}
		} else if (carddata[1] == (byte) 0x02 && carddata[2] == (byte) 0x03
				&& carddata[3] == (byte) 0x01) {// 用户刷卡超时
			Timeout();
			logCard = null;
		} else {
			DecodeError(DECODE_COMM_ERROR);
			logCard = null;
		}
		return logCard;
	}

	/**
	 * The reply to a card-wait command decides what comes next. 02 03 83 means more data follows,
	 * so one more frame is read with a 20 s limit. 02 03 00 means this frame already holds the
	 * card data. 02 03 01 is a swipe timeout. Null input returns null, and an unknown result
	 * returns an empty CardBean after a decode error.
	 */
	private CardBean parseEncCardNo(int context, byte[] data) {
		CardBean logCard = null;
		if (data != null) {
			CardBean emptyCard = new CardBean();
			short datalen = TypeConversion.bytesToShortEx(data, 0);
			byte[] carddata = new byte[datalen];
			System.arraycopy(data, 2, carddata, 0, datalen);
			if (carddata[1] == (byte) 0x02 && carddata[2] == (byte) 0x03
					&& carddata[3] == (byte) 0x83) {// 刷卡成功
				try {

					byte[] cardDataBytes = command.read(20000);
					if (cardDataBytes != null) {
						// Card data has arrived, so needexit is cleared and a later stop will not
						// send the exit command.
						needexit = false;
						logCard = parseCardData(context, cardDataBytes);
					} else {
						DecodeError(DECODE_CRC_ERROR);
					}
				} catch (UserCancelException ex) {
					logger.debug("用户取消操作");
					myInterrupt();
				} catch (CommandTimeoutException ex) {
					logger.debug("刷卡超时错误");
					Timeout();
				} catch (IOException e) {
					myInterrupt();
					logger.debug("系统异常");
				}
			} else if (carddata[1] == (byte) 0x02 && carddata[2] == (byte) 0x03
					&& carddata[3] == (byte) 0x01) {// 用户刷卡超时
				logger.debug("刷卡器放回刷卡超时");
				Timeout();
			} else if (carddata[1] == (byte) 0x02 && carddata[2] == (byte) 0x03
					&& carddata[3] == (byte) 0x00) {// 刷完全部数据
				needexit = false;
				// The whole frame, prefix included, is passed on, because parseCardData strips the
				// prefix itself.
				logCard = parseCardData(context, data);
			} else {
				DecodeError(DECODE_COMM_ERROR);
				logCard = emptyCard;
			}
		}
		return logCard;
	}

	/**
	 * KSN reply body, after the prefix, must begin 02 00 00. Bytes 4-5 give a payload of ASCII KSN
	 * followed by a 7-byte version. A payload of 17 yields a KSN at body bytes 6 to 15 and a
	 * version at 16 to 22. Failures still return a CardBean with no KSN bytes, which callers test.
	 */
	private CardBean parseKsn(byte[] data) {

		CardBean logCard = new CardBean();

		if (data != null) {

			short commLen = TypeConversion.bytesToShortEx(data, 0);
			byte[] Result_Temp = new byte[commLen];
			System.arraycopy(data, 2, Result_Temp, 0, commLen);
			if (Result_Temp[1] == (byte) 0x02 && Result_Temp[2] == (byte) 0x00
					&& Result_Temp[3] == (byte) 0x00) {

				int carddatalen = TypeConversion.bytesToShortEx(Result_Temp, 4);
				byte[] cardNobyte = new byte[carddatalen - 7];
				System.arraycopy(Result_Temp, 6, cardNobyte, 0,
						carddatalen - 7);
				logCard.setCardterNo(cardNobyte);
				try {
					logCard.setKsn(TypeConversion.asciiToString(cardNobyte, 0,
							cardNobyte.length));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byte[] version = new byte[7];
				System.arraycopy(Result_Temp, carddatalen - 1, version, 0, 7);
				logCard.SetterVersion(version);

			} else {
				// A wrong result sends broadcast state 8 with ERROR_FAIL_TO_GET_KSN, while a null
				// reply is reported as a CRC decode error instead.
				intent.putExtra("errcode", ERROR_FAIL_TO_GET_KSN);
				intent.putExtra("errormsg", "读取KSN命令错误");
				sendBroadcast(8);
			}
		} else {
			DecodeError(DECODE_CRC_ERROR);
		}
		return logCard;
	}

	/**
	 * On result 0x00 the data splits into an 8-byte key followed by the remaining len - 8 bytes. A
	 * data length of 20 leaves 12 value bytes. Other results return only the result byte.
	 */
	private CommandReturn parseListData(byte[] In) {

		CommandReturn Return = new CommandReturn();
		Return.Return_Result = In[ACK_RESULT_INDEX];
		if (Return.Return_Result == (byte) 0x00) {
			int len = (In[6] & 0xFF) * 256 + (In[7] & 0xFF);
			Return.yeepayKey = new byte[8];
			System.arraycopy(In, 8, Return.yeepayKey, 0, 8);
			Return.yeepayValue = new byte[len - 8];
			System.arraycopy(In, 8 + 8, Return.yeepayValue, 0,
					Return.yeepayValue.length);
		}
		return Return;
	}

	/**
	 * Second issuance reply: byte 8 is the write-back result, byte 9 the script result length, the
	 * script result from byte 10, then trailing data. Every path with data reports through
	 * onICResponse, and an empty data length reports an error instead.
	 */
	private ReturnData parseSecondIssuance(byte[] data) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(data);

		byte ackResult = data[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);

		int len = (data[6] << 8) + data[7];
		if (len > 0) {
			logger.debug("有回写结果");
			byte backResult = data[8];
			rd.setBackResult(backResult);
			// 脚本结果长度
			if (data[9] > 0) {
				logger.debug("有脚本结果");
				int a = data[9];

				if (a < 0) {

					a += 256;
					a = (byte) a;
				}
				rd.setScriptResultLength((byte) a);
				// 脚本结果
				if (a != 0) {
					byte[] scriptResult = new byte[a];
					System.arraycopy(data, 10, scriptResult, 0,
							scriptResult.length);
					// 脚本字段（脚本长度+脚本）
					byte[] scriptData = new byte[scriptResult.length + 1];
					byte[] len2 = new byte[] { (byte) a };
					System.arraycopy(len2, 0, scriptData, 0, len2.length);
					System.arraycopy(scriptResult, 0, scriptData, len2.length,
							scriptResult.length);
					rd.setScriptResult(scriptResult);
					rd.setScriptData(scriptData);

					if (data.length > 9 + a + 1) {
						// Trailing data starts after the script and excludes the final byte. A
						// 30-byte frame with a 5-byte script copies bytes 15 to 28, 14 bytes.
						byte[] d2 = new byte[data.length - 9 - a - 1 - 1];
						System.arraycopy(data, 9 + a + 1, d2, 0, d2.length);
						rd.setData(d2);
					}
				}
				onICResponse(rd.getBackResult(), rd.getScriptResult(),
						rd.getData());
			} else {
				logger.debug("没有脚本执行");
				if (data.length > 9) {
					// Without a script the trailing data starts at byte 10 and again drops the
					// final byte.
					byte[] d2 = new byte[data.length - 9 - 1];
					System.arraycopy(data, 9 + 1, d2, 0, d2.length);
					rd.setData(d2);
				}
				onICResponse(rd.getBackResult(), rd.getScriptResult(),
						rd.getData());
			}
		} else {
			onError(1, "回写数据失败");
		}

		return rd;
	}

	/**
	 * Result 0x80 means the reader accepted the swipe command. The second frame is then awaited
	 * for up to context seconds and parsed. An I/O failure during that read is only printed, and
	 * the first frame's ReturnData is returned.
	 */
	private ReturnData parseStatEmvSwiperFirst(byte[] receiveData, int context) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(receiveData);

		byte result = receiveData[ACK_RESULT_INDEX];

		byte ackResult = result;
		rd.setAckResult(ackResult);

		logger.debug("result: " + result);
		logger.debug("sResult: " + 0x80);
		logger.debug("parseStatEmvSwiperFirst receiveData: "
				+ Util.BinToHex(receiveData, 0, receiveData.length));
		logger.debug("parseStatEmvSwiperFirst ackResult: " + ackResult);
		logger.debug("(byte)(0x80): " + (byte) (0x80));

		if (ackResult == (byte) (0x80)) {
			logger.debug("命令收到，请刷卡或插入IC卡");
			onWaitingForCardSwipe();

			try {
				receiveData = command.read(context * 1000);
				rd = parseStatEmvSwiperSecond(receiveData,
						context);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			logger.debug("命令码错误");
			onError(ackResult, "命令吗错误");
		}

		return rd;
	}

	/**
	 * A successful frame is parsed with the IC layout, then the extracted fields are turned into
	 * strings and passed to onDecodeCompleted. The returned ReturnData carries the raw byte
	 * fields.
	 */
	private ReturnData parseStatEmvSwiperSecond(byte[] receiveData,
			int context) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(receiveData);

		byte ackResult = receiveData[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);

		if (ackResult == ACK_RESULT) {
			rd = parseStatEmvSwiperThird(receiveData);

			if (rd.getAckResult() != (byte) 0x00) {
				onError(1, "ic卡操作失败,ackResult:" + rd.getAckResult());
				return rd;
			}

		} else if (ackResult == ACK_RESULT) {
			logger.debug("已刷卡，返回刷卡数据");
			byte[] controlFlag = new byte[] { receiveData[8], receiveData[9],
					receiveData[10], receiveData[11] };
			rd.setControlFlag(controlFlag);

			// 卡片类型
			byte cardType = receiveData[12];
			rd.setCardType(cardType);
			// 卡数据域长度
			byte cardDataLength = receiveData[13];
			rd.setCardDataLength(cardDataLength);

			// 卡数据域
			byte[] cardData = new byte[cardDataLength];
			System.arraycopy(receiveData, 14, cardData, 0, cardDataLength);
			rd.setCardData(cardData);

			// 解控制域
			char[] charArray = Util.byteToBinaryStr(controlFlag[0])
					.toCharArray();
			boolean[] controlFlagWQ = new boolean[8];

			for (int i = (controlFlagWQ.length - 1); i >= 0; i--) {
				if ('1' == charArray[i]) {
					controlFlagWQ[7 - i] = true;
				} else {
					controlFlagWQ[7 - i] = false;
				}
			}

			int startIndex = 14 + cardDataLength;
			if (controlFlagWQ[7]) {

				logger.debug("终端上送磁道密文长度");
				// 磁道密文长度
				byte[] cardTrackEncypedLength = new byte[3];
				System.arraycopy(receiveData, startIndex,
						cardTrackEncypedLength, 0,
						cardTrackEncypedLength.length);
				rd.setCardTrackEncypedLength(cardTrackEncypedLength);
				startIndex = startIndex + cardTrackEncypedLength.length;
			} else {

				logger.debug("终端不上送磁道密文长度");
			}

			if (controlFlagWQ[3]) {

				logger.debug("终端上送磁道的原始长度");
				// 磁道的原始长度
				byte[] cardTrackLength = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackLength, 0,
						cardTrackLength.length);
				rd.setCardTrackLength(cardTrackLength);
				startIndex = startIndex + cardTrackLength.length;
			}

			// 卡有效期
			byte[] cardValidDate = new byte[4];
			System.arraycopy(receiveData, startIndex, cardValidDate, 0,
					cardValidDate.length);
			rd.setCardValidDate(cardValidDate);
			startIndex = startIndex + cardValidDate.length;

			// 卡号长度
			byte cardNoLength = receiveData[startIndex];
			rd.setCardNoLength(cardNoLength);
			startIndex++;

			// 卡号
			byte[] cardNoData = new byte[cardNoLength];
			System.arraycopy(receiveData, startIndex, cardNoData, 0,
					cardNoData.length);
			rd.setCardNoData(cardNoData);
			startIndex = startIndex + cardNoData.length;

			byte[] pan = null;
			if (!controlFlagWQ[5]) {
				// 上送pan码
				logger.debug("上送pan码");
				pan = new byte[8];
				System.arraycopy(receiveData, startIndex, pan, 0, pan.length);
				rd.setPan(pan);
				startIndex = startIndex + pan.length;
			} else {

				logger.debug("不上送pan码");
			}

			// KSN长度
			byte ksnLength = receiveData[startIndex];
			rd.setKsnLength(ksnLength);
			startIndex++;
			// KSN
			byte[] ksn = new byte[ksnLength];
			System.arraycopy(receiveData, startIndex, ksn, 0, ksn.length);
			rd.setKsn(ksn);

			byte[] mac = null;
			if (controlFlagWQ[1]) {

				// 64位mac
				mac = new byte[8];
				System.arraycopy(receiveData, startIndex + ksnLength, mac, 0,
						mac.length);
				rd.setMac(mac);
			}

		}

		String ksnStr = "";
		byte[] ksn = rd.getKsn();
		if (ksn != null) {
			ksnStr = Util.BinToHex(ksn, 0, ksn.length);
		}

		String encTracks = "";
		byte[] cardData = rd.getCardData();

		// 磁道原始数据
		if (cardData != null) {
			encTracks = Util.BinToHex(cardData, 0, cardData.length);
		}

		byte track1Length = 0, track2Length = 0, track3Length = 0;

		// 磁道密文数据长度
		byte[] cardTrackEncypedLength = rd.getCardTrackEncypedLength();
		if (cardTrackEncypedLength != null
				&& cardTrackEncypedLength.length >= 3) {
			track1Length = cardTrackEncypedLength[0];
			track2Length = cardTrackEncypedLength[1];
			track3Length = cardTrackEncypedLength[2];
		}

		byte[] cardTrackLength = rd.getCardTrackLength();
		if (cardTrackLength != null && cardTrackLength.length >= 3) {
			track1Length = cardTrackLength[0];
			track2Length = cardTrackLength[1];
			track3Length = cardTrackLength[2];
		}

		String randomNumber = "";
		byte[] randomNumberBytes = rd.getRandomData();
		if (randomNumberBytes != null) {
			randomNumber = Util.BinToHex(randomNumberBytes, 0,
					randomNumberBytes.length);
		}

		String maskedPAN = "";
		byte[] maskedPANbytes = rd.getCardNoData();
		if (maskedPANbytes != null) {
			maskedPAN = new String(maskedPANbytes);
		}

		String pan = "";
		byte[] panbytes = rd.getPan();
		if (panbytes != null) {
			pan = Util.BinToHex(panbytes, 0, panbytes.length);
		}

		String expiryDate = "";
		byte[] expiryDateBytes = rd.getCardValidDate();
		if (expiryDateBytes != null) {
			expiryDate = new String(expiryDateBytes);
		}

		String mac = "";
		byte[] macByte = rd.getMac();
		if (macByte != null) {
			mac = Util.BinToHex(macByte, 0, macByte.length);
		}

		byte cardType = rd.getCardType();
		byte[] cardSeriNo = rd.getCardSeriNo();

		byte[] ic55Data = rd.getIc55Data();

		logger.debug("磁道原始数据:" + encTracks);

		// The last 8 hex characters, 4 bytes, of the card data are split off as the random number.
		// A 40-character track hex yields 32 track characters and 8 random ones. The track hex
		// needs at least 8 characters.
		String cardData2 = encTracks.substring(encTracks.length() - 8);
		logger.debug("随机数:" + cardData2);
		encTracks = encTracks.substring(0, encTracks.length() - 8);
		logger.debug("磁道实际数据:" + encTracks);
		onDecodeCompleted(null, ksnStr, encTracks, track1Length, track2Length,
				track3Length, cardData2, maskedPAN, pan, expiryDate, null, mac,
				cardType, cardSeriNo, null, ic55Data);

		return rd;
	}

	/**
	 * Same parsing as parseStatEmvSwiperSecond, but it uses the extended layout and reports
	 * through a fresh Intent broadcast as state 11 rather than the listener.
	 */
	private ReturnData parseStatEmvSwiperSecondEx(byte[] receiveData,
			int context, ProtocolType protocolType) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(receiveData);

		byte ackResult = receiveData[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);

		if (ackResult == ACK_RESULT) {
			rd = parseStatEmvSwiperThirdEx(receiveData);
			logger.debug("刷卡数据解析完成，正返回显示到界面");

			if (rd.getAckResult() != (byte) 0x00) {

				onError(1, "ic卡操作失败,ackResult:" + rd.getAckResult());
				return rd;
			}
		} else if (ackResult == ACK_RESULT) {

			logger.debug("已刷卡，返回刷卡数据");
			byte[] controlFlag = new byte[] { receiveData[8], receiveData[9],
					receiveData[10], receiveData[11] };

			rd.setControlFlag(controlFlag);
			byte cardType = receiveData[12];
			rd.setCardType(cardType);
			// 卡数据域长度
			byte cardDataLength = receiveData[13];
			rd.setCardDataLength(cardDataLength);

			// 卡数据域
			byte[] cardData = new byte[cardDataLength];
			System.arraycopy(receiveData, 14, cardData, 0, cardDataLength);
			rd.setCardData(cardData);

			// 解控制域
			char[] charArray = Util.byteToBinaryStr(controlFlag[0])
					.toCharArray();
			boolean[] controlFlagWQ = new boolean[8];
			for (int i = (controlFlagWQ.length - 1); i >= 0; i--) {
				if ('1' == charArray[i]) {
					controlFlagWQ[7 - i] = true;
				} else {
					controlFlagWQ[7 - i] = false;
				}
			}

			// Bit 0x02 of control byte 3 marks replies that carry a separate random number field.
			boolean isns = false;
			try {
				isns = (controlFlag[3] & 0x02) == 0x02;
			} catch (Exception e) {

			}

			int startIndex = 14 + cardDataLength;
			if (controlFlagWQ[7]) {

				logger.debug("终端上送磁道密文长度");
				// 磁道密文长度
				byte[] cardTrackEncypedLength = new byte[3];
				System.arraycopy(receiveData, startIndex,
						cardTrackEncypedLength, 0,
						cardTrackEncypedLength.length);
				rd.setCardTrackEncypedLength(cardTrackEncypedLength);
				startIndex = startIndex + cardTrackEncypedLength.length;
			} else {

				logger.debug("终端不上送磁道密文长度");
			}

			if (isns) {
				logger.debug("翰银版本");
			}

			if (controlFlagWQ[3]) {

				logger.debug("终端上送磁道的原始长度");
				// 磁道的原始长度
				byte[] cardTrackLength = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackLength, 0,
						cardTrackLength.length);
				rd.setCardTrackLength(cardTrackLength);
				startIndex = startIndex + cardTrackLength.length;
			} else {
				logger.debug("终端不上送磁道的原始长度");
			}

			// 卡有效期
			byte[] cardValidDate = new byte[4];
			System.arraycopy(receiveData, startIndex, cardValidDate, 0,
					cardValidDate.length);
			rd.setCardValidDate(cardValidDate);
			startIndex = startIndex + cardValidDate.length;

			// 伪卡号长度
			byte cardNoLength = receiveData[startIndex];
			rd.setCardNoLength(cardNoLength);
			startIndex++;

			// 伪卡号
			byte[] cardNoData = new byte[cardNoLength];
			System.arraycopy(receiveData, startIndex, cardNoData, 0,
					cardNoData.length);
			rd.setCardNoData(cardNoData);
			startIndex = startIndex + cardNoData.length;

			byte[] pan = null;
			if (!controlFlagWQ[5]) {
				// 上送pan码
				pan = new byte[8];
				System.arraycopy(receiveData, startIndex, pan, 0, pan.length);
				rd.setPan(pan);
				startIndex = startIndex + pan.length;
			}

			// KSN长度
			byte ksnLength = receiveData[startIndex];
			rd.setKsnLength(ksnLength);
			startIndex++;

			// KSN
			byte[] ksn = new byte[ksnLength];
			System.arraycopy(receiveData, startIndex, ksn, 0, ksn.length);
			rd.setKsn(ksn);

			byte[] mac = null;
			if (controlFlagWQ[1]) {

				// 64位mac
				mac = new byte[8];
				System.arraycopy(receiveData, startIndex + ksnLength, mac, 0,
						mac.length);
				rd.setMac(mac);
			}
		}
		String ksnStr = "";
		byte[] ksn = rd.getKsn();
		if (ksn != null) {
			ksnStr = Util.BinToHex(ksn, 0, ksn.length);
		}

		String encTracks = "";
		byte[] cardData = rd.getCardData();
		// 磁道原始数据
		if (cardData != null) {
			encTracks = Util.BinToHex(cardData, 0, cardData.length);
		}

		byte track1Length = 0, track2Length = 0, track3Length = 0;

		// 磁道密文数据长度
		byte[] cardTrackEncypedLength = rd.getCardTrackEncypedLength();
		if (cardTrackEncypedLength != null
				&& cardTrackEncypedLength.length >= 3) {
			track1Length = cardTrackEncypedLength[0];
			track2Length = cardTrackEncypedLength[1];
			track3Length = cardTrackEncypedLength[2];
		}

		byte[] cardTrackLength = rd.getCardTrackLength();
		if (cardTrackLength != null && cardTrackLength.length >= 3) {
			track1Length = cardTrackLength[0];
			track2Length = cardTrackLength[1];
			track3Length = cardTrackLength[2];
		}

		String randomNumber = "";
		byte[] randomNumberBytes = rd.getRandomData();
		if (randomNumberBytes != null) {
			randomNumber = Util.BinToHex(randomNumberBytes, 0,
					randomNumberBytes.length);
		}

		String maskedPAN = "";
		byte[] maskedPANbytes = rd.getCardNoData();
		if (maskedPANbytes != null) {
			maskedPAN = new String(maskedPANbytes);
		}

		String pan = "";
		byte[] panbytes = rd.getPan();
		if (panbytes != null) {

			pan = Util.BinToHex(panbytes, 0, panbytes.length);
		}

		String expiryDate = "";
		byte[] expiryDateBytes = rd.getCardValidDate();
		if (expiryDateBytes != null) {

			expiryDate = new String(expiryDateBytes);
		}

		String mac = "";
		byte[] macByte = rd.getMac();
		if (macByte != null) {
			mac = Util.BinToHex(macByte, 0, macByte.length);
		}

		byte cardType = rd.getCardType();
		byte[] cardSeriNo = rd.getCardSeriNo();

		byte[] ic55Data = rd.getIc55Data();

		// The random number is cut from the track hex only for encrypted tracks without the
		// separate random field, and only under PROTOCOL_32. With randomlength 4, the last 8 hex
		// characters move to randomNumber.
		if (icRandom) {
			logger.debug("磁道明文");
		} else {
			byte[] flag = rd.getControlFlag();
			if ((flag[3] & 2) != 2) {
				logger.debug("磁道原始数据:" + encTracks);
				if (protocolType != null) {

					if (protocolType == ProtocolType.PROTOCOL_32) {
						randomNumber = encTracks.substring(encTracks.length()
								- randomlength * 2);
						encTracks = encTracks.substring(0, encTracks.length()
								- randomlength * 2);
					}

				}
			}

		}
		logger.debug("ksn:" + ksnStr);
		logger.debug("磁道:" + encTracks);

		logger.debug("1磁道长度:" + track1Length);

		logger.debug("2磁道长度:" + track2Length);

		logger.debug("3磁道长度:" + track3Length);

		logger.debug("随机数:" + randomNumber);

		logger.debug("卡号:" + maskedPAN);
		if (pan != null) {
			logger.debug("PAN:" + pan);
		}
		logger.debug("卡有效期:" + expiryDate);
		if (mac != null) {
			logger.debug("MAC:" + mac);
		}

		logger.debug("卡类型:" + cardType);
		if (cardSeriNo != null) {
			logger.debug("卡序列号:" + Util.BinToHex(cardSeriNo, 0, cardSeriNo.length));
		}
		if (ic55Data != null) {
			logger.debug("IC卡55域数据:" + Util.BinToHex(ic55Data, 0, ic55Data.length));
		}

		// A new Intent replaces the shared one, so extras left by earlier errors do not travel
		// with the card data.
		intent = new Intent("com.soldania.cswiper4.STOP_RECORDING");
		intent.putExtra("formatID", "");
		intent.putExtra("ksn", ksnStr);
		intent.putExtra("encTracks", encTracks);
		intent.putExtra("track1Length", (int) track1Length);
		intent.putExtra("track2Length", (int) track2Length);
		intent.putExtra("track3Length", (int) track3Length);
		intent.putExtra("randomNumber", randomNumber);
		intent.putExtra("maskedPAN", maskedPAN);
		intent.putExtra("expiryDate", expiryDate);
		intent.putExtra("cardType", -1);
		intent.putExtra("cardHolderName", "");
		if (mac != null) {
			intent.putExtra("mac", mac);
		} else {
			intent.putExtra("mac", "");
		}

		if (pan != null) {
			intent.putExtra("pan", pan);
		}

		intent.putExtra("expiryDate", expiryDate);
		// This later put overwrites the -1 stored under "cardType" above, so receivers get the
		// reply's card type.
		intent.putExtra("cardType", (int) cardType);
		if (cardSeriNo != null)
			intent.putExtra("cardSeriNo", cardSeriNo);
		if (ic55Data != null)
			intent.putExtra("ic55Data", ic55Data);

		sendBroadcast(11);

		return rd;
	}

	/**
	 * IC reply layout from byte 8: 4 control bytes, card type, card data length and data. Then
	 * optional 3 encrypted track lengths (flag 7), optional 3 raw lengths (flag 3), a 4-byte
	 * expiry, and a card number length with its bytes. These are followed by an 8-byte PAN unless
	 * flag 5 is set, serial length and serial, a 3-byte CVM, a one-byte unsigned 55 length and
	 * data, a KSN length and KSN, and an 8-byte MAC when flag 1 is set.
	 */
	private ReturnData parseStatEmvSwiperThird(byte[] receiveData) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(receiveData);
		logger.debug("parseStatEmvSwiperThird receiveData: "
				+ Util.BinToHex(receiveData, 0, receiveData.length));
		byte ackResult = receiveData[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);
		logger.debug("parseStatEmvSwiperThird ackResult: " + ackResult);

		if (ackResult == ACK_RESULT) {

			logger.debug("ic卡返回数据解析开始 ");

			byte[] controlFlag = new byte[] { receiveData[8], receiveData[9],
					receiveData[10], receiveData[11] };
			rd.setControlFlag(controlFlag);

			byte cardType = receiveData[12];
			rd.setCardType(cardType);
			// 卡数据域长度
			byte cardDataLength = receiveData[13];
			rd.setCardDataLength(cardDataLength);

			// 卡数据域
			byte[] cardData = new byte[cardDataLength];
			System.arraycopy(receiveData, 14, cardData, 0, cardDataLength);
			rd.setCardData(cardData);

			// 解控制域
			char[] charArray = Util.byteToBinaryStr(controlFlag[0])
					.toCharArray();
			boolean[] controlFlagWQ = new boolean[8];

			for (int i = (controlFlagWQ.length - 1); i >= 0; i--) {
				if ('1' == charArray[i]) {
					controlFlagWQ[7 - i] = true;
				} else {
					controlFlagWQ[7 - i] = false;
				}
			}

			// Offsets after the card data depend on the flags. With 40 data bytes and flags 7 and
			// 3 both set, the expiry starts at 14 + 40 + 6 = 60.
			int startIndex = 14 + cardDataLength;

			if (controlFlagWQ[7]) {
				logger.debug("终端上送磁道密文长度");
				// 磁道密文长度
				byte[] cardTrackEncypedLength = new byte[3];
				System.arraycopy(receiveData, startIndex,
						cardTrackEncypedLength, 0,
						cardTrackEncypedLength.length);
				rd.setCardTrackEncypedLength(cardTrackEncypedLength);
				startIndex = startIndex + cardTrackEncypedLength.length;

				logger.debug("cardTrackEncypedLength: "
						+ Util.BinToHex(cardTrackEncypedLength, 0,
								cardTrackEncypedLength.length));
			} else {
				logger.debug("终端不上送磁道密文长度");
			}

			if (controlFlagWQ[3]) {
				logger.debug("终端上送磁道的原始长度");
				// 磁道的原始长度
				byte[] cardTrackLength = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackLength, 0,
						cardTrackLength.length);
				rd.setCardTrackLength(cardTrackLength);
				startIndex = startIndex + cardTrackLength.length;

				logger.debug("cardTrackLength: "
						+ Util.BinToHex(cardTrackLength, 0,
								cardTrackLength.length));
			} else {
				logger.debug("终端不上送磁道的原始长度");
			}

			// 卡有效期
			logger.debug("cardValidDate start startIndex: " + startIndex);
			byte[] cardValidDate = new byte[4];

			System.arraycopy(receiveData, startIndex, cardValidDate, 0,
					cardValidDate.length);
			rd.setCardValidDate(cardValidDate);
			startIndex = startIndex + cardValidDate.length;
			logger.debug("cardValidDate end startIndex: " + startIndex);

			// 卡号长度
			logger.debug("cardNoLength start startIndex: " + startIndex);

			byte cardNoLength = receiveData[startIndex];
			rd.setCardNoLength(cardNoLength);
			logger.debug("cardNoLength: " + cardNoLength);
			startIndex++;
			logger.debug("cardNoLength end startIndex: " + startIndex);

			// 卡号
			byte[] cardNoData = new byte[cardNoLength];
			System.arraycopy(receiveData, startIndex, cardNoData, 0,
					cardNoData.length);
			rd.setCardNoData(cardNoData);
			logger.debug("cardNoData: " + new String(cardNoData));
			startIndex = startIndex + cardNoData.length;
			logger.debug("cardNoData end startIndex: " + startIndex);

			byte[] pan = null;
			if (!controlFlagWQ[5]) {// 上送pan码
				logger.debug("上送pan码");
				pan = new byte[8];
				System.arraycopy(receiveData, startIndex, pan, 0, pan.length);
				rd.setPan(pan);
				startIndex = startIndex + pan.length;
			} else {
				logger.debug("不上送pan码");
			}

			byte cardSeriNoLength = receiveData[startIndex];
			rd.setCardSeriNoLength(cardSeriNoLength);
			startIndex++;

			byte[] cardSeriNo = new byte[cardSeriNoLength];
			System.arraycopy(receiveData, startIndex, cardSeriNo, 0,
					cardSeriNo.length);
			rd.setCardSeriNo(cardSeriNo);
			startIndex = startIndex + cardSeriNo.length;

			byte[] cvm = new byte[3];
			System.arraycopy(receiveData, startIndex, cvm, 0, cvm.length);
			rd.setCvm(cvm);
			startIndex = startIndex + cvm.length;

			int ic55Length = (receiveData[startIndex]);
			// Length byte read as unsigned, so 0xC8 gives 200 bytes rather than -56.
			if (ic55Length < 0) {
				ic55Length = 256 + ic55Length;
			}

			logger.debug("ic55Length: " + ic55Length);
			rd.setIc55DataLength(ic55Length);
			startIndex++;
			byte[] ic55Data = new byte[ic55Length];
			System.arraycopy(receiveData, startIndex, ic55Data, 0,
					ic55Data.length);
			rd.setIc55Data(ic55Data);
			startIndex = startIndex + ic55Data.length;

			// KSN长度
			byte ksnLength = receiveData[startIndex];
			rd.setKsnLength(ksnLength);
			startIndex++;

			logger.debug("startIndex: " + startIndex);
			logger.debug("ksnLength: " + ksnLength);
			logger.debug("receiveData[startIndex]: " + receiveData[startIndex]);
			// KSN
			byte[] ksn = new byte[ksnLength];
			System.arraycopy(receiveData, startIndex, ksn, 0, ksn.length);
			rd.setKsn(ksn);
			startIndex = startIndex + ksn.length;

			if (controlFlagWQ[1]) {

				logger.debug("上送mac");

				// 64位mac

				logger.info("startIndex: " + startIndex);
				logger.info("receiveData length: " + receiveData.length);
				byte[] mac = new byte[8];
				System.arraycopy(receiveData, startIndex, mac, 0, mac.length);
				rd.setMac(mac);
			} else {

				logger.debug("不上送mac");
			}

			logger.debug("ic卡返回数据解析正确");

		} else if (ackResult == (byte) (0x86)) {
			logger.debug("ic卡操作失败,ackResult:" + ackResult);
			onError(1, "ic卡操作失败,ackResult:" + ackResult);
		} else {
			logger.debug("ic卡操作失败,ackResult:" + ackResult);
			onError(1, "ic卡操作失败,ackResult:" + ackResult);
		}
		return rd;
	}

	/**
	 * Byte 12 works both as the card type and as a selector. 0x01 selects the IC layout with a
	 * serial, CVM and 55 data; any other value selects the shorter layout that ends in the KSN and
	 * optional MAC. In both layouts, control byte 3 bit 0x02 inserts a random length and random
	 * bytes before the track lengths.
	 */
	private ReturnData parseStatEmvSwiperThirdEx(byte[] receiveData) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(receiveData);

		byte ackResult = receiveData[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);

		byte subCMD = receiveData[12];

		if (ackResult == ACK_RESULT) {

			if (subCMD == 0x01) {

				byte[] controlFlag = new byte[] { receiveData[8],
						receiveData[9], receiveData[10], receiveData[11] };
				rd.setControlFlag(controlFlag);

				byte cardType = receiveData[12];
				rd.setCardType(cardType);
				// 卡数据域长度
				byte cardDataLength = receiveData[13];
				rd.setCardDataLength(cardDataLength);

				// 卡数据域
				byte[] cardData = new byte[cardDataLength];
				System.arraycopy(receiveData, 14, cardData, 0, cardDataLength);
				rd.setCardData(cardData);

				// 解控制域
				char[] charArray = Util.byteToBinaryStr(controlFlag[0])
						.toCharArray();
				boolean[] controlFlagWQ = new boolean[8];

				for (int i = (controlFlagWQ.length - 1); i >= 0; i--) {
					if ('1' == charArray[i]) {
						controlFlagWQ[7 - i] = true;
					} else {
						controlFlagWQ[7 - i] = false;
					}
				}

				int startIndex = 14 + cardDataLength;

				boolean isns = (controlFlag[3] & 0x02) == 0x02;
				if (isns) {
					logger.debug("翰银版本");
					byte randomLength = receiveData[startIndex];
					rd.setRandomLength(receiveData[startIndex]);
					startIndex++;
					byte[] randomData = new byte[randomLength];
					System.arraycopy(receiveData, startIndex, randomData, 0,
							randomLength);
					rd.setRandomData(randomData);
					startIndex = startIndex + randomData.length;
					logger.debug("翰银随机数:"
							+ Util.BinToHex(randomData, 0, randomLength));
				}
				if (controlFlagWQ[7]) {
					// 磁道密文长度
					byte[] cardTrackEncypedLength = new byte[3];
					System.arraycopy(receiveData, startIndex,
							cardTrackEncypedLength, 0,
							cardTrackEncypedLength.length);
					rd.setCardTrackEncypedLength(cardTrackEncypedLength);
					startIndex = startIndex + cardTrackEncypedLength.length;
				}

				if (controlFlagWQ[3]) {
					// 磁道的原始长度
					byte[] cardTrackLength = new byte[3];
					System.arraycopy(receiveData, startIndex, cardTrackLength,
							0, cardTrackLength.length);
					rd.setCardTrackLength(cardTrackLength);
					startIndex = startIndex + cardTrackLength.length;
				} else {
					logger.debug("终端不上送磁道的原始长度");
				}

				// 卡有效期
				byte[] cardValidDate = new byte[4];
				System.arraycopy(receiveData, startIndex, cardValidDate, 0,
						cardValidDate.length);
				rd.setCardValidDate(cardValidDate);
				startIndex = startIndex + cardValidDate.length;

				// 卡号长度
				byte cardNoLength = receiveData[startIndex];
				rd.setCardNoLength(cardNoLength);
				startIndex++;

				// 卡号
				byte[] cardNoData = new byte[cardNoLength];
				System.arraycopy(receiveData, startIndex, cardNoData, 0,
						cardNoData.length);
				rd.setCardNoData(cardNoData);
				startIndex = startIndex + cardNoData.length;

				byte[] pan = null;
				if (!controlFlagWQ[5]) {

					// 上送pan码
					pan = new byte[8];
					System.arraycopy(receiveData, startIndex, pan, 0,
							pan.length);
					rd.setPan(pan);
					startIndex = startIndex + pan.length;
				}

				byte cardSeriNoLength = receiveData[startIndex];
				rd.setCardSeriNoLength(cardSeriNoLength);
				startIndex++;

				byte[] cardSeriNo = new byte[cardSeriNoLength];
				System.arraycopy(receiveData, startIndex, cardSeriNo, 0,
						cardSeriNo.length);
				rd.setCardSeriNo(cardSeriNo);
				startIndex = startIndex + cardSeriNo.length;

				byte[] cvm = new byte[3];
				System.arraycopy(receiveData, startIndex, cvm, 0, cvm.length);
				rd.setCvm(cvm);
				startIndex = startIndex + cvm.length;

				// 55域长度为两字节，低字节按无符号数计算
				int ic55Length = (receiveData[startIndex]) << 8;
				startIndex++;
				int ic55LowByte = receiveData[startIndex];
				if (ic55LowByte < 0) {
					ic55LowByte = 256 + ic55LowByte;
				}
				ic55Length += ic55LowByte;

				rd.setIc55DataLength(ic55Length);
				startIndex++;
				byte[] ic55Data = new byte[ic55Length];
				System.arraycopy(receiveData, startIndex, ic55Data, 0,
						ic55Data.length);
				rd.setIc55Data(ic55Data);
				startIndex = startIndex + ic55Data.length;

				// KSN长度
				byte ksnLength = receiveData[startIndex];
				rd.setKsnLength(ksnLength);
				startIndex++;

				// KSN
				byte[] ksn = new byte[ksnLength];
				System.arraycopy(receiveData, startIndex, ksn, 0, ksn.length);
				rd.setKsn(ksn);
				startIndex = startIndex + ksn.length;

				if (controlFlagWQ[1]) {
					// 64位mac
					byte[] mac = new byte[8];
					System.arraycopy(receiveData, startIndex, mac, 0,
							mac.length);
					rd.setMac(mac);
				}
			} else {
				byte[] controlFlag = new byte[] { receiveData[8],
						receiveData[9], receiveData[10], receiveData[11] };
				rd.setControlFlag(controlFlag);

				byte cardType = receiveData[12];
				rd.setCardType(cardType);
				// 卡数据域长度
				byte cardDataLength = receiveData[13];
				rd.setCardDataLength(cardDataLength);

				// 卡数据域
				byte[] cardData = new byte[cardDataLength];
				System.arraycopy(receiveData, 14, cardData, 0, cardDataLength);
				rd.setCardData(cardData);

				// 解控制域
				char[] charArray = Util.byteToBinaryStr(controlFlag[0])
						.toCharArray();
				boolean[] controlFlagWQ = new boolean[8];

				for (int i = (controlFlagWQ.length - 1); i >= 0; i--) {
					if ('1' == charArray[i]) {
						controlFlagWQ[7 - i] = true;
					} else {
						controlFlagWQ[7 - i] = false;
					}
				}

				int startIndex = 14 + cardDataLength;

				boolean isns = (controlFlag[3] & 0x02) == 0x02;
				if (isns) {
					logger.debug("翰银版本");
					byte randomLength = receiveData[startIndex];
					rd.setRandomLength(receiveData[startIndex]);
					startIndex++;
					byte[] randomData = new byte[randomLength];
					System.arraycopy(receiveData, startIndex, randomData, 0,
							randomLength);
					rd.setRandomData(randomData);
					startIndex = startIndex + randomData.length;
					logger.debug("翰银随机数:"
							+ Util.BinToHex(randomData, 0, randomLength));
				}
				if (controlFlagWQ[7]) {
					// 磁道密文长度
					byte[] cardTrackEncypedLength = new byte[3];
					System.arraycopy(receiveData, startIndex,
							cardTrackEncypedLength, 0,
							cardTrackEncypedLength.length);
					rd.setCardTrackEncypedLength(cardTrackEncypedLength);
					startIndex = startIndex + cardTrackEncypedLength.length;
				}

				if (controlFlagWQ[3]) {
					// 磁道的原始长度
					byte[] cardTrackLength = new byte[3];
					System.arraycopy(receiveData, startIndex, cardTrackLength,
							0, cardTrackLength.length);
					rd.setCardTrackLength(cardTrackLength);
					startIndex = startIndex + cardTrackLength.length;
				}

				// 卡有效期
				byte[] cardValidDate = new byte[4];
				System.arraycopy(receiveData, startIndex, cardValidDate, 0,
						cardValidDate.length);
				rd.setCardValidDate(cardValidDate);
				startIndex = startIndex + cardValidDate.length;

				// 卡号长度
				byte cardNoLength = receiveData[startIndex];
				rd.setCardNoLength(cardNoLength);
				startIndex++;

				// 卡号
				byte[] cardNoData = new byte[cardNoLength];
				System.arraycopy(receiveData, startIndex, cardNoData, 0,
						cardNoData.length);
				rd.setCardNoData(cardNoData);
				startIndex = startIndex + cardNoData.length;

				byte[] pan = null;
				if (!controlFlagWQ[5]) {
					// 上送pan码
					pan = new byte[8];
					System.arraycopy(receiveData, startIndex, pan, 0,
							pan.length);
					rd.setPan(pan);
					startIndex = startIndex + pan.length;
				}

				// KSN长度
				byte ksnLength = receiveData[startIndex];
				rd.setKsnLength(ksnLength);
				startIndex++;

				// KSN
				byte[] ksn = new byte[ksnLength];
				System.arraycopy(receiveData, startIndex, ksn, 0, ksn.length);
				rd.setKsn(ksn);

				byte[] mac = null;
				if (controlFlagWQ[1]) {

					// 64位mac
					mac = new byte[8];
					System.arraycopy(receiveData, startIndex + ksnLength, mac,
							0, mac.length);
					rd.setMac(mac);
				}
			}
			logger.debug("ic卡返回数据解析完成");
		} else if (ackResult == (byte) (0x86)) {
			logger.debug("ic卡操作失败,ackResult:" + ackResult);
			onError(1, "ic卡操作失败,ackResult:" + ackResult);
		} else {
			logger.debug("ic卡操作失败,ackResult:" + ackResult);
			onError(1, "ic卡操作失败,ackResult:" + ackResult);
		}
		return rd;
	}

	/**
	 * Keeps the ack result and only the first data byte. A frame too short for byte 8 leaves that
	 * byte zero.
	 */
	private ReturnData parseTerminalParameters(byte[] data) {
		ReturnData rd = new ReturnData();
		rd.setReceiveData(data);

		byte ackResult = data[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);

		byte[] clearData = new byte[1];
		try {
			System.arraycopy(data, 8, clearData, 0, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		rd.setData(clearData);

		return rd;
	}

	/**
	 * Copies exactly the number of bytes given by the unsigned length in bytes 6-7.
	 */
	private CommandReturn parseTerminalParametersForYeepay(byte[] In) {

		CommandReturn Return = new CommandReturn();
		Return.Return_Result = In[ACK_RESULT_INDEX];
		int len = (In[6] & 0xFF) * 256 + (In[7] & 0xFF);
		Return.terminalParameters = new byte[len];
		System.arraycopy(In, 8, Return.terminalParameters, 0,
				Return.terminalParameters.length);

		return Return;

	}

	/**
	 * Takes 7 bytes from offset 8 whatever the length field says.
	 */
	private CommandReturn parseTerminalTime(byte[] In) {
		CommandReturn Return = new CommandReturn();
		Return.Return_Result = In[ACK_RESULT_INDEX];
		Return.terminalTime = new byte[7];
		System.arraycopy(In, 8, Return.terminalTime, 0,
				Return.terminalTime.length);
		return Return;
	}

	/**
	 * Parsed only for result 0x00 and frames of at least 12 bytes. Bytes 8 to 11 are a header,
	 * with the terminal type in the first byte. Flag bits in the third byte add length-prefixed
	 * fields in order: 0x01 terminal number, 0x02 version, 0x20 version date, 0x80 one skipped
	 * byte, 0x40 PSAM number.
	 */
	private ReturnData parseTerminalType(byte[] receiveData) {

		ReturnData rd = new ReturnData();
		rd.setReceiveData(receiveData);
		byte[] clearData = new byte[4];
		byte ackResult = receiveData[ACK_RESULT_INDEX];
		rd.setAckResult(ackResult);

		if (ackResult == ACK_RESULT && receiveData.length >= 12) {

			System.arraycopy(receiveData, 8, clearData, 0, 4);

			logger.error("cltdata:" + Util.BinToHex(clearData, 0, 4));
			// 终端设备类型
			rd.setTerminalType(clearData[0]);
			logger.debug("TerminalType:" + clearData[0]);

			boolean isterm = ((clearData[2] & 0x01) == 0x01);

			// Without the 0x01 flag, the next field's length is read at offset 12, the spot a
			// terminal number would occupy.
			int nn = 12;
			int len = 0;
			if (isterm) {
				len = (receiveData[12]);
				logger.debug("len " + len);
				nn = 13;
				if (len > 0) {
					byte[] term = new byte[len];
					System.arraycopy(receiveData, 13, term, 0, len);
					logger.debug("temno: " + Util.BinToHex(term, 0, len));
					rd.setTerminalNum(term);
					nn = 13 + len;
				}
			}

			boolean isver = ((clearData[2] & 0x02) == 0x02);
			len = 0;
			if (isver) {
				len = (receiveData[nn]);
				logger.debug("len " + len);
				nn++;
				if (len > 0) {
					byte[] ver = new byte[len];
					System.arraycopy(receiveData, nn, ver, 0, len);
					logger.debug("ver: " + Util.BinToHex(ver, 0, len));
					rd.setVersionNum(ver);
					nn = nn + len;
				}
			}

			boolean islev = ((clearData[2] & 0x20) == 0x20);
			len = 0;
			if (islev) {
				len = (receiveData[nn]);
				logger.debug("len " + len);
				nn++;
				if (len > 0) {
					byte[] level = new byte[len];
					System.arraycopy(receiveData, nn, level, 0, len);
					logger.debug("verdate: " + Util.BinToHex(level, 0, len));
					rd.setVersionDate(level);
					nn = nn + len;
				}
			}

			if ((clearData[2] & 0x80) == 0x80) {
				nn++;
			}

			if ((clearData[2] & 0x40) == 0x40) {

				// The PSAM length byte counts 2 extra bytes that are skipped along with it. A
				// length byte of 10 skips 3 bytes and copies 8, and only lengths above 3 are
				// stored.
				len = receiveData[nn] - 2;
				logger.debug("len " + len);
				nn = nn + 3;
				if (len > 3) {
					byte[] psam = new byte[len];
					System.arraycopy(receiveData, nn, psam, 0, len);
					logger.debug("psam: " + Util.BinToHex(psam, 0, len));
					rd.setPasmNo(psam);
				}
			}
		}

		return rd;
	}

	/**
	 * Keeps only the result byte. The key, list, parameter and time-sync methods judge success
	 * from it.
	 */
	private CommandReturn parseTmk(byte[] In) {

		CommandReturn Return = new CommandReturn();
		Return.Return_Result = In[ACK_RESULT_INDEX];

		return Return;

	}

	private CommandReturn parseTransPin(byte[] In) {

		CommandReturn Return = new CommandReturn();
		Return.Return_Result = In[ACK_RESULT_INDEX];
		if (Return.Return_Result == (byte) 0x00) {
			int len = (In[6] & 0xFF) * 256 + (In[7] & 0xFF);
			Return.transPin = new byte[len];
			System.arraycopy(In, 8, Return.transPin, 0, len);
		}
		return Return;
	}

	/**
	 * Requests bracket each submit with pause true, when lastreading is "0", and pause false
	 * afterwards. The null checks let it run before a link exists.
	 */
	final void pausesCSwiper(boolean value) {
		logger.debug("设置录音数据暂停:" + value);
		if (command != null) {
			if (command.in != null) {
				command.in.setPaused(value);
			}
		}
	}

	/**
	 * Returns null, not an empty result, when the first connect fails; secondIssuance tests for
	 * that. The second startConnect inside the try finds the link already open and returns true.
	 * The submit uses the fixed 3000 ms limit rather than one based on the head length.
	 */
	private ReturnData secondIssuanceRe(String dexmsg, byte[] dykey) {

		logger.debug("secondIssuance");
		ReturnData rd = new ReturnData();
		if (!startConnect(true)) {
			logger.debug("系统异常");
			myInterrupt();
			return null;
		} else if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						phoneParameter.getHeadlength();
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] bte = CMD.getSecondIssuanceCommand(dexmsg, dykey);
					receiveData = command.submit(bte, NORMAL_TIMEOUT);

					if (receiveData != null) {

						rd = parseSecondIssuance(receiveData);
					} else {
						logger.debug("获取数据异常");
					}

					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return rd;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return rd;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return rd;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return rd;
			}
			pausesCSwiper(false);

		}
		return rd;
	}

	/**
	 * Sends the shared intent, limited to this app, with the "state" extra. Values used in this
	 * class: 2 waiting, 3 recording, 4 and 5 card read and decoding, 6 interrupted, 7 timeout, 8
	 * error with errcode and errormsg, 9 decode error with errresult, 10 swipe result and 11 EMV
	 * result.
	 */
	private void sendBroadcast(int state) {
		intent.putExtra("state", state);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * The parameter shadows the link field, so the link is reached as this.command. Exceptions are
	 * mapped to result codes instead of propagating: cancel and I/O errors become check_exit, and
	 * a timeout becomes check_timeout.
	 */
	private int sendcmdwithack(byte[] command) {
		int checkstatu = check_false;
		byte[] receiveData = null;
		try {
			if (phoneParameter.getLastreading().equals("0")) {
				pausesCSwiper(true);
			}

			receiveData = this.command.submit(command, NORMAL_TIMEOUT);
			checkstatu = isSueecePan(receiveData, command);
		} catch (UserCancelException ex) {
			logger.debug("用户取消操作异常");
			checkstatu = check_exit;
		} catch (CommandTimeoutException ex) {
			logger.debug("超时");
			checkstatu = check_timeout;
		} catch (IOException e) {
			logger.debug("系统异常");
			checkstatu = check_exit;
		}
		return checkstatu;
	}

	// 保存音频播放参数
	private void setAudioVolume() {
		// Saves the ringer mode and music volume under "Config" for getAudioVolume, forces normal
		// ringer mode, and sets music volume to a percentage of the maximum. With a maximum of 15
		// and the default 85 percent, integer math gives 1275 / 100 = 12.
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		SharedPreferencesUtils shutils = new SharedPreferencesUtils(context);
		shutils.setConfigString("Config", "AudioMode",
				audioManager.getRingerMode() + "");
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		shutils.setConfigString("Config", "AudioVolume",
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");

		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int dbVolume = 85;

		if (dbParameter != null) {
			try {
				dbVolume = Integer.valueOf(dbParameter.getStreamVolume());
			} catch (Exception ex) {
				dbVolume = 85;
			}
		}

		int flags = 0;

		if (dbParameter != null) {

			try {
				flags = Integer.valueOf(dbParameter.getStreamVolumeflags());
			} catch (Exception ex) {
				flags = 0;
			}
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume
				* dbVolume / 100, flags);

		logger.debug("AudioManager.STREAM_MUSIC:"
				+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				+ "flags: " + flags);
	}

	/**
	 * 开启连接
	 */
	private Boolean startConnect(boolean size) {
		// An open link is reused as it is, without reapplying phoneParameter. A failed connect
		// sends broadcast state 6 through myInterrupt and returns false, so callers that also call
		// myInterrupt send it twice.
		Boolean aud = false;
		if (command != null) {
			if (!command.isConnect()) {
				try {
					command.setf2fFrequency(phoneParameter);
					command.connect(5000, size, phoneParameter);
					aud = true;
				} catch (IOException e1) {
					logger.debug("通讯连接，系统异常");
					e1.printStackTrace();
					myInterrupt();
					aud = false;
				}
			} else {
				aud = true;
			}
		} else {
			aud = false;
		}
		return aud;
	}

	/**
	 * Runs a magnetic swipe only from idle: it marks the wait, sends broadcast state 2 and blocks
	 * in onWaitingCard. A returned card goes out in a fresh Intent as broadcast state 10. A busy
	 * link triggers onusedError, a non-idle state does nothing, and both return false.
	 */
	private boolean startDetector(int context, byte[] dynKey, byte[] dynIv,
			int count) {
		boolean ishave = false;
		logger.debug("启动刷卡");
		if (command.GetUsedState()) {
			onusedError();
		} else if (state == CSwiperControllerState.STATE_IDLE) {
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			sendBroadcast(2);
			userstop = false;
			CardBean cardInfo = onWaitingCard(context, dynKey, dynIv, count);
			if (cardInfo != null) {
				intent = new Intent("com.soldania.cswiper4.STOP_RECORDING");
				intent.putExtra("formatID", cardInfo.formatID);
				intent.putExtra("ksn", cardInfo.ksn);
				intent.putExtra("encTracks", cardInfo.encTracks);
				intent.putExtra("track1Length", cardInfo.track1Length);
				intent.putExtra("track2Length", cardInfo.track2Length);
				intent.putExtra("track3Length", cardInfo.track3Length);
				intent.putExtra("randomNumber", cardInfo.randomNumber);
				intent.putExtra("maskedPAN", cardInfo.maskedPAN);
				intent.putExtra("expiryDate", cardInfo.expiryDate);
				intent.putExtra("cardType", -1);
				intent.putExtra("cardHolderName", cardInfo.cardHolderName);
				if (cardInfo.Card_MAC != null) {
					logger.debug("MAC:"
							+ Util.BinToHex(cardInfo.Card_MAC, 0,
									cardInfo.Card_MAC.length));
					intent.putExtra("mac", Util.BinToHex(cardInfo.Card_MAC, 0,
							cardInfo.Card_MAC.length));
				} else {
					intent.putExtra("mac", "");
				}
				sendBroadcast(10);
				ishave = true;
			}
		}

		return ishave;
	}

	/**
	 * Sends the EMV swipe command, then loops on reader frames until card data, a terminal error
	 * or a stop arrives. Some exits return null and others return a ReturnData. The statEmvSwiper
	 * overloads accept both.
	 */
	private ReturnData statEmvSwiperEx(byte terminalType,
			byte[] terminalCapability, byte[] unpredictableNumber,
			String timestamp, byte[] transData, int waitTime,
			TransactionInfo transInfo, Customer customerData,
			ProtocolType protocolType) {
		logger.debug("statEmvSwiper");

		registerServiceReceiver();
		ReturnData rd = new ReturnData();

		if (!startConnect(true)) {
			logger.debug("系统异常");
			myInterrupt();
			return null;
		}
		// Capability byte 0 is unpacked the same reversed way as the control flags. iptype[0]
		// comes from the string's last character and decides whether the caller's unpredictable
		// number is sent.
		char[] arryptype = Util.byteToBinaryStr(terminalCapability[0])
				.toCharArray();
		boolean[] iptype = new boolean[8];

		for (int i = (iptype.length - 1); i >= 0; i--) {
			if ('1' == arryptype[i]) {
				iptype[7 - i] = true;
			} else {
				iptype[7 - i] = false;
			}
		}
		byte[] icRandomBytes = null;

		// Without that bit, no number is sent and 8 random bytes are expected. With it, the
		// caller's number is sent and 4 are expected.
		if (!iptype[0]) {
			randomlength = 8;
			icRandomBytes = null;
		} else {
			randomlength = 4;
			icRandomBytes = unpredictableNumber;
		}

		byte[] cmdData = CMD.getStatEmvSwiperCommand(waitTime, terminalType,
				terminalCapability, icRandomBytes, timestamp, transData,
				transInfo, customerData);

		needexit = true;
		int checkstatu = sendcmdwithack(cmdData);

		// A timeout earns up to two more sends, after 200 ms and then 400 ms. After three
		// timeouts, broadcast state 8 reports a device error.
		if (checkstatu == check_timeout) {
			// 第二次重试
			logger.error("第二次发送刷卡命令");
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}

			checkstatu = sendcmdwithack(cmdData);
			if (checkstatu == check_timeout) {
				logger.error("第三次发送刷卡命令");
				try {
					Thread.sleep(400);
				} catch (Exception e) {
				}
				checkstatu = sendcmdwithack(cmdData);
				if (checkstatu == check_timeout) {
					needexit = false;
					intent.putExtra("errcode", ERROR);
					intent.putExtra("errormsg", "设备异常");
					pausesCSwiper(false);
					sendBroadcast(8);
					return rd;
				}
			}
		}

		if (checkstatu == check_exit) {
			myInterrupt();
			return rd;
		}

		// Broadcast state 3 goes out for any result other than exit, including check_false, which
		// then falls to the device error branch below.
		sendBroadcast(3);

		if (checkstatu == check_success) {
			// Frames with command 02 A0 and result 81 or 86 are reported as swipe failures, 84
			// reports an inserted IC card, and other nonzero results are ignored. In all of those
			// cases the loop keeps waiting. 01 is a timeout and FA an encryption failure, and both
			// end the call.
			while (!userstop) {
				try {
					state = CSwiperControllerState.STATE_RECORDING;
					byte[] receiveData = command.read(waitTime * 1000);
					if (receiveData == null) {
						DecodeError(DECODE_CRC_ERROR);
						pausesCSwiper(false);
						return null;
					} else if (receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0xA0
							&& receiveData[5] == (byte) 0x81) {
						DecodeError(DECODE_SWIPE_FAIL);
					} else if (receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0xA0
							&& receiveData[5] == (byte) 0x84) {

						logger.debug("IC卡插入");
						EmvOperationWaitiing();

					} else if (receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0xA0
							&& receiveData[5] == (byte) 0x86) {

						logger.debug("读IC卡错误,请重新插卡");
						DecodeError(DECODE_SWIPE_FAIL);

					} else if (receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0xA0
							&& receiveData[5] == (byte) 0x01) {

						logger.debug("用户刷卡超时");
						Timeout();
						return rd;
					} else if (receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0xA0
							&& receiveData[5] == (byte) 0xFA) {
						logger.debug("FA加密失败");
						pausesCSwiper(false);
						DecodeError(ENCRYPTION_FAILURE_ERROR);
						return rd;
					} else if (receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0xA0
							&& receiveData[5] != (byte) 0x00) {

					} else if (receiveData[3] == (byte) 0x09
							&& receiveData[4] == (byte) 0x09) {

						// 刷卡失败
						pausesCSwiper(false);
						DecodeError(DECODE_CRC_ERROR);
					} else {

						logger.debug("get card no");
						state = CSwiperControllerState.STATE_DECODING;
						rd = parseStatEmvSwiperSecondEx(receiveData, waitTime,
								protocolType);

						pausesCSwiper(false);
						return rd;
					}
				} catch (UserCancelException ex) {
					logger.debug("用户取消操作");
					myInterrupt();
					return null;
				} catch (CommandTimeoutException ex) {
					logger.debug("刷卡超时错误");
					Timeout();
					return null;
				} catch (IOException e) {
					logger.debug("系统异常");
					myInterrupt();
					return null;
				}
			}
			myInterrupt();
			return rd;
		} else {
			intent.putExtra("errcode", ERROR);
			intent.putExtra("errormsg", "设备异常");
			sendBroadcast(8);
		}

		return rd;
	}

	/**
	 * Different flow from statEmvSwiperEx: one submit with a 3000 ms limit, then
	 * parseStatEmvSwiperFirst, which waits for the card itself and reports through the listener.
	 */
	private ReturnData statEmvSwiperRe(byte terminalType,
			byte[] terminalCapability, byte[] unpredictableNumber,
			String timestamp, byte[] transData, int waitTime,
			TransactionInfo transInfo, Customer customerData) {
		logger.debug("statEmvSwiper");

		registerServiceReceiver();
		ReturnData rd = new ReturnData();
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;

			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						phoneParameter.getHeadlength();
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					logger.debug("statEmvSwiperRe send data start");
					byte[] bte = CMD.getStatEmvSwiperCommand(waitTime,
							terminalType, terminalCapability,
							unpredictableNumber, timestamp, transData,
							transInfo, customerData);

					byte[] receiveData = command.submit(bte, NORMAL_TIMEOUT);
					logger.debug("statEmvSwiperRe send data end");

					if (receiveData != null) {

						logger.debug("receiveData: "
								+ Util.BinToHex(receiveData, 0,
										receiveData.length));
						logger.debug("parseStatEmvSwiperFirst start");
						rd = parseStatEmvSwiperFirst(receiveData, waitTime);
						logger.debug("parseStatEmvSwiperFirst end");

					} else {
						logger.debug("获取数据异常");
					}

					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return rd;
				}
			} catch (UserCancelException ex) {
				ex.printStackTrace();
				logger.debug("用户取消操作异常");
				myInterrupt();
				return rd;
			} catch (CommandTimeoutException ex) {
				ex.printStackTrace();
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return rd;
			} catch (IOException e) {
				e.printStackTrace();
				logger.debug("系统异常");
				myInterrupt();
				return rd;
			}
			pausesCSwiper(false);

		}
		return rd;
	}

	/**
	 * A new parameter object replaces the current one and its frequencies are applied to the link.
	 * The null test looks at the current field, not at the argument.
	 */
	private void updateParamt(PhoneParameter phoneParameters) {
		if (phoneParameter != null) {
			phoneParameter = phoneParameters;
			command.setf2fFrequency(phoneParameter);
		} else {
			onError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Head length changes the timeouts of later requests and is pushed to the link right away.
	 */
	private void updateParamtHeadLength(String headlength) {
		if (phoneParameter != null) {
			phoneParameter.setHeadlength(headlength);
			command.setf2fFrequency(phoneParameter);
		} else {
			onError(1, "目前没有可设置参数");
		}
	}

	private void updateParamtSP(String sendspeed) {
		if (phoneParameter != null) {
			phoneParameter.setSendspeed(sendspeed);
			command.setf2fFrequency(phoneParameter);
		} else {
			onError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Only stores the input rate. Unlike the other update methods it does not call
	 * setf2fFrequency, so the rate takes effect when a connect or frequency update next uses
	 * phoneParameter.
	 */
	private void updateParamtSample(String inFreq) {
		if (phoneParameter != null) {
			phoneParameter.setInSampleF(inFreq);
		} else {
			onError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Runs the same request sequence with a fixed 3000 ms limit. An empty ReturnData comes back on
	 * any failure, and updateTerminalParameters reads its ack result.
	 */
	private ReturnData updateTerminalParametersRe(int parameterType, int index,
			byte[] parameters) {
		logger.debug("updateTerminalParameters");

		ReturnData rd = new ReturnData();
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;

			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						phoneParameter.getHeadlength();
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] bte = CMD.getUpdateTerminalParametersCommand(
							parameterType, index, parameters);
					byte[] receiveData = command.submit(bte, NORMAL_TIMEOUT);

					if (receiveData != null) {

						logger.debug("receiveData: "
								+ Util.BinToHex(receiveData, 0,
										receiveData.length));
						rd = parseTerminalParameters(receiveData);
					}

				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return rd;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return rd;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return rd;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return rd;
			}
			pausesCSwiper(false);

		}
		return rd;
	}

	/**
	 * Writes the reader's exit command without waiting for a reply, and only on a connected link.
	 */
	public void Cancellastcmd() {
		if (command.isConnect()) {
			command.write(CommandConstant.RRQUEST_EXIT);
		}
	}

	/**
	 * Uses a 10 s allowance on top of the head length, or 10000 ms flat when the head length does
	 * not parse. Parsing goes through CommandAnalyze rather than this class's Parse_Preliminary,
	 * so check_key is not used here. Returns null on busy link, connect failure or any exception.
	 */
	public CommandReturn Get_MAC(int Sequence_Value, int Interface_Mode,
			int Project_Number, byte[] MesgSource_Name,
			byte[] SS_ServiceVersion, byte[] MessageData) {
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ 10000;
					} catch (Exception ex) {
						over_time = 10000;
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					ICommandConstant aICommandConstant = new ICommandConstant();
					receiveData = command.submit(aICommandConstant
							.GET_MAC_ForAndpay(Sequence_Value, Interface_Mode,
									Project_Number, MesgSource_Name,
									SS_ServiceVersion, MessageData),
							over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				CommandAnalyze aCommandAnalyze = new CommandAnalyze(null);
				aCommandReturn = aCommandAnalyze
						.Parse_Preliminary(receiveData);
				logger.debug("返回结果：" + aCommandReturn.Return_Result);

				if (aCommandReturn.Return_RecvData != null
						&& aCommandReturn.Return_Result == 0) {
					aCommandReturn = aCommandAnalyze
							.Parse_GetMAC(aCommandReturn);
					logger.debug("计算mac成功");
				} else {
					if (aCommandReturn.Return_RecvData != null
							&& aCommandReturn.Return_Result == -6) {// 返回FA
						logger.debug("计算mac失败,FA加密失败");
					}
				}

			} else {
				logger.debug("计算mac失败");
			}

		}
		return aCommandReturn;
	}

	public CommandReturn Get_MAC(int Interface_Mode, int Project_Number,
			byte[] MesgSource_Name, byte[] SS_ServiceVersion, byte[] MessageData) {
		// Sequence value 0 is used when the caller gives none.
		return Get_MAC(0, Interface_Mode, Project_Number, MesgSource_Name,
				SS_ServiceVersion, MessageData);
	}

	/**
	 * Returns a non-null CommandReturn in every case, left empty on failure. This class's
	 * Parse_Preliminary is used, so a check mismatch with check_key set shows up as result -2.
	 */
	public CommandReturn Get_ThroughOrders(int Get_ThroughOrders_Type,
			int Get_ThroughCmd, byte[] Input, int Ready_Time) {
		CommandReturn aCommandReturn = new CommandReturn();
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] iCommandConstants = CMD.RQUEST_ThroughOrders(
							Get_ThroughOrders_Type, Get_ThroughCmd, Input,
							Ready_Time);
					receiveData = command.submit(iCommandConstants, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				Parse_Preliminary(receiveData, aCommandReturn);
				logger.debug("返回结果：" + aCommandReturn.Return_Result);
				// Result -2 is accepted here as well, so data whose check value did not verify is
				// still split into order and data.
				if (aCommandReturn.Return_Result == 0
						|| aCommandReturn.Return_Result == -2) {
					Parse_ThroughOrders(aCommandReturn.Return_RecvData,
							aCommandReturn);
				} else {
					logger.debug("返回错误");
				}
			} else {
				logger.debug("计算mac失败");
			}

		}
		return aCommandReturn;
	}

	/**
	 * Uses the same request sequence and CommandAnalyze parsing as Get_MAC, with the shorter
	 * head-length-plus-3000 timeout. Returns null when the link is busy, the request fails or the
	 * reply is null.
	 */
	public CommandReturn calculateMac(int getMacStyle, int calMacStyle,
			byte[] version, byte[] data) {

		CommandReturn commandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] iCommandConstants = ICommandConstant.RQUEST_GETMAC(
							getMacStyle, calMacStyle, version, data);
					receiveData = command.submit(iCommandConstants, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return commandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return commandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return commandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return commandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				CommandAnalyze aCommandAnalyze = new CommandAnalyze(null);
				commandReturn = aCommandAnalyze
						.Parse_Preliminary(receiveData);
				logger.debug("返回结果：" + commandReturn.Return_Result);

				if (commandReturn.Return_RecvData != null
						&& commandReturn.Return_Result == 0) {
					commandReturn = aCommandAnalyze.Parse_GetMAC(commandReturn);
					logger.debug("计算mac成功");
				}

			} else {
				logger.debug("计算mac失败");
			}

		}
		return commandReturn;

	}

	/**
	 * Order matters: closes the link, returns to idle, drops the receiver, and restores the saved
	 * ringer mode and volume. Finally the singleton slot is cleared so the next GetInstance builds
	 * anew.
	 */
	public void deleteCSwiper() {
		logger.debug("deleteCSwiper");

		SstopCSwiper();
		resetCSwiper();
		unregisterServiceReceiver();

		getAudioVolume();
		m_Instance = null;
	}

	/**
	 * Runs the speed search with the current parameters, or with 44100 Hz defaults when none
	 * exist, then stops the controller. Returns the KSN in hex, "" when none was read, or null
	 * when the link was busy.
	 */
	protected String getAdap() {

		logger.debug("适配性检查");

		String ksn = null;

		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;

			logger.error("PHONE PARAMETER IS " + phoneParameter);

			if (phoneParameter == null) {

				phoneParameter = new PhoneParameter();
				phoneParameter.setInSampleF("44100");
				phoneParameter.setOutSampleF("44100");
				phoneParameter.setHeadlength("150");
				phoneParameter.setIsSoundeffect("0");
				phoneParameter.setPausestype("0");
				phoneParameter.setLastreading("0");
				phoneParameter.setDecodeprm("1");
				phoneParameter.setStreamVolumeflags("0");
			}

			CardBean cardInfo = getAdaptation(phoneParameter);
			stopCSwiper();

			ksn = "";
			if (cardInfo != null && cardInfo.Card_terserilNo != null) {

				ksn = Util.BinToHex(cardInfo.Card_terserilNo, 0,
						cardInfo.Card_terserilNo.length);
			}

		}
		return ksn;
	}

	public CSwiperControllerState getCSwiperState() {
		return state;
	}

	/**
	 * iccardlen 0 becomes 20. The value is passed to the card number command and also sets the
	 * read timeout in seconds, so 20 waits up to 20000 ms per frame. Returns the card number text
	 * on success, "" after a timeout broadcast, an exit or a stop, and null after a read failure,
	 * a cancel or a busy link.
	 */
	public String getCardNo(int iccardlen) {
		String ksn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {
			userstop = false;
			boolean booil = startConnect(true);

			if (!booil) {
				logger.debug("创建链接异常");
				myInterrupt();
				return ksn;
			}
			int maxlen = iccardlen;
			if (iccardlen == 0) {
				maxlen = 20;
			}

			if (phoneParameter.getLastreading().equals("0")) {
				pausesCSwiper(true);
			}

			byte[] cardNoCommand = CommandConstant.RRQUEST_CARDNO(maxlen);
			int checkdata = sendcmdwithack(cardNoCommand);

			// A check_false reply earns one resend, as in onWaitingCard.
			if (checkdata == check_false) {
				checkdata = sendcmdwithack(cardNoCommand);
			}

			if (checkdata == check_timeout) {
				needexit = false;
				intent.putExtra("errcode", ERROR);
				intent.putExtra("errormsg", "设备异常");
				pausesCSwiper(false);
				sendBroadcast(8);
				return "";
			} else if (checkdata == check_exit) {
				myInterrupt();
				return "";
			} else if (checkdata == check_success) {
				byte[] receiveData;
				while (!userstop) {
					try {
						state = CSwiperControllerState.STATE_RECORDING;
						sendBroadcast(3);
						receiveData = command.read(maxlen * 1000);
						if (receiveData == null) {
							DecodeError(DECODE_CRC_ERROR);
							pausesCSwiper(false);
							return null;
						} else if (receiveData[3] == (byte) 0x03
								&& receiveData[4] == (byte) 0x00
								&& receiveData[5] == (byte) 0x81) {
							logger.debug("刷卡失败,请继续刷卡");
						} else if (receiveData[3] == (byte) 0x03
								&& receiveData[4] == (byte) 0x00
								&& receiveData[5] == (byte) 0x01) {

							logger.debug("用户刷卡超时");
							Timeout();
							return null;
						} else if (receiveData[3] == (byte) 0x03
								&& receiveData[4] == (byte) 0x00
								&& receiveData[5] != (byte) 0x00) {
							DecodeError(DECODE_UNKNOWN_ERROR);
						} else if (receiveData[3] == (byte) 0x03
								&& receiveData[4] == (byte) 0x00
								&& receiveData[5] == (byte) 0x00) {

							// The number's length is byte 7 and its bytes start at 8. They become
							// a String in the platform's default charset.
							int len = receiveData[7];
							byte[] bs = new byte[len];
							System.arraycopy(receiveData, 8, bs, 0, len);
							pausesCSwiper(false);
							return new String(bs);
						}

					} catch (UserCancelException ex) {
						logger.debug("用户取消操作");
						myInterrupt();
						return null;
					} catch (CommandTimeoutException ex) {
						logger.debug("刷卡超时错误");
						Timeout();
						return null;
					} catch (IOException e) {
						logger.debug("系统异常");
						myInterrupt();
						return null;
					}

				}
				myInterrupt();
				return "";
			} else {
				intent.putExtra("errcode", ERROR);
				intent.putExtra("errormsg", "设备异常");
				sendBroadcast(8);
				logger.debug("search device is " + null);
				pausesCSwiper(false);
			}
		}
		return ksn;
	}

	/**
	 * Returns the whole reply frame as hex, or "" on any failure. The head length adds to a 10 s
	 * allowance, as in Get_MAC.
	 */
	public String getICTest() {
		String eic = "";
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 10000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ 10000;
					} catch (Exception ex) {
						over_time = 10000;
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] bte = CommandConstant.GET_ICTEXT;
					receiveData = command.submit(bte, over_time);

					if (receiveData != null) {

						logger.debug("receiveData: "
								+ Util.BinToHex(receiveData, 0,
										receiveData.length));
						eic = Util.BinToHex(receiveData, 0, receiveData.length);
					} else {
						logger.debug("获取数据异常");
					}

					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return eic;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return eic;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return eic;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return eic;
			}
			pausesCSwiper(false);
		}
		return eic;
	}

	public String getKSN() {
		logger.debug("获取KSN");
		// Null or KSN-less results give "". The hex comes from the KSN bytes, not from the ASCII
		// text that parseKsn also stores.
		CardBean cardInfo = SearchDevice();
		String ksn = "";
		if (cardInfo != null && cardInfo.Card_terserilNo != null) {
			logger.debug(Util.BinToHex(cardInfo.Card_terserilNo, 0,
					cardInfo.Card_terserilNo.length)
					+ "版本:"
					+ Util.BytesToString(cardInfo.GetterVersion()));
			ksn = Util.BinToHex(cardInfo.Card_terserilNo, 0,
					cardInfo.Card_terserilNo.length);
		}

		return ksn;
	}

	public String getKsnForCom() {
		logger.debug("获取KSN");
		// Adds the version label text, the firmware version string and a newline after the hex
		// KSN.
		CardBean cardInfo = SearchDevice();
		String ksn = "";
		if (cardInfo != null && cardInfo.Card_terserilNo != null) {
			logger.debug(Util.BinToHex(cardInfo.Card_terserilNo, 0,
					cardInfo.Card_terserilNo.length)
					+ "版本:"
					+ Util.BytesToString(cardInfo.GetterVersion()));
			ksn = Util.BinToHex(cardInfo.Card_terserilNo, 0,
					cardInfo.Card_terserilNo.length)
					+ "版本:"
					+ Util.BytesToString(cardInfo.GetterVersion()) + "\n";
		}

		return ksn;
	}

	public String getKsnForPublicKey() {
		logger.debug("获取KSN");
		// Returns the firmware version string instead of the KSN. publickeyRepair reads its last
		// two characters.
		CardBean cardInfo = SearchDevice();
		String ksn = "";
		if (cardInfo != null && cardInfo.Card_terserilNo != null) {
			logger.debug(Util.BinToHex(cardInfo.Card_terserilNo, 0,
					cardInfo.Card_terserilNo.length)
					+ "版本:"
					+ Util.BytesToString(cardInfo.GetterVersion()));
			ksn = Util.BytesToString(cardInfo.GetterVersion());
		}

		return ksn;
	}

	/**
	 * Sends the INIT_STORE prefix followed by the caller's list type bytes, and parses the reply
	 * with parseListData. Returns null on a busy link, a failure or a null reply.
	 */
	public CommandReturn getListData(byte[] listType) {
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {
			userstop = false;

			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] command_data = new byte[ICommandConstant.INIT_STORE.length
							+ listType.length];

					System.arraycopy(ICommandConstant.INIT_STORE, 0,
							command_data, 0,
							ICommandConstant.INIT_STORE.length);

					System.arraycopy(listType, 0, command_data,
							ICommandConstant.INIT_STORE.length,
							listType.length);
					receiveData = command.submit(command_data, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				aCommandReturn = parseListData(receiveData);
			}
		}
		return aCommandReturn;
	}

	/**
	 * Appends the caller's parameter type bytes to the GET_TERMINAL_PARAMETERS prefix. The reply's
	 * data field is copied whole into terminalParameters.
	 */
	public CommandReturn getTerminalParameters(byte[] parameterType) {
		CommandReturn CommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {
			userstop = false;

			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] command_data = new byte[ICommandConstant.GET_TERMINAL_PARAMETERS.length
							+ parameterType.length];

					System.arraycopy(ICommandConstant.GET_TERMINAL_PARAMETERS,
							0, command_data, 0,
							ICommandConstant.GET_TERMINAL_PARAMETERS.length);

					System.arraycopy(parameterType, 0, command_data,
							ICommandConstant.GET_TERMINAL_PARAMETERS.length,
							parameterType.length);

					receiveData = command.submit(command_data, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return CommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return CommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return CommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return CommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				CommandReturn = parseTerminalParametersForYeepay(receiveData);
			}
		}
		return CommandReturn;
	}

	/**
	 * 获取终端时间
	 */
	public CommandReturn getTerminalTime() {

		// Returns the reader's 7 time bytes from offset 8, or null on busy link, failure or null
		// reply.
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {
			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] iCommandConstants = ICommandConstant.GET_TERMINAL_TIME;
					receiveData = command.submit(iCommandConstants, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				aCommandReturn = parseTerminalTime(receiveData);
			}
		}
		return aCommandReturn;
	}

	/**
	 * Result 0x00 copies terminal type, terminal number, version, PSAM number and version date
	 * into the CommandReturn. Any other result reports an error through the listener. The
	 * CommandReturn is never null.
	 */
	public CommandReturn getTerminalType() {

		logger.debug("isDevicePresent");

		CommandReturn commandReturn = new CommandReturn();

		ReturnData rd = getTerminalTypeRe();

		byte ackResult = rd.getAckResult();
		commandReturn.Return_Result = ackResult;
		logger.debug("ackResult: " + ackResult);

		if (ackResult == ACK_RESULT) {
			// 终端设备类型
			commandReturn.deviceType = rd.getTerminalType();
			commandReturn.ksn = rd.getTerminalNum();
			commandReturn.versionNum = rd.getVersionNum();
			commandReturn.Return_PSAMNo = rd.getPasmNo();
			commandReturn.versionDate = rd.getVersionDate();
		} else {
			logger.debug("应答结果:" + ackResult);
			onError(ackResult, "命令码不支持");
		}

		return commandReturn;

	}

	/**
	 * Parses the current send speed field directly. It returns 0 when there are no parameters and
	 * throws when the text is not numeric.
	 */
	public int getsample() {

		int smple = 0;
		if (phoneParameter != null) {
			smple = Integer.valueOf(phoneParameter.sendspeed);
		}
		return smple;
	}

	/**
	 * Sends INIT_STORE with five extra bytes: a length of 0x00 0x03, matching the one key-group
	 * byte and two status bytes that follow, all zero here.
	 */
	public CommandReturn initStore() {
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] dataTemp = new byte[ICommandConstant.INIT_STORE.length + 2
							+ 1 // 密钥组
							+ 2];// 状态
					System.arraycopy(ICommandConstant.INIT_STORE, 0, dataTemp,
							0, ICommandConstant.INIT_STORE.length);
					dataTemp[ICommandConstant.INIT_STORE.length + 0] = (byte) 0x00;
					dataTemp[ICommandConstant.INIT_STORE.length + 1] = (byte) 0x03;
					dataTemp[ICommandConstant.INIT_STORE.length + 2] = (byte) 0x00;
					dataTemp[ICommandConstant.INIT_STORE.length + 3] = (byte) 0x00;
					dataTemp[ICommandConstant.INIT_STORE.length + 4] = (byte) 0x00;
					receiveData = command.submit(dataTemp, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				aCommandReturn = parseTmk(receiveData);
			}
		}
		return aCommandReturn;
	}

	/**
	 * Registering a null receiver returns the last sticky headset broadcast without keeping a
	 * registration. The device counts as present only when both the headset state and the
	 * microphone extras are 1.
	 */
	public boolean isDevicePresent() {
		boolean software = false;
		logger.debug("isDevicePresent");
		IntentFilter routeChange = new IntentFilter();
		routeChange.addAction(Intent.ACTION_HEADSET_PLUG);
		Intent changeroute = context.registerReceiver(null, routeChange);
		if (changeroute != null) {
			int state = changeroute.getExtras().getInt("state");
			int micstate = changeroute.getExtras().getInt("microphone");
			if (state == 1 && micstate == 1) {
				software = true;
			}
		}

		return software;
	}

	/**
	 * Frame: the UPDATE_TMK prefix, a 2-byte length of key length + 3, the bytes 1 and 0, a key
	 * length byte, then the key. A 16-byte key gives length 19, 0x00 0x13, and a frame 21 bytes
	 * longer than the prefix. Returns true only when the reply's result is 0x00.
	 */
	public boolean loadMasterKey(byte[] TMK_Data) {
		boolean aCommandReturn = false;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] data = new byte[CommandConstant.UPDATE_TMK.length
							+ TMK_Data.length + 5];
					System.arraycopy(CommandConstant.UPDATE_TMK, 0, data, 0,
							CommandConstant.UPDATE_TMK.length);
					data[CommandConstant.UPDATE_TMK.length] = (byte) (((TMK_Data.length + 2 + 1))
							/ 256);

					data[CommandConstant.UPDATE_TMK.length + 1] = (byte) (((TMK_Data.length + 2 + 1))
							% 256);
					data[CommandConstant.UPDATE_TMK.length + 2] = 1;
					data[CommandConstant.UPDATE_TMK.length + 3] = 0;
					data[CommandConstant.UPDATE_TMK.length + 4] = (byte) TMK_Data.length;
					System.arraycopy(TMK_Data, 0, data,
							CommandConstant.UPDATE_TMK.length + 5,
							TMK_Data.length);
					logger.debug("data length： " + data.length);
					receiveData = command.submit(data, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			CommandReturn _Return = receiveData != null ? parseTmk(receiveData) : null;
			if (_Return != null && _Return.Return_Result == (byte) 0x00) {
				aCommandReturn = true;
				logger.debug("更新主密钥成功");
			} else {
				aCommandReturn = false;
				logger.debug("更新主密钥失败");
			}
		}
		return aCommandReturn;
	}

	// 更新工作密钥
	public boolean loadWorkingKey(byte[] data, byte[] info, byte[] pin) {
		// Builds the renew-key frame with type 0 from the three arrays. Success again means reply
		// result 0x00, and any failure returns false.
		boolean aCommandReturn = false;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] iICommandConstant;
					iICommandConstant = ICommandConstant.RQUEST_RENEWKEY(
							0, data, info, pin);
					receiveData = command.submit(iICommandConstant, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			CommandReturn _Return = receiveData != null ? parseTmk(receiveData) : null;
			if (_Return != null && _Return.Return_Result == (byte) 0x00) {
				aCommandReturn = true;
				logger.debug("更新工作密钥成功");
			} else {
				aCommandReturn = false;
				logger.debug("更新工作密钥失败");
			}
		}
		return aCommandReturn;
	}

	/**
	 * Opens the link and pauses recording when lastreading is "0", returning 0. A busy link or a
	 * failed connect returns -1; those two paths also broadcast state 8 and state 6.
	 */
	public int open() {
		if (command.GetUsedState()) {
			onusedError();
			return -1;
		}
		userstop = false;
		boolean status = false;
		try {
			status = startConnect(true);

			if (!status) {
				logger.debug("创建链接异常");
				myInterrupt();

				return -1;
			}
		} catch (Exception ex) {

			return -1;
		}

		if (phoneParameter.getLastreading().equals("0")) {
			pausesCSwiper(true);
		}

		return 0;
	}

	public void pausesAudio(boolean stop) {
		// Pauses or resumes the link's input directly. The link must already be connected, because
		// the input stream is not null-checked here.
		command.in.setPaused(stop);
	}

	public void pinFormat(byte[] key, byte[] epb) {
		byte[] psamEnc = new byte[key.length + 3 + 1 + epb.length];
		psamEnc[0] = (byte) ((psamEnc.length - 2) / 255);
		psamEnc[1] = (byte) ((psamEnc.length - 2) % 255);
		psamEnc[2] = (byte) key.length;
		System.arraycopy(key, 0, psamEnc, 3, key.length);
		psamEnc[key.length + 3] = (byte) epb.length;
		System.arraycopy(epb, 0, psamEnc, 3 + key.length + 1, epb.length);
	}

	/**
	 * Accepts only a reply with command 02 04 and result 00. The result bytes are then copied
	 * using the unsigned length in bytes 6-7, and any other reply returns null.
	 */
	public byte[] psamDESDEC(int index, byte[] key, byte[] data) {
		byte[] dataResult = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}

					byte[] iCommandConstant = CommandConstant.RRQUEST_PSAMENC(
							index, key, data);
					receiveData = command.submit(iCommandConstant, over_time);
					logger.debug("res: " + Util.BinToHex(receiveData));
					if (receiveData != null && receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0x04
							&& receiveData[5] == (byte) 0x00) {
						dataResult = new byte[(receiveData[6] & 0xFF) * 256
								+ (receiveData[7] & 0xFF)];
						System.arraycopy(receiveData, 8, dataResult, 0,
								dataResult.length);
					}

				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return dataResult;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return dataResult;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return dataResult;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return dataResult;
			}
			pausesCSwiper(false);
		}
		return dataResult;
	}

	/**
	 * Same flow as psamDESDEC with a 3000 ms fallback timeout, but the reply must carry command 02
	 * 22 and result 00.
	 */
	public byte[] psamDESENC(int index, byte[] key, byte[] data) {
		byte[] dataResult = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 3000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
						over_time = NORMAL_TIMEOUT;
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}

					byte[] iCommandConstant = CommandConstant.RRQUEST_PSAMDEC(
							index, key, data);
					receiveData = command.submit(iCommandConstant, over_time);
					logger.debug("res: " + Util.BinToHex(receiveData));
					if (receiveData != null && receiveData[3] == (byte) 0x02
							&& receiveData[4] == (byte) 0x22
							&& receiveData[5] == (byte) 0x00) {
						dataResult = new byte[(receiveData[6] & 0xFF) * 256
								+ (receiveData[7] & 0xFF)];
						System.arraycopy(receiveData, 8, dataResult, 0,
								dataResult.length);
					}

				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return dataResult;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return dataResult;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return dataResult;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return dataResult;
			}
			pausesCSwiper(false);
		}
		return dataResult;
	}

	/**
	 * Reads the firmware version through a KSN request and takes its last two characters as a
	 * number. For "vHH1.04" that is 4, below 15, so publicKey is sent as terminal parameter 0,
	 * index 0. Returns 0 when sent, 1 when the number is 15 or higher, and -1 when there is no
	 * version, the send fails or parsing throws.
	 */
	public int publickeyRepair() {
		logger.debug("初始化公钥");
		boolean sign = false;
		String ksn = getKsnForPublicKey();
		try {
			if (!ksn.equals("")) {
				String ver = ksn.substring(ksn.length() - 2);

				int wver = Integer.valueOf(ver);
				logger.debug("ver: " + wver);
				if (wver < 15) {
					sign = updateTerminalParameters(0, 0, publicKey);
				} else {
					return 1;
				}
			} else {
				return -1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			sign = false;
		}

		return sign ? 0 : -1;
	}

	/**
	 * Reads one frame within maxlen milliseconds, and resumes recording afterwards on success and
	 * on every failure. A timeout also sends broadcast state 7. A null frame returns null without
	 * unpausing.
	 */
	public byte[] read(long maxlen) {
		byte[] dt = null;
		boolean booil = startConnect(true);

		if (!booil) {
			logger.debug("系统异常");
			myInterrupt();
			return null;
		}
		try {
			logger.debug("audio send ");
			dt = command.read(((int) maxlen));
			if (dt != null) {
				logger.debug("read data " + Util.BinToHex(dt, 0, dt.length));
				if (phoneParameter.getLastreading().equals("0")) {
					logger.debug("非5800");
					command.in.setPaused(false);
				}
				return dt;
			}
		} catch (UserCancelException ex) {
			logger.debug("用户取消操作异常");
			command.in.setPaused(false);
			return null;
		} catch (CommandTimeoutException e1) {
			logger.debug("超时");
			e1.printStackTrace();
			command.in.setPaused(false);
			Timeout();
			return null;
		} catch (IOException e2) {
			logger.debug("系统异常");
			command.in.setPaused(false);
			e2.printStackTrace();
			return null;
		}

		logger.debug("录音线程执行完毕");
		return null;
	}

	/**
	 * The first call creates and registers the receiver. Later calls unregister and re-register
	 * the same instance, so repeated calls from the constructor and the swipe methods leave one
	 * registration.
	 */
	public void registerServiceReceiver() {
		if (serviceReceiver == null) {
			logger.debug("serviceReceiver create");
			serviceReceiver = new CSwiperEventReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.soldania.cswiper4.STOP_RECORDING");
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(serviceReceiver, filter);
			logger.debug("register ServiceReceiver");
		} else {
			logger.debug("serviceReceivera");
			context.unregisterReceiver(serviceReceiver);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.soldania.cswiper4.STOP_RECORDING");
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(serviceReceiver, filter);
			logger.debug("register ServiceReceiver");
		}

	}

	public void resetCSwiper() {
		logger.debug("resetCSwiper()");

		// Only the state changes; the link, the pause flag and needexit are left as they are.
		state = CSwiperControllerState.STATE_IDLE;
	}

	/**
	 * Sends the INIT_STORE prefix followed by the list data and keeps only the reply's result
	 * byte. Returns null on a busy link, failure or null reply.
	 */
	public CommandReturn saveListData(byte[] listData) {
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] command_data = new byte[ICommandConstant.INIT_STORE.length
							+ listData.length];
					System.arraycopy(ICommandConstant.INIT_STORE, 0,
							command_data, 0,
							ICommandConstant.INIT_STORE.length);

					System.arraycopy(listData, 0, command_data,
							ICommandConstant.INIT_STORE.length,
							listData.length);
					receiveData = command.submit(command_data, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				aCommandReturn = parseTmk(receiveData);
			}
		}

		return aCommandReturn;
	}

	/**
	 * SAVE_PARAMETER prefix followed by the caller's bytes. Returns true only when the reply's
	 * result is 0x00.
	 */
	public boolean saveParameters(byte[] dataBytes) {
		boolean aCommandReturn = false;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] data = new byte[ICommandConstant.SAVE_PARAMETER.length
							+ dataBytes.length];
					System.arraycopy(ICommandConstant.SAVE_PARAMETER, 0, data,
							0, ICommandConstant.SAVE_PARAMETER.length);
					System.arraycopy(dataBytes, 0, data,
							ICommandConstant.SAVE_PARAMETER.length,
							dataBytes.length);
					receiveData = command.submit(data, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			CommandReturn _Return = receiveData != null ? parseTmk(receiveData) : null;
			if (_Return != null && _Return.Return_Result == (byte) 0x00) {
				aCommandReturn = true;
				logger.debug("保存参数成功");
			} else {
				aCommandReturn = false;
				logger.debug("保存参数失败");
			}
		}
		return aCommandReturn;
	}

	/**
	 * A failed connect, signalled by null, returns an empty CommandReturn. Result 0x00 is reparsed
	 * with CommandAnalyze, and its script results are added when that parse also reports success.
	 * Other results go to onError.
	 */
	public CommandReturn secondIssuance(String msgstr, byte[] key) {

		logger.debug("IC卡回写命令");
		CommandReturn bcCommandReturn = new CommandReturn();
		byte[] responses = null;

		ReturnData rd = secondIssuanceRe(msgstr, key);
		if (rd == null) {
			return bcCommandReturn;
		}

		byte ackResult = rd.getAckResult();
		logger.debug("ackResult: " + Util.ByteLowtoHex(ackResult));
		if (ackResult == ACK_RESULT) {
			responses = rd.getReceiveData();
			CommandAnalyze commandAnalyze = new CommandAnalyze(null);
			logger.debug("成功：" + Util.BinToHex(responses, 0, responses.length));
			bcCommandReturn = commandAnalyze.Parse_Preliminary(responses);

			if (bcCommandReturn.Return_Result == (byte) 0x00) {
				logger.debug("解析返回数据");
				bcCommandReturn = commandAnalyze.Parse_resuiltScriptIC(
						responses, bcCommandReturn);
			}

			logger.debug("成功：" + Util.toHex(ackResult));

		} else {

			logger.debug("失败：" + Util.toHex(ackResult));

			onError(ackResult, "");
		}
		return bcCommandReturn;
	}

	/**
	 * Submits raw bytes and returns the reply without its 2-byte length prefix. A header of 0x00
	 * 0x0A returns the 10 bytes from index 2. A timeout also sends broadcast state 7, and other
	 * failures return null.
	 */
	public byte[] sendData(byte[] outBytes, long maxlen) {
		boolean booil = startConnect(true);

		if (!booil) {
			logger.debug("系统异常");
			myInterrupt();
			return null;
		}
		try {
			logger.debug("audio send ");
			byte[] dt = command.submit(outBytes, (int) maxlen);
			if (dt != null) {
				logger.debug("read data " + Util.BinToHex(dt, 0, dt.length));
				short datalen = TypeConversion.bytesToShortEx(dt, 0);
				byte[] data = new byte[datalen];
				System.arraycopy(dt, 2, data, 0, datalen);
				return data;
			}
		} catch (UserCancelException ex) {
			logger.debug("用户取消操作异常");
			return null;
		} catch (CommandTimeoutException e1) {
			logger.debug("超时");
			e1.printStackTrace();
			Timeout();
			return null;
		} catch (IOException e2) {
			logger.debug("系统异常");
			e2.printStackTrace();
			return null;
		}

		logger.debug("录音线程执行完毕");
		return null;
	}

	public void startCSwiper() {
		logger.debug("startCSwiper");
		if (state == CSwiperControllerState.STATE_IDLE) {
			// The default swipe passes flags 4 with no dynamic key or IV, and waits up to 30 s per
			// frame.
			startDetector(4, null, null, 30);
		} else {
			logger.debug("this.state" + state);
		}
	}

	/**
	 * Re-registers the receiver before starting, unlike the no-argument overload, and runs only
	 * from idle.
	 */
	public void startCSwiper(int context, byte[] dynKey, byte[] dynIv, int count) {

		if (state == CSwiperControllerState.STATE_IDLE) {
			registerServiceReceiver();
			startDetector(context, dynKey, dynIv, count);
		} else {
			logger.debug("this.state" + state);
		}
	}

	/**
	 * Runs only from idle and returns null otherwise. Bit 0x10 of the first capability byte
	 * selects plain tracks, and huifu forces them. This overload always parses with PROTOCOL_32
	 * and no customer data. When the swipe gives no data, it returns a CommandReturn with default
	 * fields.
	 */
	public CommandReturn statEmvSwiper(byte terminalType,
			byte[] terminalCapability, byte[] unpredictableNumber,
			String timestamp, byte[] transData, int waitTime,
			TransactionInfo transInfo) {
		logger.debug("IC磁条刷卡交易命令");
		CommandReturn CommandReturn = null;

		if (state == CSwiperControllerState.STATE_IDLE) {
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			byte[] data1 = new byte[1];
			System.arraycopy(terminalCapability, 0, data1, 0, data1.length);
			if (((byte) (data1[0] & 16)) == 16) {
				logger.debug("----磁道数据不加密");
				icRandom = true;
			} else {
				logger.debug("----磁道数据加密");
				icRandom = false;
			}

			if (huifu) {
				icRandom = true;
			}

			ReturnData rd = statEmvSwiperEx(terminalType, terminalCapability,
					unpredictableNumber, timestamp, transData, waitTime,
					transInfo, null, ProtocolType.PROTOCOL_32);

			CommandReturn = new CommandReturn();
			if (rd != null) {
				CommandReturn.Return_Result = rd.getAckResult();
				CommandReturn.orignalTrack = rd.getData();
				CommandReturn.Return_PSAMNo = rd.getKsn();
				CommandReturn.encTrack = rd.getCardData();
				CommandReturn.Return_PSAMTrack = rd.getCardData();

				CommandReturn.trackLengths = rd.getCardTrackEncypedLength();
				CommandReturn.orignalTrackLengths = rd.getCardTrackLength();
				CommandReturn.Return_PSAMRandom = rd.getRandomData();
				CommandReturn.Return_CardNo = rd.getCardNoData();
				CommandReturn.Return_ENCCardNo = rd.getCardNoData();
				CommandReturn.Return_PAN = rd.getPan();
				CommandReturn.cardexpiryDate = rd.getCardValidDate();
				CommandReturn.Return_PSAMMAC = rd.getMac();
				CommandReturn.CardType = rd.getCardType();
				CommandReturn.Return_PSAMRandom = rd.getRandomData();
				CommandReturn.CardSerial = rd.getCardSeriNo();
				CommandReturn.emvDataInfo = rd.getIc55Data();
			}

		} else {
			logger.error("this.state" + state);
		}

		return CommandReturn;
	}

	/**
	 * Passes the customer data and a null protocol, so parseStatEmvSwiperSecondEx never cuts a
	 * random number from the track hex. This overload does not copy the raw track lengths.
	 */
	public CommandReturn statEmvSwiper(byte terminalType,
			byte[] terminalCapability, byte[] unpredictableNumber,
			String timestamp, byte[] transData, int waitTime,
			TransactionInfo transInfo, Customer customerData) {
		logger.debug("IC磁条刷卡交易命令");
		CommandReturn CommandReturn = null;

		if (state == CSwiperControllerState.STATE_IDLE) {
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			byte[] data1 = new byte[1];
			System.arraycopy(terminalCapability, 0, data1, 0, data1.length);
			if (((byte) (data1[0] & 16)) == 16) {
				logger.debug("----磁道数据不加密");
				icRandom = true;
			} else {
				logger.debug("----磁道数据加密");
				icRandom = false;
			}

			if (huifu) {
				icRandom = true;
			}

			ReturnData rd = statEmvSwiperEx(terminalType, terminalCapability,
					unpredictableNumber, timestamp, transData, waitTime,
					transInfo, customerData, null);

			CommandReturn = new CommandReturn();
			if (rd != null) {
				CommandReturn.Return_Result = rd.getAckResult();
				CommandReturn.orignalTrack = rd.getData();
				CommandReturn.Return_PSAMNo = rd.getKsn();
				CommandReturn.encTrack = rd.getCardData();
				CommandReturn.Return_PSAMTrack = rd.getCardData();

				CommandReturn.trackLengths = rd.getCardTrackEncypedLength();
				CommandReturn.Return_PSAMRandom = rd.getRandomData();
				CommandReturn.Return_CardNo = rd.getCardNoData();
				CommandReturn.Return_ENCCardNo = rd.getCardNoData();
				CommandReturn.Return_PAN = rd.getPan();
				CommandReturn.cardexpiryDate = rd.getCardValidDate();
				CommandReturn.Return_PSAMMAC = rd.getMac();
				CommandReturn.CardType = rd.getCardType();
				CommandReturn.Return_PSAMRandom = rd.getRandomData();
				CommandReturn.CardSerial = rd.getCardSeriNo();
				CommandReturn.emvDataInfo = rd.getIc55Data();
			}

		} else {
			logger.error("this.state" + state);
		}

		return CommandReturn;
	}

	/**
	 * Same as the first overload, but the caller chooses the protocol type that decides how the
	 * random number is split off.
	 */
	public CommandReturn statEmvSwiper(byte terminalType,
			byte[] terminalCapability, byte[] unpredictableNumber,
			String timestamp, byte[] transData, int waitTime,
			TransactionInfo transInfo, ProtocolType protocolType) {
		logger.debug("IC磁条刷卡交易命令");
		CommandReturn CommandReturn = null;

		if (state == CSwiperControllerState.STATE_IDLE) {
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;

			byte[] data1 = new byte[1];
			System.arraycopy(terminalCapability, 0, data1, 0, data1.length);
			if (((byte) (data1[0] & 16)) == 16) {
				logger.debug("----磁道数据不加密");
				icRandom = true;
			} else {
				logger.debug("----磁道数据加密");
				icRandom = false;
			}

			if (huifu) {
				icRandom = true;
			}

			ReturnData rd = statEmvSwiperEx(terminalType, terminalCapability,
					unpredictableNumber, timestamp, transData, waitTime,
					transInfo, null, protocolType);

			CommandReturn = new CommandReturn();
			if (rd != null) {
				CommandReturn.Return_Result = rd.getAckResult();
				CommandReturn.orignalTrack = rd.getData();
				CommandReturn.Return_PSAMNo = rd.getKsn();
				CommandReturn.encTrack = rd.getCardData();
				CommandReturn.Return_PSAMTrack = rd.getCardData();

				CommandReturn.trackLengths = rd.getCardTrackEncypedLength();
				CommandReturn.orignalTrackLengths = rd.getCardTrackLength();
				CommandReturn.Return_PSAMRandom = rd.getRandomData();
				CommandReturn.Return_CardNo = rd.getCardNoData();
				CommandReturn.Return_ENCCardNo = rd.getCardNoData();
				CommandReturn.Return_PAN = rd.getPan();
				CommandReturn.cardexpiryDate = rd.getCardValidDate();
				CommandReturn.Return_PSAMMAC = rd.getMac();
				CommandReturn.CardType = rd.getCardType();
				CommandReturn.Return_PSAMRandom = rd.getRandomData();
				CommandReturn.CardSerial = rd.getCardSeriNo();
				CommandReturn.emvDataInfo = rd.getIc55Data();
			}

		} else {
			logger.error("this.state" + state);
		}

		return CommandReturn;
	}

	/**
	 * Breaks a running card wait: recording is paused, the input stream is closed through
	 * initFskCSwiper, and the exit command is sent when needexit is set. Recording is then resumed
	 * and the state reset. Nested calls skip straight to the final reset through instop.
	 */
	public void stopCSwiper() {
		logger.error("stopCSwiper(), needexit=" + needexit
				+ "  current state is " + state);
		if (!instop) {
			instop = true;
			if (state != CSwiperControllerState.STATE_IDLE && needexit) {
				if (phoneParameter.getLastreading().equals("0")) {
					pausesCSwiper(true);
				}
				initFskCSwiper();
			}

			logger.error("停止线程中....");
			pausesCSwiper(false);
			resetCSwiper();
			instop = false;
		}

		resetCSwiper();
		logger.error("停止完成.....");
	}

	/**
	 * Formats the date as yyyyMMddHHmmss, 14 digits, which Util.StringToBcd packs two per byte
	 * into the 7 bytes reserved after the SYNC_TIME prefix. Returns the reply's result byte, or
	 * null on failure.
	 */
	public CommandReturn syncTime(Date nowDate) {
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] dataTemp = new byte[ICommandConstant.SYNC_TIME.length
							+ 7];

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String datatime = sdf.format(nowDate);

					byte[] timebcd = Util.StringToBcd(datatime);

					System.arraycopy(ICommandConstant.SYNC_TIME, 0, dataTemp,
							0, ICommandConstant.SYNC_TIME.length);
					System.arraycopy(timebcd, 0, dataTemp,
							ICommandConstant.SYNC_TIME.length, timebcd.length);
					receiveData = command.submit(dataTemp, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return aCommandReturn;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return aCommandReturn;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return aCommandReturn;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return aCommandReturn;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				aCommandReturn = parseTmk(receiveData);
			}
		}
		return aCommandReturn;
	}

	// 处理pin
	public CommandReturn transPin(byte[] cardNo, byte[] pin) {

		// Body: a 2-byte length of everything after it, the card number length and bytes, then the
		// PIN length and bytes, all appended to TRANS_PIN. A 16-byte card number and an 8-byte PIN
		// give 28 bytes with length 26, 0x00 0x1A. A null card number becomes length 0, while pin
		// must be non-null.
		int length = 0;
		if (cardNo != null) {
			length = cardNo.length;
		}
		CommandReturn aCommandReturn = null;
		if (command.GetUsedState()) {
			onusedError();
		} else {

			userstop = false;
			int over_time = 2000;
			byte[] receiveData = null;
			try {
				boolean status = startConnect(true);
				if (status) {
					try {
						over_time = Integer.valueOf(
								phoneParameter.getHeadlength()).intValue()
								+ NORMAL_TIMEOUT;
					} catch (Exception ex) {
					}
					if (phoneParameter.getLastreading().equals("0")) {
						pausesCSwiper(true);
					}
					byte[] dataTemp = new byte[length + 3 + 1 + pin.length];
					dataTemp[0] = (byte) ((dataTemp.length - 2) / 256);
					dataTemp[1] = (byte) ((dataTemp.length - 2) % 256);
					dataTemp[2] = (byte) length;
					if (length > 0) {
						System.arraycopy(cardNo, 0, dataTemp, 3, length);
					}

					dataTemp[length + 3] = (byte) pin.length;
					System.arraycopy(pin, 0, dataTemp, length + 4, pin.length);

					byte[] data = new byte[ICommandConstant.TRANS_PIN.length
							+ dataTemp.length];
					byte[] iCommandConstant = ICommandConstant.TRANS_PIN;
					System.arraycopy(iCommandConstant, 0, data, 0,
							ICommandConstant.TRANS_PIN.length);
					System.arraycopy(dataTemp, 0, data,
							ICommandConstant.TRANS_PIN.length,
							dataTemp.length);

					receiveData = command.submit(data, over_time);
					logger.debug("search device is " + receiveData);
				} else {
					logger.debug("创建链接异常");
					myInterrupt();
					return null;
				}
			} catch (UserCancelException ex) {
				logger.debug("用户取消操作异常");
				myInterrupt();
				return null;
			} catch (CommandTimeoutException ex) {
				logger.debug("超时操作异常");
				pausesCSwiper(false);
				sendBroadcast(7);
				return null;
			} catch (IOException e) {
				logger.debug("系统异常");
				myInterrupt();
				return null;
			}

			pausesCSwiper(false);

			if (receiveData != null) {
				aCommandReturn = parseTransPin(receiveData);
			}
		}
		return aCommandReturn;

	}

	/**
	 * Safe to repeat: after the first call the field is null and later calls only log.
	 */
	public void unregisterServiceReceiver() {
		if (serviceReceiver != null) {
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
			logger.debug("unregister ServiceReceiver");
		} else {
			logger.debug("serviceReceiver 为空");
		}

	}

	/**
	 * Returns true only for a 0x00 ack. Any other value, including the default of an empty
	 * ReturnData after a failed request, is reported as an unsupported command through onError.
	 */
	public boolean updateTerminalParameters(int paramterIdentifier, int request, byte[] parameter) {

		logger.debug("IC卡参数下载命令");

		boolean result = false;
		ReturnData rd = updateTerminalParametersRe(paramterIdentifier, request,
				parameter);

		byte ackResult = rd.getAckResult();
		logger.debug("ackResult: " + ackResult);
		if (ackResult == ACK_RESULT) {
			rd.getData();
			result = true;
			logger.debug("成功：" + ackResult);
		} else {
			logger.debug("失败：" + ackResult);
			onError(ackResult, "命令码不支持");
		}

		return result;

	}

	/**
	 * Connects if needed and writes the bytes without waiting for a reply. A failed connect sends
	 * broadcast state 6 and writes nothing.
	 */
	public void write(byte[] outBytes) {
		boolean booil = startConnect(true);

		if (!booil) {
			logger.debug("系统异常");
			myInterrupt();
			return;
		}

		logger.debug("audio send ");
		command.write(outBytes);
	}

}
