/*
 * Wraps a card-reader device manager behind the IDeviceApi interface. Most methods forward to the
 * shared manager, while a few build or reshape hex strings before or after the call. The single
 * instance from getInstance owns the manager, an error broadcast receiver fed to a handler, and a
 * trade-log collector. Connecting pushes a parameter string built from the device's
 * sub-application data. readCard swipes, may collect an encrypted PIN, maps PIN errors to card
 * error codes and records a trade log that getDeviceVendor later returns, reporting to an optional
 * delegate that is skipped whenever it is null.
 */
package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.collectlog.trade.CollectTradeLog;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;
import com.cylalix.device.DeviceType;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.device.utils.TLV;
import com.cylalix.device.utils.TLVParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DeviceApi implements IDeviceApi {
	private String tag = DeviceApi.class.getSimpleName();
	private Context context;

	/**
	 * Optional callback target set through setDelegate; every use below checks it for null first,
	 * so calls work the same without one apart from the missing notifications.
	 */
	IDeviceDelegate delegate;

	private DeviceManager2 deviceManager;
	private com.cylalix.transport.DeviceManager androidDeviceApi;
	private String protocolVersion = "03";

	/**
	 * Lazily created by getInstance and then reused, so the context passed to the first call is
	 * the one kept.
	 */
	private static DeviceApi instance;

	private CollectTradeLog tradeLogCollector;

	/**
	 * Holds the last string produced by buildDeviceParams; it stays empty until a connection
	 * succeeds.
	 */
	private String deviceParams = "";

	/**
	 * Field initializers run before this body, so handler already holds a DeviceHandler when it is
	 * handed to the ErrorReceiver. The receiver is registered on the application context rather
	 * than the given one, and its low priority of -1000 lets other receivers of the same broadcast
	 * run first.
	 */
	public DeviceApi(Context context) {
		this.context = context;
		deviceManager =DeviceManager2.getInstance(this.context);
		deviceManager.setDebugLevel(false, false, false);
		androidDeviceApi = deviceManager.getAndroidDeviceApi();

		errorReceiver = new ErrorReceiver(handler);
		IntentFilter filter = new IntentFilter("INTENT_ERROR");
		filter.setPriority(-1000);
		this.context.getApplicationContext().registerReceiver(errorReceiver,
				filter);

		tradeLogCollector = new CollectTradeLog(context, androidDeviceApi, true);	
	}

	/**
	 * Builds the parameter string sent after connecting. With no sub-application data it is the
	 * defaults: "F0E8A6EB", status "00", NTAC "00", language "00", low capability "00", NTAC twice
	 * more, sub-parameter "07" and max NTAC "01". When data is present, the fixed offsets below
	 * need at least 64 characters or substring throws.
	 */
	private String buildDeviceParams(int isPBOC) {

		String aid = "F0E8A6EB";
		String Status = "00";
		String languageID = "00";
		String lowCapability = "00";
		String MaxNTAC = "01";

		// Any positive isPBOC switches the status byte to "80"; connectDevice always passes 0.
		if (isPBOC > 0) {
			Status = "80";
		}

		String subApplicationInfo = deviceManager.getDeviceSubApplicationParams();

		Log.d(tag, "subApplicationInfo:" + subApplicationInfo);
		String NTAC = "00";
		String subParam = "07";
		if (subApplicationInfo != null && subApplicationInfo.length() > 0) {
			int tmp = 220;
			int l = subApplicationInfo.length() - 4;

			aid = subApplicationInfo.substring(8, 16);

			String Capability = subApplicationInfo.substring(18, 20);
			String TAC = subApplicationInfo.substring(22, 54);

			int tacNum = 0;
			// Counts how many of the 16 one-byte entries in TAC equal the capability byte; for
			// example 5 matches give "05", 12 give "0c" and all 16 give "10".
			for (int i = 0; i < 16; i++) {
				if (Capability.equals(TAC.substring(i * 2, i * 2 + 2))) {
					tacNum++;
				}
			}
			if (tacNum < 16) {
				NTAC = "0" + Integer.toHexString(tacNum);
			} else {
				NTAC = Integer.toHexString(tacNum);
			}
			languageID = subApplicationInfo.substring(54, 56);
			lowCapability = subApplicationInfo.substring(58, 60);
			MaxNTAC = subApplicationInfo.substring(62, 64);

			// The sub-parameter at offset 220 is read only when the string is at least 226
			// characters, since l excludes the last four; shorter strings keep "07".
			if (tmp + 2 <= l) {
				subParam = subApplicationInfo.substring(tmp, tmp + 2);
			} else {
				subParam = "07";
			}
		}

		// NTAC is placed three times in the result, each time with the same computed value.
		String deviceParams = aid + Status + NTAC + languageID + lowCapability
				+ NTAC + NTAC + subParam + MaxNTAC;

		Log.d(tag, "deviceParams:" + deviceParams);

		this.deviceParams = deviceParams;

		return deviceParams;

	}

	/**
	 * Left-pads with zeros to length*2 characters; padHex("5", 2) gives "0005". A value already
	 * that long or longer is returned unchanged.
	 */
	public static String padHex(String Num, int length) {
		String result = "";
		for (int j = 0; j < length * 2 - Num.length(); j++) {
			result = result + "0";
		}
		result = result + Num;
		return result;
	}

	/**
	 * Builds a binary-length TLV from five map entries. Tags "04" to "08" each carry a one-byte
	 * length equal to the value's hex length divided by two, and the cast wraps values over 255
	 * bytes. The outer tag "5049" takes its length as a three-digit decimal string passed through
	 * str2HexStr. A missing key throws inside the try, so it is logged and null is returned.
	 */
	private String buildTlvRequest(HashMap param) {
		String tlvString = "";
		String tlvString2 = null;

		try {
			String subTag = "04";
			String subTlv = subTag
					+ GPMethods
							.bytesToHexString(new byte[] { (byte) (((String) param
									.get("deviceType")).length() / 2) })
					+ (String) param.get("deviceType");
			tlvString = tlvString + subTlv;

			subTag = "05";
			subTlv = subTag
					+ GPMethods
							.bytesToHexString(new byte[] { (byte) (((String) param
									.get("ksn")).length() / 2) })
					+ (String) param.get("ksn");
			tlvString = tlvString + subTlv;

			subTag = "06";
			subTlv = subTag
					+ GPMethods
							.bytesToHexString(new byte[] { (byte) (((String) param
									.get("factor")).length() / 2) })
					+ (String) param.get("factor");
			tlvString = tlvString + subTlv;

			subTag = "07";
			subTlv = subTag
					+ GPMethods
							.bytesToHexString(new byte[] { (byte) (((String) param
									.get("cipher")).length() / 2) })
					+ (String) param.get("cipher");
			tlvString = tlvString + subTlv;

			subTag = "08";
			subTlv = subTag
					+ GPMethods
							.bytesToHexString(new byte[] { (byte) (((String) param
									.get("subVersion")).length() / 2) })
					+ (String) param.get("subVersion");
			tlvString = tlvString + subTlv;

			String tag = "5049";
			tlvString2 = tag
					+ GPMethods.str2HexStr(padZeros(String.valueOf(tlvString
							.length() / 2))) + tlvString;
		} catch (Exception e) {
			// The tag declared in the try is out of scope here, so this logs with the class tag
			// field.
			Log.e(tag, "buildTlvRequest failed", e);

		}

		return tlvString2;

	}

	/**
	 * Same five entries as buildTlvRequest, but every length is a zero-padded decimal string run
	 * through str2HexStr, the sub-tags are "3031" to "3035" and the outer tag is "4132". The
	 * finished string is then prefixed with its own byte count as four decimal digits from padHex,
	 * so a 40-byte body gets "0040".
	 */
	private String buildTlvRequestAscii(HashMap param) {
		String tlvString = "";
		String tlvString2 = null;

		try {
			String subTag = "3031";
			String subTlv = subTag
					+ GPMethods.str2HexStr(padZeros(String
							.valueOf(((String) param.get("deviceType")).length() / 2)))
					+ (String) param.get("deviceType");

			tlvString = tlvString + subTlv;

			subTag = "3032";
			subTlv = subTag
					+ GPMethods.str2HexStr(padZeros(String
							.valueOf(((String) param.get("ksn")).length() / 2)))
					+ (String) param.get("ksn");
			tlvString = tlvString + subTlv;

			subTag = "3033";
			subTlv = subTag
					+ GPMethods.str2HexStr(padZeros(String.valueOf(((String) param
							.get("factor")).length() / 2)))
					+ (String) param.get("factor");
			tlvString = tlvString + subTlv;

			subTag = "3034";
			subTlv = subTag
					+ GPMethods.str2HexStr(padZeros(String.valueOf(((String) param
							.get("cipher")).length() / 2)))
					+ (String) param.get("cipher");
			tlvString = tlvString + subTlv;

			subTag = "3035";
			subTlv = subTag
					+ GPMethods.str2HexStr(padZeros(String
							.valueOf(((String) param.get("subVersion")).length() / 2)))
					+ (String) param.get("subVersion");
			tlvString = tlvString + subTlv;

			String tag = "4132";
			tlvString2 = tag
					+ GPMethods.str2HexStr(padZeros(String.valueOf(tlvString
							.length() / 2))) + tlvString;

			tlvString2 = padHex(String.valueOf(tlvString2.length() / 2), 2)
					+ tlvString2;
		} catch (Exception e) {
			Log.e(tag, "buildTlvRequestAscii failed", e);

		}

		return tlvString2;

	}

	private BroadcastReceiver errorReceiver = null;

	/**
	 * 空格填充，满8个字节停止
	 */
	private String padSpaces(String str) {
		// Pads the right side with spaces to the next multiple of 8; "1.2" gains five spaces,
		// while a length of 8 or 0 is left as is.
		int i = 8 - str.length() % 8;
		if (i != 8) {
			String padding = "";
			for (int j = 0; j < i; j++) {
				padding = padding + " ";
			}
			str = str + padding;
		}
		return str;
	}

	private String padZeros(String str) {
		// Left-pads with zeros to a multiple of 3 characters: "7" becomes "007", "12" becomes
		// "012", "123" stays, and "1234" becomes "001234".
		int i = 3 - str.length() % 3;
		if (i != 3) {
			String padding = "";
			for (int j = 0; j < i; j++) {
				padding = padding + "0";
			}
			str = padding + str;
		}
		return str;
	}

	public static DeviceApi getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceApi(context);
			return instance;
		}
		return instance;
	}

	private String getDevicePn() {
		// The PN arrives as a hex string; each decoded byte is turned into one char, and a null PN
		// is returned as null.
		String devicePn = deviceManager.getDevicePN();
		if (devicePn != null) {
			Log.e("devicePN：", devicePn);
			byte[] retBytes = GPMethods.str2bytes(devicePn);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < retBytes.length; i++) {
				sb.append((char) retBytes[i]);
			}
			devicePn = sb.toString();
		}
		return devicePn;
	}

	@Override
	public String ICTradeResponse(String result, String tlvData) {
		// A plain "00" is first converted with str2HexStr. Only a result equal to "3030" after
		// that goes on to the device, and any other result returns null at once.
		if ("00".equals(result)) {
			result = GPMethods.str2HexStr(result);
		}

		if (!"3030".equals(result)) {
			return null;
		}

		// Default issuer-authentication block: tag 91, length 0a, and ten zero bytes. It is used
		// when no TLV data is given or when the data has no tag 91.
		String temp = "910a00000000000000000000";

		TLVParser tp = new TLVParser(new String[] { "84", "9f26", "9f27",
				"9f10", "9f37", "9f36", "95", "9a", "9c", "9f02", "5f2a",
				"5f34", "82", "9f1a", "9f03", "9f33", "9f34", "9f35", "9f1e",
				"9f09", "9f41", "9b", "50", "91", "71", "72" });
		// Empty or odd-length hex data is not parsed, so the reply then carries only the default
		// tag 91 block.
		if (tlvData != null && tlvData.length() > 0 && tlvData.length() % 2 == 0) {
			TLV[] tlvs = tp.getTLVs(GPMethods.str2bytes(tlvData));

			String rt = "";
			String rt72 = "";
			String rt91 = "";

			for (int i = 0; i < tlvs.length; i++) {
				// Tag 91's value is forced to exactly ten bytes, zero-filled on the right or cut,
				// so "910a" stays a correct header.
				if ("91".equalsIgnoreCase(tlvs[i].getTag())) {
					String value = GPMethods.bytesToHexString(tlvs[i].getData());
					for (; value.length() < 20;) {
						value = value + "0";
					}

					if (value.length() > 20) {
						value = value.substring(0, 20);
					}

					rt91 = "910a" + value;
				}

				// Tags 71 and 72 are rebuilt with a one-byte length; if a tag repeats, the last
				// occurrence wins.
				if ("71".equalsIgnoreCase(tlvs[i].getTag())) {
					String value = GPMethods.bytesToHexString(tlvs[i].getData());
					rt = "71"
							+ GPMethods.bytesToHexString(new byte[] { (byte) tlvs[i]
									.getLen() }) + value;
				}

				if ("72".equalsIgnoreCase(tlvs[i].getTag())) {
					String value = GPMethods.bytesToHexString(tlvs[i].getData());
					rt72 = "72"
							+ GPMethods.bytesToHexString(new byte[] { (byte) tlvs[i]
									.getLen() }) + value;
				}
			}

			if (rt91.length() == 0) {
				rt91 = temp;
			}

			temp = rt91 + rt + rt72;
		}

		// The device gets the result code followed by tag 91, then any 71 and 72 blocks, in that
		// order.
		String tlvDataResp = result + temp;

		return deviceManager.tradeResponse(tlvDataResp);
	}

	@Override
	public String getDeviceModel() {
		return deviceManager.getBatchFlowNum();
	}

	@Override
	public String getDataByTag(String result) {
		return deviceManager.tradeResponse(result);
	}

	/**
	 * Reads a card with no PIN step and no trade log. A null transaction number, or one over 12
	 * characters, returns null without touching the device or the delegate.
	 */
	public HashMap swipeCard(String terTxnsNum, String dateTime,
			byte terminalCountry, byte terminalCurrency, Object... otherParams) {
		HashMap cardInfo = null;
		if (terTxnsNum == null || terTxnsNum.length() > 12) {
			Log.d(tag, "amount is not consistent with format");
			return cardInfo;
		} else {
			cardInfo = deviceManager.swipeCard(terTxnsNum, dateTime,
					terminalCountry, terminalCurrency, otherParams);
			if (delegate != null) {
				delegate.onReadCard(cardInfo);
			}
		}
		return cardInfo;
	}

	@Override
	public void setLogEnabled(boolean logEnable) {
		LogManager.setAllowLogPrint(logEnable);
	}

	@Override
	public boolean writeParameter(byte command, Object value) {
		return deviceManager.printCustomSalesSlip(command, value);
	}

	@Override
	public boolean startFirmwareUpgrade(byte[] in_newFirmware,
			UpgradeListener upgradeListener) {
		return deviceManager.upgradeDevice(in_newFirmware, upgradeListener);
	}

	@Override
	public HashMap getDeviceParams() {
		return deviceManager.getMerTerNum();
	}

	@Override
	public boolean selectAid(String appID) {
		return deviceManager.updateBatchFlowNum(appID);
	}

	@Override
	public String getKernelVersion() {
		// Drops the first six characters of the batch flow number; a non-null value shorter than
		// six throws.
		String batchNum = deviceManager.getBatchFlowNum();
		if (batchNum != null) {
			batchNum = batchNum.substring(6);
		}
		return batchNum;
	}

	@Override
	public boolean verifyPassword(String MERTXNSNUM) {
		return deviceManager.updateMerTerNum(MERTXNSNUM);
	}

	@Override
	public void cancel() {
		deviceManager.cancel();

	}

	@Override
	public boolean closeChannel(Byte channel) {
		// Index 3 of the command bytes is replaced by the channel. Success means the reply ends in
		// the status bytes 90 00, and an empty or failed reply counts as false.
		byte[] cmdBuffer = GPMethods.str2bytes("F0B2000200");
		cmdBuffer[3] = channel;
		byte[] result = new byte[300];
		int resultLen = deviceManager.transcommand(cmdBuffer, cmdBuffer.length, result, 3000);
		if (resultLen > 0) {
			byte[] response = new byte[resultLen];
			System.arraycopy(result, 0, response, 0, resultLen);
			if (response[resultLen - 2] != (byte) 0x90
					|| response[resultLen - 1] != (byte) 0x00) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean confirmTransaction() {
		return deviceManager.confirmTransaction();
	}

	@Override
	public boolean confirmTransaction(String issuerDiscretionaryData) {
		return deviceManager.confirmTransaction(issuerDiscretionaryData);
	}

	@Override
	public boolean connectDevice(String macAddr) {
		// On success the default parameter string, built with status "00", is pushed to the device
		// before the delegate is told. The delegate hears the result whether it is true or false.
		boolean result = deviceManager.connectDevice(macAddr, true);
		if (result) {
			String deviceParams = buildDeviceParams(0);
			deviceManager.setDeviceParams(deviceParams);
		}
		if (delegate != null) {
			delegate.onConnectedDevice(result);
		}
		return result;
	}

	@Override
	public int getLastErrorCode() {
		return deviceManager.queryPower();
	}

	@Override
	public boolean deleteAid(String aid) {
		// Uses the same device call as selectAid, with the AID prefixed by six zeros.
		return deviceManager.updateBatchFlowNum("000000" + aid);
	}

	@Override
	public boolean disconnectDevice() {
		boolean result = deviceManager.disconnectDevice();
		if (delegate != null) {
			delegate.onDisconnectedDevice(result);
		}
		return result;
	}

	@Override
	public String getLastError() {
		try {
			// The card is swiped with amount "0", country 0 and currency 100. The 14-digit time
			// loses its first two digits, leaving a 12-digit yyMMddHHmmss value. Only the card
			// number is returned, and any exception gives null.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			String time = dateFormat.format(new Date());

			HashMap<String, String> result = deviceManager.swipeCard("0", time.substring(2), (byte)0, (byte)100);
			if (result != null) {
				return result.get("cardNumber");
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isDeviceBusy() {
		boolean b = false;
		// Sends the command bytes unchanged, with no channel substituted, and reports true only on
		// a 90 00 ending.
		byte[] cmdBuffer = GPMethods.str2bytes("F0B1000200");
		byte[] result = new byte[300];
		int resultLen = deviceManager.transcommand(cmdBuffer, cmdBuffer.length, result, 3000);
		if (resultLen > 0) {
			byte[] response = new byte[resultLen];
			System.arraycopy(result, 0, response, 0, resultLen);
			if (response[resultLen - 2] != (byte) 0x90
					|| response[resultLen - 1] != (byte) 0x00) {

			} else {
				b = true;
			}
		}
		return b;
	}

	@Override
	public boolean isPrinterReady() {
		boolean b = false;
		// Sends the same bytes closeChannel starts from, unchanged, and reports true only on a 90
		// 00 ending.
		byte[] cmdBuffer = GPMethods.str2bytes("F0B2000200");
		byte[] result = new byte[300];
		int resultLen = deviceManager.transcommand(cmdBuffer, cmdBuffer.length, result, 3000);
		if (resultLen > 0) {
			byte[] response = new byte[resultLen];
			System.arraycopy(result, 0, response, 0, resultLen);
			if (response[resultLen - 2] != (byte) 0x90
					|| response[resultLen - 1] != (byte) 0x00) {
				b = false;
			} else {
				b = true;
			}
		}
		return b;
	}

	@Override
	public String getDeviceCSN() {
		return deviceManager.getDeviceCSN();
	}

	@Override
	public HashMap getDeviceIdentifyInfo() {
		return deviceManager.getDeviceIdentifyInfo();
	}

	@Override
	public HashMap getDeviceKSNInfo() {
		HashMap result = new HashMap();
		String[] Arr = null;
		String isOldDevice = "00";
		// A null KSN makes the whole result null. A KSN of "00" is replaced by a fixed prefix plus
		// the hex of the serial number, and the device is flagged with isOldDevice "01".
		String ksn = deviceManager.getDeviceKSN();

		if (ksn == null) {
			result = null;
		} else {
			if (ksn.equals("00")) {
				ksn = "3030303032343033" + GPMethods.str2HexStr(deviceManager.getDeviceSN());
				isOldDevice = "01";
			}
			
			// deviceType is taken from characters 12 to 16, so it is added only when the KSN has
			// at least 16 characters.
			if (ksn.length() >= 16) {
				result.put("ksn", ksn);
				result.put("deviceType", ksn.substring(12, 16));
			}

			String deviceSubString = deviceManager.getDeviceSubversion();
			if(deviceSubString != null){
				// The sub-version must contain an "R". The part after the first one, such as "2"
				// from "V1R2", is space-padded to 8 characters and hex-encoded, and a string with
				// no "R" makes the method return null.
				Arr = deviceSubString.split("R");
				if(Arr.length<2){
					return null;
				}
				// 将字符转为16进制
				result.put("subVersion", GPMethods.str2HexStr(padSpaces(Arr[1])));
			}

			result.put("isOldDevice", isOldDevice);

			// These two fixed hex values are added to every non-null result.
			result.put("deviceModel","54594865737469613731312056332E30");
			result.put("company","577568616E205469616E797520496E666F726D6174696F6E20496E64757374727920436F2E2C204C7464");
		}
		return result;
	}

	@Override
	public String getDeviceSN() {
		return deviceManager.getDeviceSN();
	}

	public String getDeviceSubApplicationParams() {
	
		String ver = deviceManager.getDeviceVersion();
		Log.d(tag, "deviceVersion："+ver);
		String subAppParam = deviceManager.getDeviceSubApplicationParams();
		Log.d(tag, "subAppParam："+subAppParam);
	
		String result = null;
		// Returns null only when both values are missing; otherwise a missing part becomes empty
		// around the newline, and the version is decoded byte by byte into chars.
		if (subAppParam == null && ver == null) {
			result = null;
		} else {
			byte[] retBytes = ver == null ? new byte[0] : GPMethods.str2bytes(ver);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < retBytes.length; i++) {
				sb.append((char) retBytes[i]);
			}			
			result = (subAppParam == null ? "" : subAppParam) + "\n" + sb.toString();
		}

		return result;
	}

	@Override
	public HashMap getEncPinblock(String pan, byte pinBypass,
			Object... otherParams) {
		HashMap result = null;
		// A null PAN gives null. An empty PAN skips the device and returns an all-F block with
		// code "9000".
		if (pan == null) {
			result = null;
		} else if (pan.length() == 0) {
			result = new HashMap();
			result.put("encPinblock", "FFFFFFFFFFFFFFFF");
			result.put("pinErrorCode", "9000");
		} else {
			// Prefixes the PAN's length as hex and pads with F to 16 characters: a 12-digit PAN
			// gives "0c" plus the digits plus "FF". PANs of 14 digits or more get no padding.
			String temp = Integer.toHexString(pan.length());
			if (temp.length() < 2) {
				pan = "0" + temp + pan;
			} else {
				pan = temp + pan;
			}

			for (int i = pan.length(); i < 16; i++) {
				pan = pan + "F";
			}

			result = deviceManager.getEncPinblock(pan, pinBypass, otherParams);			
		}
		return result;
	}

	@Override
	public String getIso8583Feild117() {
		String tlvString = null;

		// Starts from the device's identity map, overwrites deviceType from the KSN info and
		// subVersion from a fresh read, then builds the binary-length TLV. A missing identity or
		// KSN result gives null.
		HashMap result = deviceManager.getDeviceIdentifyInfo();

		if (result != null) {
			HashMap ksnInfo = getDeviceKSNInfo();
			if (ksnInfo != null) {
				result.put("deviceType", ksnInfo.get("deviceType"));

				String deviceSubString = deviceManager.getDeviceSubversion();

				if(deviceSubString != null){
					String[] Arr = deviceSubString.split("R");
					if(Arr.length<2){
						return null;
					}
					// 将字符转为16进制
					result.put("subVersion", GPMethods.str2HexStr(padSpaces(Arr[1])));
				}

				tlvString = buildTlvRequest(result);
			}
		}
		return tlvString;
	}

	@Override
	public String getIso8583Feild59() {
		String tlvString = null;

		// Same steps as getIso8583Feild117, but the map is encoded by the ASCII-length TLV
		// builder.
		HashMap result = deviceManager.getDeviceIdentifyInfo();

		if (result != null) {
			HashMap ksnInfo = getDeviceKSNInfo();
			if (ksnInfo != null) {
				result.put("deviceType", ksnInfo.get("deviceType"));

				String deviceSubString = deviceManager.getDeviceSubversion();

				if(deviceSubString != null){
					String[] Arr = deviceSubString.split("R");
					if(Arr.length<2){
						return null;
					}
					// 将字符转为16进制
					result.put("subVersion", GPMethods.str2HexStr(padSpaces(Arr[1])));
				}
				tlvString = buildTlvRequestAscii(result);
			}
		}
		return tlvString;
	}

	@Override
	public String getMacWithMKIndex(int macIndex, byte[] mac) {
		String result = null;
		byte macPixy = 0;

		// Data of 256 bytes or more is flagged with 0x80 and smaller data with 0. The delegate
		// gets the MAC as bytes, or null when the device returns nothing.
		if (mac.length >= 256) {
			macPixy = (byte) 0x80;
		}
		HashMap resultHash = deviceManager.calculateMac(mac, macPixy);
		if (resultHash != null) {
			result = (String) resultHash.get("resultMac");

			if (delegate != null) {
				delegate.onGetMacWithMKIndex(GPMethods.str2bytes(result));
			}
		} else {
			if (delegate != null) {
				delegate.onGetMacWithMKIndex(null);
			}
		}

		return result;
	}

	@Override
	public HashMap getPosInfo() {
		HashMap result = new HashMap();

		try {
			String sn = deviceManager.getDeviceSN();

	        HashMap posInfo = deviceManager.getDeviceInfo();

			result.put("sn", sn);

			String isKeyboard = "";
			// Without device info, the PN decides: one containing "6325" means no keyboard ("0"),
			// and any other PN means a keyboard ("1"). A null PN throws here, and the catch then
			// returns a map holding only sn.
			if (posInfo == null) {
				String temp = getDevicePn();
				if (temp.contains("6325")) {
					isKeyboard = "0";
				} else {
					isKeyboard = "1";
				}
			} else {
				isKeyboard = (String)posInfo.get("isKeyboard");
			}

			result.put("sn", sn);
			result.put("isKeyboard", isKeyboard);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	public String getVersion() {
		return "V1.00.00.R6120";
	}

	@Override
	public boolean isKeyLoaded() {
		try {
			// Reports true exactly when a serial number can be read; any exception counts as
			// false.
			String devSn = deviceManager.getDeviceSN();

			if (devSn == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isUpdating() {
		try {
			// True exactly when a CSN can be read; any exception counts as false.
			String result = deviceManager.getDeviceCSN();

			if (result == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	private Handler handler = new DeviceHandler(this);	

	@Override
	public boolean initDevice(String deviceType) {
		DeviceType devType = null;
		// Empty input returns false. Unrecognised names pass a null type on to the manager.
		if (TextUtils.isEmpty(deviceType)) {
			return false;
		} else {
			if("AudioDevice".equals(deviceType)) {
				devType = DeviceType.AUDIO_DEVICE;
			} else if("BlueToothDevice".equals(deviceType)){
				devType = DeviceType.BT_DEVICE;
			} else if("USBDevice".equals(deviceType)) {
				devType = DeviceType.USB_DEVICE;
			}
			
			return deviceManager.initDevice(devType);
		}
	}

	@Override
	public boolean isConnected() {
		return deviceManager.isDeviceConnected();
	}

	@Override
	public boolean[] isKeyUpdate() {
		// Index 0 holds the main-key flag and indexes 1 to 3 the work-key flags. If the work-key
		// array is null or longer than three, the exception is caught after index 0 is set, and
		// the remaining entries stay false.
		boolean[] results = new boolean[] { false, false, false, false };
		try {
			boolean rootKey = deviceManager.queryMainKeyUpdated();

			boolean[] subKeys = deviceManager.queryWorkKeysUpdated();

			results[0] = rootKey;
			System.arraycopy(subKeys, 0, results, 1, subKeys.length);
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return results;
	}

	@Override
	public String getDeviceVendor() {
		// Returns the trade log recorded by the last readCard that reached the logging step, or
		// null before one has.
		return this.tradeLog;
	}


	@Override
	public boolean openChannel(Byte channel) {
		byte[] cmdBuffer = GPMethods.str2bytes("F0B1000200");
		cmdBuffer[3] = channel;
		byte[] result = new byte[300];
		int resultLen = deviceManager.transcommand(cmdBuffer, cmdBuffer.length, result, 3000);
		if (resultLen > 0) {
			byte[] response = new byte[resultLen];
			System.arraycopy(result, 0, response, 0, resultLen);
			if (response[resultLen - 2] != (byte) 0x90
					|| response[resultLen - 1] != (byte) 0x00) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean printSalesSlip(SalesSlip printContent,
			HashMap customerPrintContent, byte customerReceiptPrint) {
		return deviceManager.printSalesSlip(printContent, customerPrintContent, customerReceiptPrint);
	}

	private String tradeLog = null;

	@Override
	public HashMap readCard(String terTxnsNum, String dateTime,
			byte terminalCountry, byte terminalCurrency, Object... otherParams) {
		HashMap cardInfo = null;
		// Same length check as swipeCard. A missing PN also stops the read before the waiting
		// callback and before a trade log is opened.
		if (terTxnsNum == null || terTxnsNum.length() > 12) {
			Log.d(tag, "amount is not consistent with format");
			return cardInfo;
		}

		String pnNum = getDevicePn();
		if (pnNum == null) {
			Log.d(tag, "pn number is null");
			return cardInfo;
		}
		Log.d(tag, "pnNum:" + pnNum);
		
		HashMap result = deviceManager.getDeviceInfo();
		
		if (delegate != null) {
			delegate.onWaitingcard();
		}
		
		// The token is taken before the swipe and is needed later by getTradeLog to close this
		// read's log.
		String token = tradeLogCollector.openTradeLog();
		// 读卡
		cardInfo = deviceManager.swipeCard(terTxnsNum, dateTime,
					terminalCountry, terminalCurrency, otherParams);	

		// A successful read whose service code starts with 2 or 6 is handed to
		// onDownGradeTransaction when a delegate is set, and dropped. That path returns null with
		// no PIN entry, no trade log and no onReadCard.
		if(cardInfo != null && "9000".equals((String)cardInfo.get("errorCode")) 
				&& cardInfo.get("serviceCode") != null && (((String)cardInfo.get("serviceCode")).startsWith("2") || ((String)cardInfo.get("serviceCode")).startsWith("6"))){
			if (delegate != null) {
				delegate.onDownGradeTransaction(cardInfo);
			}
			cardInfo = null;
		} else {
			// 获取Pinblock
			if (result == null) {
				// Without device info, a PIN is asked for unless the PN ends in "63250". With
				// device info, only isKeyboard "1" leads to a PIN, and any other value returns the
				// card data with no PIN.
				if (!pnNum.endsWith("63250")) {
					if (cardInfo != null
							&& "9000".equals((String) cardInfo.get("errorCode"))) {
						if (delegate != null) {
							Log.d(tag, "onReadCardData");
							delegate.onReadCardData(cardInfo);
						}

						// Device PIN codes map to card errors as follows: "8005" to "0015", "0021"
						// to "0016", "0020" to "0010", and any other failure to "0014". A null PIN
						// result gives "0013".
						HashMap pinResult = deviceManager.getEncPinblock(null, (byte) 0);
						if (pinResult != null) {
							Log.d(tag,
									"pinErrorCode:"
											+ (String) pinResult
													.get("pinErrorCode"));

							if ("9000".equals((String) pinResult
									.get("pinErrorCode"))) {
								cardInfo.put("pin", (String) pinResult
										.get("encPinblock"));

								String random = (String) pinResult
										.get("generalRandom");
								// pinRandom is added only when the device returns a non-empty
								// random value alongside the block.
								if (random.length() != 0) {
									Log.d(tag, "有随机数");
									cardInfo.put("pinRandom",
															random);
								}
							} else {
								if ("8005".equals((String) pinResult
										.get("pinErrorCode"))) {
									cardInfo
											.put("errorCode", "0015");
								} else if ("0021".equals((String) pinResult
										.get("pinErrorCode"))) {
									cardInfo
											.put("errorCode", "0016");
								} else if ("0020".equals((String) pinResult
										.get("pinErrorCode"))) {
									cardInfo
											.put("errorCode", "0010");
								} else {
									cardInfo
											.put("errorCode", "0014");
								}
							}
						} else {
							Log.d(tag, "get pin failed!");
							cardInfo.put("errorCode", "0013");
						}
					} else {
						Log.d(tag, "get card infomation failed!");
					}
				}
			} else if ("1".equals(result.get("isKeyboard"))) {
				// Same PIN flow and error mapping as the branch above, used when the device
				// reports that it has a keyboard.
				if (cardInfo != null
						&& "9000".equals((String) cardInfo.get("errorCode"))) {
					if (delegate != null) {
						delegate.onReadCardData(cardInfo);
					}					

					HashMap pinResult = deviceManager.getEncPinblock(null, (byte) 0);
					if (pinResult != null) {
						Log.d(tag,
								"pinErrorCode:"
										+ (String) pinResult
												.get("pinErrorCode"));

						if ("9000".equals((String) pinResult
								.get("pinErrorCode"))) {
							cardInfo.put("pin", (String) pinResult
									.get("encPinblock"));

							String random = (String) pinResult
									.get("generalRandom");
							if (random.length() != 0) {
								Log.d(tag, "有随机数");
								cardInfo.put("pinRandom",
														random);
							}
						} else {
							if ("8005".equals((String) pinResult
									.get("pinErrorCode"))) {
								cardInfo
										.put("errorCode", "0015");
							} else if ("0021".equals((String) pinResult
									.get("pinErrorCode"))) {
								cardInfo
										.put("errorCode", "0016");
							} else if ("0020".equals((String) pinResult
									.get("pinErrorCode"))) {
								cardInfo
										.put("errorCode", "0010");
							} else {
								cardInfo
										.put("errorCode", "0014");
							}
						}
					} else {
						Log.d(tag, "get pin failed!");
						cardInfo.put("errorCode", "0013");
					}
				} else {
					Log.d(tag, "get card infomation failed!");
				}
			}

			// The log records the version and the final error code, including any code remapped by
			// the PIN step, or null when no card was read.
			tradeLog = tradeLogCollector.getTradeLog(
					getVersion(),
					cardInfo == null ? null : (String) cardInfo.get("errorCode"), token);

			if (delegate != null) {
				delegate.onReadCard(cardInfo);
			}
			return cardInfo;
		}
		// Reached only on the downgrade path, where cardInfo has been set to null.
		return cardInfo;		
	}

	@Override
	public void setDelegate(IDeviceDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public int transCommand(byte[] reqCmd, int reqCmdLen, byte[] resp,
			int timeout) {
		return deviceManager.transcommand(reqCmd, reqCmdLen, resp, timeout);
	}

	@Override
	public boolean updateAID(String aids) {
		return deviceManager.updateAID(aids);
	}

	

	@Override
	public boolean updateMainKey(byte[] mainKey) {
		// 重新构建主要密钥
		String newKey = GPMethods.bytesToHexString(mainKey);
		
		// A 12-byte key (24 hex characters) becomes its first 8 bytes, those 8 bytes again, then
		// its last 4 bytes, which is 40 hex characters in all. Keys of any other length are sent
		// as they are.
		if( mainKey != null && mainKey.length == 12){
			newKey = newKey.substring(0, 16) + newKey.substring(0, 16) +newKey.substring(16, 24);
		}
		
		return deviceManager.updateMainKey(newKey);
	}

	@Override
	public boolean updateRID(String RIDed) {
		return deviceManager.updateRID(RIDed);
	}

	@Override
	public boolean[] updateWorkingKey(String MWKindex, String workingKey,
			String macVectorKey) {
		// The delegate receives the device's flags as returned, even when they are null.
		boolean result[] = deviceManager.updateWorkKeys(MWKindex, workingKey, macVectorKey);
		if(delegate!=null){
			delegate.onUpdateWorkingKey(result);
		}
		return result;
	}

}
