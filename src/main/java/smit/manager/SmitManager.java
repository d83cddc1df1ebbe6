/*
 * Drives a Bluetooth card terminal through one Smit instance held by a singleton, and turns public
 * calls into JSON requests for that terminal. Each public call stores its listener, often tags the
 * operation in proveOpera, and posts a message to a main-looper Handler whose handleMessage makes
 * the real Smit call, so device commands run on the main thread in posting order. Replies return
 * through onSmitListener.onResponse, keyed by command code, and go to the stored listener. Fields
 * such as readCardJson, isPBOC, isTrack2, keyType and isBalance carry state between the card read,
 * track encryption, PIN entry, online write-back and cancel steps. init must run first, because
 * the handler dereferences smit, and reSet clears the shared state after a disconnect or a failed
 * open.
 */
package smit.manager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smit.app.lib.Smit;
import smit.app.lib.TypeConvert;
import smit.manager.common.ErrCode;
import smit.manager.common.InputPinParameter;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.common.MPosEMVProcessResult;
import smit.manager.common.OnlineDataProcessOption;
import smit.manager.common.OnlineDataProcessResult;
import smit.manager.common.PBOCOnlineData;
import smit.manager.common.StartPBOCParam;
import smit.manager.common.StartPBOCResult;
import smit.manager.impl.AddAidListener;
import smit.manager.impl.AddPubKeyListener;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.DeviceSearchListener;
import smit.manager.impl.EMVProcessListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.GetTrackDataCipherListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.LoadMacKeyListener;
import smit.manager.impl.LoadMainKeyListener;
import smit.manager.impl.LoadPinKeyListener;
import smit.manager.impl.LoadTrackKeyListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.PBOCOnlineDataProcessListener;
import smit.manager.impl.PBOCStartListener;
import smit.manager.impl.PBOCStopListener;
import smit.manager.impl.SetParamListener;
import smit.manager.impl.WaitingCardListener;

/**
 * Listener fields keep the most recent non-null listener passed for their operation, so a call
 * made with a null listener reports to whatever listener an earlier call left there.
 */
public class SmitManager {
	private final String TAG = "SmitManager";
	/**
	 * Created lazily on the first getInstance call and then reused for the life of the process.
	 */
	private static SmitManager smitManager = null;
	private Context context;
	/**
	 * Held only until the CHECK_PERMISSION message runs, which casts it to Activity and then
	 * clears it.
	 */
	private Context checkContext = null;
	private Smit smit = null;

	/**
	 * 17 for the track key, 18 for the PIN key, 19 for the MAC key, and 0 after reSet; the value
	 * matches the key_type sent in the request.
	 */
	private int keyType;
	private AddAidListener addAidListener = null;
	private AddPubKeyListener addPubKeyListener = null;
	private CalcMacListener calcMacListener = null;
	private DeviceSearchListener deviceSearchListener = null;
	private EMVProcessListener emvProcessListener = null;
	private GetDeviceInfoListener getDeviceInfoListener = null;
	private GetPANListener getPANListener = null;
	private InputPinListener inputPinListener = null;
	private LoadMainKeyListener loadMainKeyListener = null;
	private LoadMacKeyListener loadMacKeyListener = null;
	private LoadPinKeyListener loadPinKeyListener = null;
	private LoadTrackKeyListener loadTrackKeyListener = null;
	private OpenDeviceListener openDeviceListener = null;
	private PBOCOnlineDataProcessListener pbocOnlineDataProcessListener = null;
	private PBOCStartListener pbocStartListener = null;
	private PBOCStopListener pbocStopListener = null;
	private WaitingCardListener waitingCardListener = null;
	private SetParamListener setParamListener = null;
	private GetTrackDataCipherListener getTrackDataCipherListener;

	/**
	 * Tag of the last started operation, or 0 after reSet; the CANCEL_RESET reply uses it to pick
	 * which listener gets error -1, and onDeviceDisconnect checks it for CALCMAC.
	 */
	private int proveOpera = 0;
	/**
	 * Last READ_ALL_CARD reply, whatever its status; it is empty after reSet, so
	 * getString("status") throws and the readers treat that as no card having been read yet.
	 */
	private JSONObject readCardJson = new JSONObject();

	/**
	 * True while the startPBOC chain runs, from the track-2 encryption request to the PIN reply;
	 * it decides whether PIN and DATA_CRYPT replies go to the PBOC or the standalone listeners.
	 */
	private boolean isPBOC = false;
	/**
	 * Set by PBOCStop so that the next CANCEL_RESET reply reports to pbocStopListener.
	 */
	private boolean isPBOCStop = false;

	/**
	 * Operation tags stored in proveOpera; 0 means no operation.
	 */
	private final int LOADPINKEY = 2;
	private final int LOADMACKEY = 3;
	private final int LOADTRACKKEY = 4;
	private final int ADDAID = 5;
	private final int ADDPUBKEY = 6;
	private final int WAITINGCARD = 7;
	private final int GETPANPLAIN = 8;
	private final int GETTRACKDATA = 9;
	private final int STARTPBOC = 10;
	private final int INPUTPIN = 11;
	private final int CALCMAC = 12;
	private final int ONLINEDATA = 13;
	private final int STOPPBOC = 14;
	private final int SETPARAM = 15;

	/**
	 * Negative codes are local handler messages. The operation tags above are kept in proveOpera
	 * only, and the Smit.MSG_TYPE_* command codes are passed straight to smit.exec.
	 */
	private final int INIT = -100;
	private final int CHECK_PERMISSION = -101;
	private final int PAN_PLAIN = -103;
	private final int TRACK_DATA_CIPHER = -104;
	private final int CONNECT_ADDRESS = -105;
	private final int DISCONNECT = -106;
	private final int SCAN = -107;
	private final int CANCEL_SCAN = -108;

	/**
	 * Online data saved by onlineDataProcess and returned in the APPROVE result of the
	 * SET_SECOND_AUTH reply.
	 */
	private byte[] result_auth = null;
	/**
	 * Set when a card read returns status 58 with card_tag 1; the CANCEL_RESET reply that follows
	 * then reports error 0 to waitingCardListener instead of -1.
	 */
	private boolean isDegra = false;
	/**
	 * True between the track-2 encryption request and its DATA_CRYPT reply, so that reply is read
	 * as track 2 and the next one as track 3.
	 */
	private boolean isTrack2 = false;
	/**
	 * Set on status 92 just before cancelTrade, so the CANCEL_RESET reply that follows is absorbed
	 * with no listener call.
	 */
	private boolean isTimeOut = false;
	/**
	 * 1 after closeDevice, 3 after breakOpenProcess, 2 when the link is lost; onDeviceDisconnect
	 * reports according to it and reSet sets it back to 0.
	 */
	private int DISCONNECT_TYPE = 0;

	/**
	 * Address from the last openDevice, reused when onError retries the connection.
	 */
	private String checkAddress = "";
	/**
	 * Time openDevice was called; onError retries only within timeOut of it.
	 */
	private long startTime = 0;
	/**
	 * Encrypted track results from DATA_CRYPT replies; track 2 is kept until the track-3 reply
	 * reports both.
	 */
	private String encryptTrack2 = "";
	private String encryptTrack3 = "";
	/**
	 * field_data saved when the PBOC PIN step succeeds; onlineDataProcess refuses online data
	 * whose hex equals it.
	 */
	private String ic55filed = "";

	/**
	 * Set when waitingCard gets a zero amount; a cancel is then sent after PIN success and its
	 * reply is absorbed by the first branch of the CANCEL_RESET handling.
	 */
	private boolean isBalance = false;

	/**
	 * Hex tag-length-value templates that addAid merges caller tags into; reSet does not restore
	 * them, so merged values persist for the life of the singleton.
	 */
	private String aid1 = "9F0607A00000000310109F01060000000000019F090200209F150200019F160811223344556677889F4E12D2F8C1AAC9CCCEF1C9EEDBDAB7D6B9ABCBBEDF1105CC00000000DF13050000000000DF1205CC00000000DF14039f3704DF150400009C40DF160132DF170114DF1801019F1B04000186A09F1C0811223344556677885F2A0201565F3601029F3C0201569F3D01029F1D0101DF010100DF1906000999999999DF2006000999999999DF21060009999999999F7B06000999999999";
	private String aid2 = "9F0607A00000033301019F01060000000000019F090200209F150200019F160811223344556677889F4E12D2F8C1AAC9CCCEF1C9EEDBDAB7D6B9ABCBBEDF1105CC00000000DF13050000000000DF1205CC00000000DF14039f3704DF150400009C40DF160132DF170114DF1801019F1B04000186A09F1C0811223344556677885F2A0201565F3601029F3C0201569F3D01029F1D0101DF010100DF1906000999999999DF2006000999999999DF21060009999999999F7B06000999999999";
	/**
	 * 30 seconds, in milliseconds, for the open timeout and for the window in which onError
	 * retries a connection.
	 */
	private final long timeOut = 30 * 1000;

	private SmitManager() {
	}

	public static SmitManager getInstance() {
		if (smitManager == null) {
			smitManager = new SmitManager();
		}
		return smitManager;
	}

	/**
	 * 初始化支持的通迅接口
	 * 
	 * @param context
	 *            上下文对象
	 */
	public void init(Context context) {
		// Only the first call with a non-null context has an effect; Smit itself is built later on
		// the main looper when INIT is handled.
		if (context != null && smit == null) {
			this.context = context;
			handler.sendEmptyMessage(INIT);
		}
	}

	/**
	 * The context must be an Activity, because CHECK_PERMISSION casts it before asking for
	 * permissions.
	 */
	public void checkPermission(Context context) {
		checkContext = context;
		handler.sendEmptyMessage(CHECK_PERMISSION);
	}

	/**
	 * 开始设备搜索
	 * 
	 * @param deviceSearchListener
	 *            搜索回调接口
	 * @param deviceType
	 *            设备类型（未使用）
	 * @param timeOut
	 *            搜索时长
	 */
	public void startSearchDev(DeviceSearchListener deviceSearchListener,
			int deviceType, long timeOut) {
		// The timeout is boxed as a Long in msg.obj and unboxed by the (long) cast in the SCAN
		// case.
		if (deviceSearchListener != null)
			this.deviceSearchListener = deviceSearchListener;
		Message msg = handler.obtainMessage();
		msg.what = SCAN;
		msg.obj = timeOut;
		handler.sendMessage(msg);
	}

	/**
	 * 取消设备搜索
	 */
	public void stopSearchDev() {
		handler.sendEmptyMessage(CANCEL_SCAN);
	}

	/**
	 *
	 * 打开设备
	 * 
	 * @param interfaceType
	 *            2 --- 蓝牙
	 * @param connectStr
	 *            设备连接地址
	 * @param listener
	 *            打开回调接口
	 */
	public void openDevice(int interfaceType, String connectStr,
			OpenDeviceListener listener) {

		// Clears cancel retries left from an earlier trade so they do not reach the new
		// connection.
		handler.removeCallbacks(runnableCancel);
		handler.removeMessages(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);

		// Only interface type 2 is handled; any other value does nothing and calls no listener.
		if (2 == interfaceType) {
			if (listener != null)
				openDeviceListener = listener;
			checkAddress = connectStr;
			Message msg = handler.obtainMessage();
			msg.obj = connectStr;
			msg.what = CONNECT_ADDRESS;

			handler.sendMessage(msg);
			// startTime bounds the retry window in onError; runnableConn fires after 30 s unless
			// the GET_PARAMETER reply, a disconnect or onError removes it first.
			startTime = System.currentTimeMillis();
			handler.postDelayed(runnableConn, timeOut);
		}

	}

	/**
	 * 中断连接
	 */
	public void breakOpenProcess() {
		// Value 3 makes onDeviceDisconnect report onError(3) instead of onLoseConnect.
		DISCONNECT_TYPE = 3;
		handler.sendEmptyMessage(DISCONNECT);
	}

	/**
	 * 关闭设备
	 */
	public void closeDevice() {
		// Value 1 makes onDeviceDisconnect report onLoseConnect(1, device).
		DISCONNECT_TYPE = 1;
		handler.sendEmptyMessage(DISCONNECT);
	}

	/**
	 * 获取设备参数
	 * 
	 * @param listener
	 *            获取设备参数回调接口
	 */
	public void getDeviceInfo(GetDeviceInfoListener listener) {
		if (listener != null)
			this.getDeviceInfoListener = listener;
		// The reply goes to OnGetDeviceInfoSucc on status 00, otherwise to onError(-3).
		handler.sendEmptyMessage(Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO);
	}

	/**
	 * 灌PIN密钥
	 * 
	 * @param keyIndex
	 *            主密钥索引
	 * @param keyData
	 *            密钥(16字节有效密钥+4字节CheckValue)
	 * @param listener
	 *            灌PIN密钥回调接口
	 */
	public void loadPinKey(Byte keyIndex, byte[] keyData,
			LoadPinKeyListener listener) {
		// proveOpera is set before the length check, so a later cancel reply can still route -1 to
		// this listener.
		proveOpera = LOADPINKEY;
		if (listener != null)
			this.loadPinKeyListener = listener;
		// Anything but 20 bytes is refused at once with -5 and nothing is sent; a 20-byte input
		// gives a 32-hex-character wkey and an 8-hex-character checksum.
		if (keyData.length != 20) {
			loadPinKeyListener.onError(-5, "length error");
			return;
		}
		byte[] wKey = Arrays.copyOfRange(keyData, 0, 16);
		byte[] checkValue = Arrays.copyOfRange(keyData, 16, 20);

		JSONObject reqBodyJson = new JSONObject();
		try {
			reqBodyJson.put("tmk_index", keyIndex.intValue());
			reqBodyJson.put("wkey_checksum", TypeConvert.bytesToHexString(checkValue));
			reqBodyJson.put("wkey", TypeConvert.bytesToHexString(wKey));
			reqBodyJson.put("key_type", 18);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set just before the request is posted so the shared LOAD_WORK_KEY reply is routed to
		// loadPinKeyListener.
		keyType = 18;
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 灌MAC密钥
	 * 
	 * @param keyIndex
	 *            主密钥索引
	 * @param keyData
	 *            密钥（16个字节有效密钥+4个字节CheckValue）
	 * @param listener
	 *            灌MAC密钥回调接口
	 */
	public void loadMacKey(Byte keyIndex, byte[] keyData,
			LoadMacKeyListener listener) {
		// Same flow as loadPinKey, but with key type 19 and loadMacKeyListener.
		proveOpera = LOADMACKEY;
		if (listener != null)
			this.loadMacKeyListener = listener;
		if (keyData.length != 20) {
			loadMacKeyListener.onError(-5, "length error");
			return;
		}
		byte[] wKey = Arrays.copyOfRange(keyData, 0, 16);
		byte[] checkValue = Arrays.copyOfRange(keyData, 16, 20);

		JSONObject reqBodyJson = new JSONObject();
		try {
			reqBodyJson.put("tmk_index", keyIndex.intValue());
			reqBodyJson.put("wkey_checksum", TypeConvert.bytesToHexString(checkValue));
			reqBodyJson.put("wkey", TypeConvert.bytesToHexString(wKey));
			reqBodyJson.put("key_type", 19);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		keyType = 19;
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 灌磁道密钥
	 * 
	 * @param keyIndex
	 *            主密钥索引
	 * @param keyData
	 *            密钥（16个字节有效密钥+4个字节CheckValue）
	 * @param listener
	 *            灌磁道密钥回调接口
	 */
	public void loadTrackKey(Byte keyIndex, byte[] keyData,
			LoadTrackKeyListener listener) {
		// Same flow as loadPinKey, but with key type 17 and loadTrackKeyListener.
		proveOpera = LOADTRACKKEY;
		if (listener != null)
			this.loadTrackKeyListener = listener;
		if (keyData.length != 20) {
			loadTrackKeyListener.onError(-5, "length error");
			return;
		}
		byte[] wKey = Arrays.copyOfRange(keyData, 0, 16);
		byte[] checkValue = Arrays.copyOfRange(keyData, 16, 20);

		JSONObject reqBodyJson = new JSONObject();
		try {
			reqBodyJson.put("tmk_index", keyIndex.intValue());
			reqBodyJson.put("wkey_checksum", TypeConvert.bytesToHexString(checkValue));
			reqBodyJson.put("wkey", TypeConvert.bytesToHexString(wKey));
			reqBodyJson.put("key_type", 17);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		keyType = 17;
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 增加软件AID参数
	 * 
	 * @param aidData
	 *            Aid结构体数据
	 * @param listener
	 *            增加软件AID参数回调接口
	 */
	public void addAid(byte[] aidData, AddAidListener listener) {
		proveOpera = ADDAID;
		if (listener != null)
			addAidListener = listener;

		// Input whose hex holds either of the two prefixes below is merged into the matching
		// template; any other input is sent unchanged.
		String aiddata = TypeConvert.bytesToHexString(aidData);
		if (aiddata.contains("9F0607A0000000031010")) {
			int len = TypeConvert.hexStringToInt(aiddata.substring(0 + 4, 4 + 2));
			// Walks the hex as 4-character tag, 2-character length, then 2*len value characters,
			// so each step advances 2*len+6; a leading 9F06 element with length 07 advances 20
			// characters.
			for (int i = 0; i < aiddata.length(); i += 2 * len + 6) {
				len = TypeConvert.hexStringToInt(aiddata.substring(i + 4, i + 6));
				String tag = aiddata.substring(i, i + 4);
				// inputData holds the new length and value together, without the tag.
				String inputData = aiddata.substring(i + 4, i + len * 2 + 6);
				// A tag found in the template has its length and value replaced at its first
				// occurrence; a tag not found is appended with its length and value.
				if (aid1.contains(tag)) {
					// 用新的长度和值替换该标签原有的长度和值
					int index = aid1.indexOf(tag);
					int len1 = TypeConvert.hexStringToInt(aid1.substring(index + 4, index + 6));
					// Keeps the template through the tag, inserts the new length and value, then
					// resumes after the old value; an old value of len1 = 2 spans 4+2+4 = 10
					// characters from index.
					aid1 = aid1.substring(0, index + 4) + inputData + aid1.substring(index + len1 * 2 + 6);
				} else {
					aid1 = aid1 + tag + inputData;
				}
			}
			// The whole merged template is sent, not the caller's partial data.
			aiddata = aid1;
		} else if (aiddata.contains("9F0607A0000003330101")) {
			int len = TypeConvert.hexStringToInt(aiddata.substring(0 + 4, 4 + 2));
			for (int i = 0; i < aiddata.length(); i += 2 * len + 6) {
				len = TypeConvert.hexStringToInt(aiddata.substring(i + 4, i + 6));
				String tag = aiddata.substring(i, i + 4);
				String inputData = aiddata.substring(i + 4, i + len * 2 + 6);
				if (aid2.contains(tag)) {
					// 用新的长度和值替换该标签原有的长度和值
					int index = aid2.indexOf(tag);
					int len1 = TypeConvert.hexStringToInt(aid2.substring(index + 4, index + 6));
					aid2 = aid2.substring(0, index + 4) + inputData + aid2.substring(index + len1 * 2 + 6);
				} else {
					aid2 = aid2 + tag + inputData;
				}
			}
			aiddata = aid2;
		}

		JSONObject reqBodyJson = new JSONObject();
		try {
			// operate 2 is sent here and in addPubKey; the reply reports success on status 00.
			reqBodyJson.put("operate", 2);
			reqBodyJson.put("aid_data", aiddata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PBOC_SET_AID;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 增加CA公钥 byte[] CA公钥结构体数据
	 * 
	 * @param pubKeyData
	 * @param listener
	 *            增加CA公钥回调接口
	 */
	public void addPubKey(byte[] pubKeyData, AddPubKeyListener listener) {
		proveOpera = ADDPUBKEY;
		if (listener != null)
			addPubKeyListener = listener;

		String pubKeyDatastr = TypeConvert.bytesToHexString(pubKeyData);

		JSONObject reqBodyJson = new JSONObject();
		try {
			reqBodyJson.put("operate", 2);
			reqBodyJson.put("pubkey_data", pubKeyDatastr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 等待用户刷卡、插卡、点击非接中间键
	 * 
	 * @param amount
	 *            交易金额
	 * @param timeOut
	 *            等待时间
	 * @param listener
	 *            等待用户刷卡、插卡、点击非接中间键回调接口
	 */
	public void waitingCard(String amount, int timeOut, WaitingCardListener listener) {
		proveOpera = WAITINGCARD;
		// The amount is in hundredths and must parse as a long, or Long.valueOf throws; "1250" is
		// sent as 12.5, and "0" marks a balance trade with trade_type 2.
		long c = Long.valueOf(amount);
		double amt = c;
		if (listener != null)
			waitingCardListener = listener;
		JSONObject reqBodyJson = new JSONObject();
		String tradeId;
		int tradeType = 1;
		Date now = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// Timestamp to the second, sent both as trade id and as trade time.
		tradeId = simpleDateFormat.format(now);
		if (amt == 0) {
			isBalance = true;
			tradeType = 2;
		}
		try {
			reqBodyJson.put("trade_id", tradeId);
			reqBodyJson.put("trade_time", tradeId);
			reqBodyJson.put("amount", amt / 100);
			// Milliseconds cut to whole seconds by integer division; 30500 is sent as 30.
			reqBodyJson.put("timeout", timeOut / 1000);
			reqBodyJson.put("trade_type", tradeType);
			reqBodyJson.put("is_encrypt", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_READ_ALL_CARD;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 获取明文卡号
	 * 
	 * @param listener
	 *            获取明文卡号回调接口
	 */
	public void getPANPlain(GetPANListener listener) {
		// No device command is sent; the PAN comes from the cached card-read reply.
		proveOpera = GETPANPLAIN;
		if (listener != null)
			getPANListener = listener;
		handler.sendEmptyMessage(PAN_PLAIN);
	}

	/**
	 * 获取密文磁道
	 * 
	 * @param listener
	 *            获取密文磁道回调接口
	 */
	public void getTrackDataCipher(GetTrackDataCipherListener listener) {
		// Encryption runs in two steps, track 2 and then track 3 when present, each answered
		// through MSG_TYPE_DATA_CRYPT.
		proveOpera = GETTRACKDATA;
		if (listener != null)
			getTrackDataCipherListener = listener;
		handler.sendEmptyMessage(TRACK_DATA_CIPHER);
	}

	/**
	 * 输入PIN
	 * 
	 * @param inputPinParameter
	 *            输入密码参数
	 * @param listener
	 *            输入密码回调接口
	 */
	public void inputPin(InputPinParameter inputPinParameter, InputPinListener listener) {
		proveOpera = INPUTPIN;
		if (listener != null)
			inputPinListener = listener;

		JSONObject reqBodyJson = new JSONObject();
		try {
			reqBodyJson.put("pan", inputPinParameter.getCardNO());
			// The timeout is given in milliseconds and sent in whole seconds.
			reqBodyJson.put("timeout", inputPinParameter.getTimeout() / 1000L);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * 计算MAC
	 * 
	 * @param calcDataBlock
	 *            计算MAC原始数据块
	 * @param listener
	 *            计算MAC回调接口
	 */
	public void calculateMac(byte[] calcDataBlock, CalcMacListener listener) {
		proveOpera = CALCMAC;
		if (listener != null)
			calcMacListener = listener;
		JSONObject reqBodyJson = new JSONObject();
		try {
			// MAC mode, block flag, key index and MAC system are fixed values; only the data block
			// varies.
			reqBodyJson.put("block_data", TypeConvert.bytesToHexString(calcDataBlock));
			reqBodyJson.put("mac_mode", 2);
			reqBodyJson.put("block_flag", 3);
			reqBodyJson.put("key_index", 18);
			reqBodyJson.put("mac_system", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.what = Smit.MSG_TYPE_EX_PW_CALCULATE_MAC;
		msg.obj = reqBodyJson.toString();
		handler.sendMessage(msg);
	}

	/**
	 * Needs a successful waitingCard first. The chain runs: track-2 encryption, then in the
	 * DATA_CRYPT reply onEMVProcessSucc and a PIN request, then the PIN reply, which with isPBOC
	 * set builds a StartPBOCResult for pbocStartListener.
	 */
	public void startPBOC(StartPBOCParam startPBOCParam, EMVProcessListener listener,
			PBOCStartListener listener1) {
		proveOpera = STARTPBOC;
		if (listener != null)
			emvProcessListener = listener;
		if (listener1 != null)
			pbocStartListener = listener1;
		isPBOC = true;
		try {
			// With no card read, getString throws and the catch below reports error 9.
			String status = readCardJson.getString("status");
			if (status.equals("00")) {
				// card_tag 1 is the one mapped to card type 1 in the waiting-card response.
				// startPBOC refuses it with -2; other tags go on to the MSG_TYPE_DATA_CRYPT request.
				if (readCardJson.getInt("card_tag") == 1) {
					isPBOC = false;
					if (listener != null) {
						listener.onError(-2, ErrCode.getErrDes(-2));
					}
				} else {
					String trackData;
					// Track data is padded with f to a multiple of 16 hex characters; 37
					// characters need 16 - 5 = 11 more, giving 48.
					if (readCardJson.getString("track2").length() % 16 == 0) {
						trackData = readCardJson.getString("track2");
					} else {
						int i;
						i = 16 - (readCardJson.getString("track2").length() % 16);
						trackData = readCardJson.getString("track2");
						while (i > 0) {
							trackData = trackData + "f";
							i--;
						}
					}

					JSONObject reqBodyJson = new JSONObject();
					// Same key index and mode as the standalone track-cipher request in the
					// TRACK_DATA_CIPHER case.
					reqBodyJson.put("keyIndex", 16);
					reqBodyJson.put("enOrDec", 2);
					reqBodyJson.put("cryptData", trackData);

					Message msg = handler.obtainMessage();
					msg.what = Smit.MSG_TYPE_DATA_CRYPT;
					msg.obj = reqBodyJson.toString();
					handler.sendMessage(msg);
				}
			} else {
				// A failed card read is reported with its hex status as the code and the whole
				// reply as the message.
				isPBOC = false;
				if (listener != null)
					listener.onError(TypeConvert.hexStringToInt(status),
							readCardJson.toString());
			}

		} catch (JSONException e) {
			Log.d(TAG, "startPBOC: 请先等卡");
			e.printStackTrace();
			isPBOC = false;
			if (listener != null)
				listener.onError(9, ErrCode.getErrDes(9));
		}
	}

	/**
	 * 联机数据处理
	 * 
	 * @param pbocOnlineData
	 *            联机数据
	 * @param listener
	 *            联机数据处理回调接口
	 */
	public void onlineDataProcess(PBOCOnlineData pbocOnlineData,
			PBOCOnlineDataProcessListener listener) {
		proveOpera = ONLINEDATA;
		if (listener != null)
			pbocOnlineDataProcessListener = listener;
		// Refuses online data equal to the saved field_data, or whose hex length doubled exceeds
		// 510; 128 bytes give 256 hex characters, 512 doubled, and are refused, while 127 bytes
		// pass.
		if (ic55filed.equals(TypeConvert.bytesToHexString(pbocOnlineData.getOnlineData()))
				|| TypeConvert.bytesToHexString(pbocOnlineData.getOnlineData()).length() * 2 > 510) {
			if (pbocOnlineDataProcessListener != null) {
				pbocOnlineDataProcessListener.onError(-5, "回写数据出错");
			}
		} else {
			// Saved before the request so the APPROVE result can return it when the reply arrives.
			result_auth = pbocOnlineData.getOnlineData();
			String authRespCode = TypeConvert.bytesToHexString(pbocOnlineData.getAuthRespCode());
			// Only 00 or 0 continues to the write-back; any other response code is passed to
			// onError as its hex value, with no request sent.
			if (authRespCode.equals("00") || authRespCode.equals("0")) {
				JSONObject reqBodyJson = new JSONObject();
				try {

					reqBodyJson.put("data", TypeConvert.bytesToHexString(pbocOnlineData.getOnlineData()));
					reqBodyJson.put("tc_flag", 0);
					reqBodyJson.put("trade_status", 1);

					Message msg = handler.obtainMessage();
					msg.what = Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH;
					msg.obj = reqBodyJson.toString();
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				if (pbocOnlineDataProcessListener != null) {
					pbocOnlineDataProcessListener.onError(TypeConvert.hexStringToInt(authRespCode), "");
				}
			}
		}
	}

	/**
	 * 中断PBOC流程
	 * 
	 * @param listener
	 *            停止PBOC流程 回调接口
	 */
	public void PBOCStop(PBOCStopListener listener) {
		// isPBOCStop makes the next CANCEL_RESET reply go to onPBOCStopSuccess instead of an
		// error.
		proveOpera = STOPPBOC;
		if (listener != null)
			pbocStopListener = listener;
		isPBOCStop = true;
		cancelTrade();
	}

	/**
	 * 取消交易，使设备回到交易前的状态
	 */
	public void cancelTrade() {
		// Clearing isBalance keeps the reply from being absorbed, so it reaches the timeout, stop
		// or proveOpera branches; after waitingCard that means error -1 for waitingCardListener.
		isBalance = false;
		handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
	}

	/**
	 * Bound to the main looper, so all Smit calls and queued follow-up requests run one at a time
	 * on the main thread.
	 */
	@SuppressWarnings("HandlerLeak")
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Negative codes are local actions and the Smit command codes are passed on to
			// smit.exec; every case needs smit, so nothing may be posted before INIT has run.
			switch (msg.what) {
			case CANCEL_SCAN:
				smit.cancelScan();
				break;
			case SCAN:
				smit.scan((long) msg.obj);
				break;
			case DISCONNECT:
				smit.disconnect();
				break;
			case CONNECT_ADDRESS:
				smit.connect((String) msg.obj);
				break;
			case TRACK_DATA_CIPHER:
				try {
					// isTrack2 is set before the request so the DATA_CRYPT reply is read as track
					// 2.
					if (readCardJson.getString("status").equals("00")){
						isTrack2 = true;
						String trackData;
						if (readCardJson.getString("track2").length() % 16 == 0) {
							trackData = readCardJson.getString("track2");
						} else {
							int i;
							i = 16 - (readCardJson.getString("track2").length() % 16);
							trackData = readCardJson.getString("track2");
							while (i > 0) {
								trackData = trackData + "f";
								i--;
							}
						}

						JSONObject reqBodyJson = new JSONObject();
						reqBodyJson.put("keyIndex", 16);
						reqBodyJson.put("enOrDec", 2);
						reqBodyJson.put("cryptData", trackData);

						// Called directly, since this already runs on the handler.
						smit.exec(Smit.MSG_TYPE_DATA_CRYPT, reqBodyJson.toString());
					}else {
						if (getTrackDataCipherListener != null) {
							getTrackDataCipherListener.onError(
									TypeConvert.hexStringToInt(readCardJson.getString("status")),
									readCardJson.toString());
						}
					}

				} catch (JSONException e) {
					// With no card read only a log is written and the listener is not called.
					Log.d(TAG, "getTrackDataCipher: 请先等卡");
					e.printStackTrace();
				}
				break;
			case PAN_PLAIN:
				try {
					if (readCardJson.getString("status").equals("00")) {
						if (getPANListener != null) {
							// Success carries the PAN string from the cached read.
							getPANListener.onGetPANSucc(readCardJson.getString("PAN"));
						}
					} else {
						if (getPANListener != null) {
							getPANListener.onError(TypeConvert.hexStringToInt(
									readCardJson.getString("status")), readCardJson.toString());
						}
					}
				} catch (JSONException e) {
					Log.d(TAG, "getPANPlain: 请先等卡");
					e.printStackTrace();
				}
				break;
			case CHECK_PERMISSION:
				// Request code 1 for the Bluetooth permission request.
				smit.requestBtPermission((Activity) checkContext, 1, "此应用需要使用蓝牙权限");
				smit.verifyStoragePermissions((Activity) checkContext);
				checkContext = null;
				break;
			case INIT:
				// The listener is attached after start, with the config from getInit.
				smit = new Smit(context, getInit());
				smit.start();
				smit.setOnSmitListener(onSmitListener);
				break;
			case Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO:
				smit.exec(Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO, null);
				break;
			case Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC:
				smit.exec(Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_PW_CALCULATE_MAC:
				smit.exec(Smit.MSG_TYPE_EX_PW_CALCULATE_MAC, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY:
				smit.exec(Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY:
				smit.exec(Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_PBOC_SET_AID:
				smit.exec(Smit.MSG_TYPE_EX_PBOC_SET_AID, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH:
				smit.exec(Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_TM_CANCEL_RESET:
				// 取消交易，3秒内无响应则再次发送
				handler.postDelayed(runnableCancel, 3000);
				smit.exec(Smit.MSG_TYPE_EX_TM_CANCEL_RESET, null);
				break;
			case Smit.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN:
				smit.exec(Smit.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_READ_ALL_CARD:
				smit.exec(Smit.MSG_TYPE_READ_ALL_CARD, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_UPDATE_MAIN_KEY:
				smit.exec(Smit.MSG_TYPE_UPDATE_MAIN_KEY, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_TM_SET_PARAMETER:
				smit.exec(Smit.MSG_TYPE_EX_TM_SET_PARAMETER, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_EX_TM_GET_PARAMETER:
				smit.exec(Smit.MSG_TYPE_EX_TM_GET_PARAMETER, (String) msg.obj);
				break;
			case Smit.MSG_TYPE_DATA_CRYPT:
				smit.exec(Smit.MSG_TYPE_DATA_CRYPT, (String) msg.obj);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Requeues the cancel through the handler so the same retry logic applies.
	 */
	private Runnable runnableCancel = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
		}
	};

	/**
	 * Runs when no configuration reply arrives within 30 s of openDevice: disconnect, error -5,
	 * then reSet.
	 */
	private Runnable runnableConn = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(DISCONNECT);
			if (openDeviceListener != null) {
				openDeviceListener.onError(-5, "连接失败");
			}
			reSet();
		}
	};

	/**
	 * 与设备通讯的回调
	 */
	private Smit.OnSmitListener onSmitListener = new Smit.OnSmitListener() {

		// Only completion is reported; the device list is not passed on.
		@Override
		public void onScanFinished(List<BluetoothDevice> bluetoothDevices) {
			if (deviceSearchListener != null)
				deviceSearchListener.discoverComplete();
		}

		@Override
		public void onFoundDevice(List<BluetoothDevice> deviceList, BluetoothDevice device) {
			if (deviceSearchListener != null)
				deviceSearchListener.discoverOneDevice(device);
		}

		// The link being up is not reported as success yet; a read of tag 0x9f66 is sent first and
		// its reply ends the open.
		@Override
		public void onDeviceConnected(BluetoothDevice device) {
			JSONArray parameterArray = new JSONArray();
			JSONObject jsonObject1 = new JSONObject();
			try {
				jsonObject1.put("tag", 0x9f66);
				parameterArray.put(jsonObject1);

				Message msg1 = handler.obtainMessage();
				msg1.what = Smit.MSG_TYPE_EX_TM_GET_PARAMETER;
				msg1.obj = parameterArray.toString();
				handler.sendMessage(msg1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDeviceDisconnect(BluetoothDevice device) {
			// Stops the open timeout so it cannot fire after the link is already gone.
			handler.removeCallbacks(runnableConn);
			// A lost link overrides the type set by closeDevice or breakOpenProcess.
			if (smit.isLost) {
				DISCONNECT_TYPE = 2;
			}
			switch (DISCONNECT_TYPE) {
			case 1:
				if (openDeviceListener != null) {
					openDeviceListener.onLoseConnect(1, device);
				}
				break;
			case 2:
				// Of the running operations, only a pending MAC calculation is told about the
				// loss.
				if (proveOpera == CALCMAC) {
					calcMacListener.onError(-5, "丢失连接");
				}
				if (openDeviceListener != null) {
					openDeviceListener.onLoseConnect(2, device);
				}
				break;
			case 3:
				if (openDeviceListener != null) {
					openDeviceListener.onError(3, "中断连接");
				}
				break;
			case 4:
				if (openDeviceListener != null) {
					openDeviceListener.onError(-5, "连接失败");
				}
				break;
			default:
				break;
			}
			// Resets the trade state and DISCONNECT_TYPE for the next connection; listeners are
			// kept.
			reSet();
		}

		// data is a JSON string holding at least a status field, a hex status where 00 is success.
		@Override
		public void onResponse(int cmd, Object data) {
			switch (cmd) {
			case Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO: // 获取设备信息
				MPosDeviceInfo mPosDeviceInfo = new MPosDeviceInfo();
				try {
					JSONObject jsonObject = new JSONObject((String) data);
					if (jsonObject.getString("status").equals("00")) {
						mPosDeviceInfo.setSn(jsonObject.getString("sn"));
						// Keeps the 16 characters from index 4 through 19 of device_sn.
						mPosDeviceInfo.setDevice_sn(jsonObject.getString("device_sn").substring(4, 20));
						mPosDeviceInfo.setKeyPad(jsonObject.getString("KeyPad"));
						if (getDeviceInfoListener != null) {
							getDeviceInfoListener.OnGetDeviceInfoSucc(mPosDeviceInfo);
						}
					} else {
						getDeviceInfoListener.onError(-3, (String) data);
					}
				} catch (JSONException e) {
					getDeviceInfoListener.onError(9, ErrCode.getErrDes(9));
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC: // 输入密码
				// isPBOC tells the PIN step of startPBOC from a standalone inputPin call and is
				// cleared on the first reply.
				if (isPBOC) {
					isPBOC = false;
					StartPBOCResult startPOBCResult = new StartPBOCResult();
					try {
						JSONObject jsonObject = new JSONObject((String) data);
						String status = jsonObject.getString("status");
						if (status.equals("00")) {
							// Saved so onlineDataProcess can refuse the same data being sent back.
							ic55filed = readCardJson.getString("field_data");

							String dtatString = readCardJson.getString("field_data");
							int psw_len = jsonObject.getInt("psw_len");
							String tmpPin;
							// A zero PIN length is reported as eight 0xFF bytes instead of a PIN
							// block.
							if (psw_len == 0) {
								tmpPin = "ffffffffffffffff";
							} else {
								String encrypt_data = jsonObject.getString("pin_block");
								tmpPin = encrypt_data;
							}
							startPOBCResult.setPwData(TypeConvert.hexStringToBytes(tmpPin));
							startPOBCResult.setIcCardData(TypeConvert.hexStringToBytes(dtatString));
							if (pbocStartListener != null) {
								pbocStartListener.onPBOCStartSucess(startPOBCResult);
							}

							// In a balance trade the terminal is cancelled after PIN entry, and
							// isBalance absorbs that cancel reply.
							if (isBalance) {
								handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
							}

						} else if (status.equals("92")) {
							// Flags the cancel sent below so its reply is absorbed after the error
							// has been reported here.
							isTimeOut = true;
							if (pbocStartListener != null) {
								pbocStartListener.onError(TypeConvert.hexStringToInt(status),
										(String) data);
							}
							cancelTrade();
						} else {
							if (pbocStartListener != null) {
								pbocStartListener.onError(TypeConvert.hexStringToInt(status),
										(String) data);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONObject jsonObject = new JSONObject((String) data);
						String status = jsonObject.getString("status");
						if (status.equals("00")) {
							String tmpPin;
							int psw_len = jsonObject.getInt("psw_len");
							if (psw_len == 0) {
								tmpPin = "ffffffffffffffff";
							} else {
								String encrypt_data = jsonObject.getString("pin_block");
								tmpPin = encrypt_data;
							}

							if (inputPinListener != null) {
								inputPinListener.onInputPinSucc(TypeConvert.hexStringToBytes(tmpPin));
							}
							if (isBalance) {
								handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
							}

						} else if (status.equals("92")) {
							isTimeOut = true;
							if (inputPinListener != null) {
								inputPinListener.onError(TypeConvert.hexStringToInt(status),
										(String) data);
							}
							cancelTrade();
						} else {
							if (inputPinListener != null) {
								inputPinListener.onError(TypeConvert.hexStringToInt(status),
										(String) data);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case Smit.MSG_TYPE_EX_PW_CALCULATE_MAC: // 计算MAC
				try {
					JSONObject jsonObject = new JSONObject((String) data);
					String status = jsonObject.getString("status");
					if (status.equals("00")) {
						// The MAC arrives as hex and is passed on as bytes.
						String mac = jsonObject.getString("MAC");
						if (calcMacListener != null)
							calcMacListener.onCalcMacSucc(TypeConvert.hexStringToBytes(mac));
					} else {
						if (calcMacListener != null)
							calcMacListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY: { // 灌工作密钥
				String status;
				try {
					// A reply that cannot be parsed falls to the error branch with an empty
					// status.
					status = new JSONObject((String) data).getString("status");
				} catch (JSONException e) {
					e.printStackTrace();
					status = "";
				}
				if (status.equals("00")) {
					// All three work-key loads share one command, and keyType routes the reply. A
					// second load sent before the first reply overwrites keyType, so only one load
					// may be outstanding.
					switch (keyType) {
					case 17:
						if (loadTrackKeyListener != null)
							loadTrackKeyListener.onLoadPinKeySucc();
						break;
					case 18:
						if (loadPinKeyListener != null)
							loadPinKeyListener.onLoadPinKeySucc();
						break;
					case 19:
						if (loadMacKeyListener != null)
							loadMacKeyListener.onLoadPinKeySucc();
						break;
					default:
						break;
					}
				} else {
					switch (keyType) {
					case 17:
						if (loadTrackKeyListener != null)
							loadTrackKeyListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
						break;
					case 18:
						if (loadPinKeyListener != null)
							loadPinKeyListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
						break;
					case 19:
						if (loadMacKeyListener != null)
							loadMacKeyListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
						break;
					default:
						break;
					}
				}
				break;
			}
			case Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY: // CA公钥管理
				try {
					// The reply goes to addPubKeyListener, onAddPubKeySucc on status 00 and
					// onError otherwise.
					String status = new JSONObject((String) data).getString("status");
					if (status.equals("00")) {
						if (addPubKeyListener != null)
							addPubKeyListener.onAddPubKeySucc();
					} else {
						if (addPubKeyListener != null)
							addPubKeyListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_EX_PBOC_SET_AID: // AID管理
				try {
					// The reply goes to addAidListener, onAddAidSucc on status 00 and onError
					// otherwise.
					String status = new JSONObject((String) data).getString("status");
					if (status.equals("00")) {
						if (addAidListener != null)
							addAidListener.onAddAidSucc();
					} else {
						if (addAidListener != null)
							addAidListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH: // 联机数据回写
				// The PBOC chain ends here whatever the status.
				isPBOC = false;
				try {
					JSONObject jsonObject = new JSONObject((String) data);
					String status = jsonObject.getString("status");
					if (status.equals("00")) {
						OnlineDataProcessResult onlineDataProcessResult = new OnlineDataProcessResult();
						onlineDataProcessResult.setOnlineDataProcessOption(OnlineDataProcessOption.APPROVE);
						onlineDataProcessResult.setResult_auth(result_auth);

						if (pbocOnlineDataProcessListener != null) {
							pbocOnlineDataProcessListener.onPBOCOnlineDataProcess(onlineDataProcessResult);
						}
					} else if (status.equals("a1")) {
						// a1 is reported as 161, its decimal value.
						if (pbocOnlineDataProcessListener != null) {
							pbocOnlineDataProcessListener.onError(161, (String) data);
						}
					} else {
						if (pbocOnlineDataProcessListener != null) {
							pbocOnlineDataProcessListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_EX_TM_CANCEL_RESET: // 取消交易
				// A reply ends the 3-second resend loop.
				handler.removeCallbacks(runnableCancel);
				// Only the first set flag, in the order balance, timeout, stop, is cleared per
				// reply; only when none is set is -1 reported to the listener of the last
				// operation.
				if (isBalance) {
					isBalance = false;
				} else if (isTimeOut) {
					isTimeOut = false;
				} else if (isPBOCStop) {
					isPBOCStop = false;
					if (pbocStopListener != null)
						pbocStopListener.onPBOCStopSuccess();
				} else {
					switch (proveOpera) {
					case LOADPINKEY:
						loadPinKeyListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case LOADMACKEY:
						loadMacKeyListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case LOADTRACKKEY:
						loadTrackKeyListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case ADDAID:
						addAidListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case ADDPUBKEY:
						addPubKeyListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case WAITINGCARD:
						// A refused fallback read reports 0 with the cancel reply appended; any
						// other cancel during waitingCard reports -1.
						if (isDegra) {
							isDegra = false;
							if (waitingCardListener != null)
								waitingCardListener.onError(0, "不支持降级交易"+data);
						} else {
							if (waitingCardListener != null)
								waitingCardListener.onError(-1, ErrCode.getErrDes(-1));
						}
						break;
					case GETPANPLAIN:
						getPANListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case GETTRACKDATA:
						getTrackDataCipherListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case STARTPBOC:
						emvProcessListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case INPUTPIN:
						inputPinListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case CALCMAC:
						calcMacListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case ONLINEDATA:
						pbocOnlineDataProcessListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case STOPPBOC:
						pbocStopListener.onError(-1, ErrCode.getErrDes(-1));
						break;
					case SETPARAM:
						setParamListener.onError(-1, ErrCode.getErrDes(-1));
						break;

					default:
						break;
					}
				}
				break;
			case Smit.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN: { // 输入密码（en_pin）
				// Handled like the PIN reply, but the result is taken from en_pin and no
				// zero-length case exists.
				if (isPBOC) {
					isPBOC = false;
					StartPBOCResult startPBOCResult = new StartPBOCResult();
					try {
						JSONObject jsonObject = new JSONObject((String) data);
						String status = jsonObject.getString("status");
						if (status.equals("00")) {
							String fieldData = readCardJson.getString("field_data");
							startPBOCResult.setPwData(TypeConvert.hexStringToBytes(jsonObject.getString("en_pin")));
							startPBOCResult.setIcCardData(TypeConvert.hexStringToBytes(fieldData));
							if (pbocStartListener != null) {
								pbocStartListener.onPBOCStartSucess(startPBOCResult);
							}
						} else {
							if (pbocStartListener != null) {
								pbocStartListener.onError(TypeConvert.hexStringToInt(status),
										(String) data);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// If parsing fails after status was read, enPin becomes an empty string.
					String status = "";
					String enPin;
					try {
						JSONObject jsonObject = new JSONObject((String) data);
						status = jsonObject.getString("status");
						enPin = jsonObject.getString("en_pin");
					} catch (JSONException e) {
						e.printStackTrace();
						enPin = "";
					}
					if (status.equals("00")) {
						if (inputPinListener != null)
							inputPinListener.onInputPinSucc(TypeConvert.hexStringToBytes(enPin));
					} else {
						if (inputPinListener != null)
							inputPinListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
					}
				}
				break;
			}
			case Smit.MSG_TYPE_READ_ALL_CARD: // 等待刷卡/插卡
				try {
					JSONObject jsonObject = new JSONObject((String) data);
					String status = jsonObject.getString("status");
					int cardType;
					// Stored for every reply, failures included, so later getPANPlain and
					// startPBOC calls see that status.
					readCardJson = jsonObject;
					if (status.equals("00")) {
						// card_tag 1 maps to 1, 2 and any unlisted tag to 0, and 4 to -2.
						switch (jsonObject.getInt("card_tag")) {
						case 1:
							cardType = 1;
							break;
						case 2:
							cardType = 0;
							break;
						case 4:
							cardType = -2;
							break;
						default:
							cardType = 0;
							break;
						}
						if (waitingCardListener != null)
							waitingCardListener.onWaitingCardSucc(cardType);
					} else if (status.equals("58")) {
						// Status 58 with card_tag 1 cancels and leaves the report to the cancel
						// reply; with another tag no listener is called.
						if (jsonObject.getInt("card_tag") == 1) {
							isDegra = true;
							cancelTrade();
						}
					} else if (status.equals("92")) {
						isTimeOut = true;
						if (waitingCardListener != null) {
							waitingCardListener.onError(TypeConvert.hexStringToInt(status),
									ErrCode.getErrDes(TypeConvert.hexStringToInt(status)) + "-----"
											+ data);
						}
						cancelTrade();
					} else if (status.equals("8e")) {
						if (waitingCardListener != null) {
							waitingCardListener.onError(TypeConvert.hexStringToInt(status),
									ErrCode.getErrDes(TypeConvert.hexStringToInt(status)) + "-----"
											+ data);
						}
					} else {
						if (waitingCardListener != null) {
							waitingCardListener.onError(TypeConvert.hexStringToInt(status),
									ErrCode.getErrDes(TypeConvert.hexStringToInt(status)) + "-----"
											+ data);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_UPDATE_MAIN_KEY: // 灌主密钥
				try {
					String status = new JSONObject((String) data).getString("status");
					if (status.equals("00")) {
						if (loadMainKeyListener != null)
							loadMainKeyListener.onLoadMainKeySucc();
					} else {
						if (loadMainKeyListener != null)
							loadMainKeyListener.onError(TypeConvert.hexStringToInt(status),
									(String) data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Smit.MSG_TYPE_EX_TM_SET_PARAMETER: // 设置配置
				// Ends the open whatever status the write returned.
				if (openDeviceListener != null) {
					openDeviceListener.openSucc();
				}
				break;
			case Smit.MSG_TYPE_EX_TM_GET_PARAMETER: // 读取配置
				// The open timeout ends here, when the configuration read answers, not when the
				// link comes up. All three outcomes below lead to openSucc, with the write path
				// reporting it from MSG_TYPE_EX_TM_SET_PARAMETER.
				handler.removeCallbacks(runnableConn);
				try {
					JSONObject jsonObject = new JSONObject((String) data);
					String status = jsonObject.getString("status");
					if (status.equals("00")) {
						// If the stored value already matches, nothing is written; otherwise the
						// same tag is written with the value below and the
						// MSG_TYPE_EX_TM_SET_PARAMETER response reports success.
						if (jsonObject.getString("data").equalsIgnoreCase("9f660434000080")) {
							if (openDeviceListener != null) {
								openDeviceListener.openSucc();
							}
						} else {
							// Writes tag 0x9f66, length 4, with the value below.
							JSONArray parameterArray1 = new JSONArray();
							JSONObject jsonObject2 = new JSONObject();
							try {
								jsonObject2.put("tag", 0x9f66);
								jsonObject2.put("length", 0x04);
								jsonObject2.put("value", "34000080");
								parameterArray1.put(jsonObject2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Message msg = handler.obtainMessage();
							msg.what = Smit.MSG_TYPE_EX_TM_SET_PARAMETER;
							msg.obj = parameterArray1.toString();
							handler.sendMessage(msg);
						}
					} else {
						// A failed read still counts as a successful open.
						if (openDeviceListener != null) {
							openDeviceListener.openSucc();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// The branch follows card_tag in the cached read: tag 1 goes to the track-cipher path,
			// every other tag to the PBOC path.
			case Smit.MSG_TYPE_DATA_CRYPT: // DES加解密
				try {
					JSONObject jsonObject = new JSONObject((String) data);
					if (jsonObject.getString("status").equals("00")) {
						if (readCardJson.getInt("card_tag") == 1) {
							// The first reply holds track 2; track 3 is then encrypted the same
							// way, if present.
							if (isTrack2) {
								isTrack2 = false;
								encryptTrack2 = jsonObject.getString("encrypt_data");
								// A missing or JSON-null track3 ends the chain with track 2 only.
								if (!readCardJson.isNull("track3")) {
									String trackData;
									if (readCardJson.getString("track3").length() % 16 == 0) {
										trackData = readCardJson.getString("track3");
									} else {
										int i;
										i = 16 - (readCardJson.getString("track3").length() % 16);
										trackData = readCardJson.getString("track3");
										while (i > 0) {
											trackData = trackData + "f";
											i--;
										}
									}

									JSONObject reqBodyJson = new JSONObject();
									reqBodyJson.put("keyIndex", 16);
									reqBodyJson.put("enOrDec", 2);
									reqBodyJson.put("cryptData", trackData);

									smit.exec(Smit.MSG_TYPE_DATA_CRYPT, reqBodyJson.toString());
								} else {
									getTrackDataCipherListener.onGetTrackDataCipherSucc(null,
											encryptTrack2, null, null);
								}
							} else {
								// The second reply holds track 3, and both results are reported
								// together.
								encryptTrack3 = jsonObject.getString("encrypt_data");
								if (getTrackDataCipherListener != null) {
									getTrackDataCipherListener.onGetTrackDataCipherSucc(null,
											encryptTrack2, encryptTrack3, null);
								}
							}
						} else {
							MPosEMVProcessResult emvProcessResult = new MPosEMVProcessResult();
							emvProcessResult.setPan(readCardJson.getString("PAN"));
							emvProcessResult.setTrack2(jsonObject.getString("encrypt_data"));
							String cardSeqNo = readCardJson.getString("card_seq_No");
							// The serial is 0 plus the last two characters of card_seq_No; "0005"
							// becomes "005".
							emvProcessResult.setPanSerial("0"
									+ cardSeqNo.substring(cardSeqNo.length() - 2, cardSeqNo.length()));
							if (emvProcessListener != null) {
								emvProcessListener.onEMVProcessSucc(emvProcessResult);
							}
							// 接着请求输入密码
							try {
								JSONObject reqBodyJson = new JSONObject();
								reqBodyJson.put("pan", readCardJson.getString("PAN"));
								// PIN entry in the PBOC chain has a fixed timeout of 20 seconds,
								// unlike inputPin, which takes it from the caller.
								reqBodyJson.put("timeout", 20);
								Message msg = handler.obtainMessage();
								msg.what = Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC;
								msg.obj = reqBodyJson.toString();
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else if (isPBOC) {
						isPBOC = false;
						if (emvProcessListener != null) {
							emvProcessListener.onError(
									TypeConvert.hexStringToInt(jsonObject.getString("status")),
									jsonObject.toString());
						}
					} else {
						if (getTrackDataCipherListener != null) {
							getTrackDataCipherListener.onError(
									TypeConvert.hexStringToInt(jsonObject.getString("status")),
									jsonObject.toString());
						}
					}
				} catch (JSONException e) {
					Log.d(TAG, "获取磁道数据异常");
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		}

		@Override
		public void onError(int errCode, String errMsg) {
			// The open timeout is removed here and not reposted on a retry, so after a retry only
			// the elapsed-time check below limits further attempts.
			handler.removeCallbacks(runnableConn);
			// Error -1 retries the same address while under 30 s since openDevice; at 12 s it
			// retries, at 31 s it fails, and after reSet startTime is 0, so it always fails.
			if (errCode == -1 && (System.currentTimeMillis() - startTime < timeOut)) {
				Message msg = handler.obtainMessage();
				msg.obj = checkAddress;
				msg.what = CONNECT_ADDRESS;
				handler.sendMessage(msg);
			} else {
				reSet();
				// Drops a queued connect so it cannot run after the failure is reported.
				handler.removeMessages(CONNECT_ADDRESS);
				handler.sendEmptyMessage(DISCONNECT);
				if (openDeviceListener != null) {
					openDeviceListener.onError(-5, "连接失败");
				}
			}
		}

	};

	/**
	 * 初始化Smit连接实例化通讯接口传入的参数
	 */
	private String getInit() {
		// Bluetooth communication mode and customer id, passed to the Smit constructor.
		JSONObject object = new JSONObject();
		try {
			object.put("communication_mode", Smit.COMMUNICATION_MODE_BLUETOOTH); // 通讯模式
			object.put("customer_id", 10); // 客户标识 = 10
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Clears per-connection and per-trade state only; listeners, aid1, aid2 and checkAddress stay
	 * as they are.
	 */
	public void reSet() {
		keyType = 0;
		proveOpera = 0;
		readCardJson = new JSONObject();
		isPBOC = false;
		isPBOCStop = false;
		result_auth = null;
		isDegra = false;
		isTrack2 = false;
		isTimeOut = false;
		DISCONNECT_TYPE = 0;
		startTime = 0;
		encryptTrack2 = "";
		encryptTrack3 = "";
		ic55filed = "";
		isBalance = false;
	}

}
