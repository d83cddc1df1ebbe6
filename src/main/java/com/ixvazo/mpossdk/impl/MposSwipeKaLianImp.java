/*
 * Implements the MposSwipe operations for a Bluetooth card reader through a single shared
 * instance. Connect, search, stop and connection-loss calls go to the BluetoothManager2 singleton,
 * while card reading, PIN entry, MAC, key loading, clock, display, buzzer and firmware work go to
 * a shared DeviceCommand. Several operations check isConnected first and return null or false
 * without a link. Chip-card reading starts in swipeCard, which sets the device clock, asks the
 * device which path to take, and then calls doPbocProgress to build a TLV request, send it and map
 * the returned tags into a SwipeCardResponse. initM1Device must run before connectDevice, which
 * reads the address from the stored MposDevice.
 */
package com.ixvazo.mpossdk.impl;

import android.content.Context;

import com.ixvazo.mpossdk.MposSwipe;
import com.ixvazo.mpossdk.OnUpdateCallback;
import com.ixvazo.mpossdk.bluetooth.BluetoothManager2;
import com.ixvazo.mpossdk.bluetooth.ConnectListener;
import com.ixvazo.mpossdk.bluetooth.ConnectLostListener;
import com.ixvazo.mpossdk.bluetooth.MposDevice;
import com.ixvazo.mpossdk.bluetooth.SearchListener;
import com.ixvazo.mpossdk.device.DeviceCommand;
import com.ixvazo.mpossdk.exception.SDKException;
import com.ixvazo.mpossdk.model.CalMacResponse;
import com.ixvazo.mpossdk.model.DeviceInfo;
import com.ixvazo.mpossdk.model.InputPinResponse;
import com.ixvazo.mpossdk.model.SwipeCardResponse;
import com.ixvazo.mpossdk.model.TwiceAuthorResponse;
import com.ixvazo.mpossdk.util.Log;
import com.ixvazo.mpossdk.util.StringUtil;
import com.ixvazo.mpossdk.util.TlvUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MposSwipeKaLianImp implements MposSwipe {

	// DeviceCommand 実例1回だけ
	static DeviceCommand command = null;

	/**
	 * Null until initM1Device is called. connectDevice calls getAddress on it without a check.
	 */
	private MposDevice mDevice;
	/**
	 * Fixed slot numbers 1 to 4, set in the constructor. loadWorkKey uses the literal indexes 2, 3
	 * and 4 for PIN, MAC and TRACK rather than these fields.
	 */
	private final byte mKeyIndex;
	private final byte pinKeyIndex;
	private final byte macKeyIndex;
	private final byte dataKeyIndex;

	@Override
	public void initM1Device(MposDevice mDevice) {
		this.mDevice = mDevice;
	}

	/* DeviceCommand 実例1回だけ */
	static {
		command = DeviceCommand.getInstance();
	}

	/* DeviceCommand 実例1回だけ */
	private MposSwipeKaLianImp() {
		mKeyIndex = 1;
		pinKeyIndex = 2;
		macKeyIndex = 3;
		dataKeyIndex = 4;
		command = DeviceCommand.getInstance();
	}

	@Override
	public void connectDevice(Context context, ConnectListener listener) {
		// mDevice must already be set through initM1Device, or this throws NullPointerException.
		BluetoothManager2.getInstance().connect(context, mDevice.getAddress(), listener);
	}

	@Override
	public void searchDevices(Context context, SearchListener listerner) {
		BluetoothManager2.getInstance().startSearch(context, 12, listerner);
	}

	@Override
	public void stopSearch() {
		BluetoothManager2.getInstance().stopSearch();
	}

	@Override
	public void stopDevice() {
		BluetoothManager2.getInstance().disconnect();
	}

	@Override
	public void setLostListener(ConnectLostListener listener) {
		BluetoothManager2.getInstance().setLostListener(listener);
	}

	

	/**
	 * Created during class initialization, after the static block.
	 */
	private static MposSwipe swpie = new MposSwipeKaLianImp();
	public static MposSwipe getInstance() {
		return swpie;
	}


	/**
	 * MposSwipe.java Interface implement
	 *  START
	 ******************************************/
	@Override
	public boolean isConnected() {
		return BluetoothManager2.getInstance().isConnected();
	}

	@Override
	public DeviceInfo getDeviceInfo() throws SDKException {
		// Returns null rather than throwing when there is no link.
		return this.isConnected() 
				? command.getDeviceInfo() 
				: null;
	}

	@Override
	public SwipeCardResponse swipeCard(int cardSlot, String transData, String timeout) throws SDKException, UnsupportedEncodingException {
		
		if(!this.isConnected())
			return null;
		// The pattern always gives 14 characters, which passes the length check in setTime.
		this.setTime(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		
		// The reply bytes are turned into hex text and parsed as a decimal integer. A one-byte
		// reply 0x01 gives "01", which is 1, and 0x02 gives 2. A byte such as 0x0A gives text with
		// a letter, which fails to parse, so the method returns null.
		byte[] resp = command.sendCustom((byte)0x03, (byte)cardSlot, timeout.getBytes("GBK"), (byte)0x01).getData();
		int replyCode;
		try {
			replyCode = Integer.valueOf(StringUtil.byte2HexStr(resp));
		} catch (NumberFormatException e) {
			return null;
		}
		switch (replyCode) {
		// Reply 1: read the card with DeviceCommand.swipeCard. An IC result is redone through
		// doPbocProgress, and any other card type is returned as is.
		case 0x01:
			SwipeCardResponse respCard = DeviceCommand.getInstance().swipeCard(cardSlot, (byte)0xff, (byte)0x06, new byte[10], (byte)0x01, (byte)0x04, null, new byte[8], new byte[12], (byte)0x00, null);
			if (SwipeCardResponse.CardType.IC == respCard.getCardType()) {
				return doPbocProgress(cardSlot, transData);
			}
			return respCard;
		case 0x02:
			return doPbocProgress(cardSlot, transData);
		default:
			return null;
		}
	}

	 // ソフト面でPBOC操作実現
	private SwipeCardResponse doPbocProgress(int cardSlot, String transData) throws SDKException {

		// With no transData, 9F02 (amount) is twelve zeros and 9C (transaction type) is "31".
		// Otherwise 9C is "00" and transData is sent as the amount unchanged.
		Map<String,String> tlvMap = new HashMap<String,String>();

		if(transData == null) {
			tlvMap.put("9F02", "000000000000");
			tlvMap.put("9C", "31");
		}else {
			tlvMap.put("9C", "00");
			tlvMap.put("9F02", transData);
		}

		// doQpbocProgress sends the same DF35, DF71, DF73 and DF70 values. DF72 is "01" here and
		// "00" there, and DF7C here is fixed at "01".
		tlvMap.put("DF7C", "01");
		tlvMap.put("DF35", "9F418A9F4082849A9B9C91959F5D9F63DF75DF76DF779F749F77DF7C9F789F79DF799F069F039F024F9F09579F12509F109F1E9F1A5A9F275F2A9F269F215F249F349F35DF31DF329F36DF339F37DF3472DF36719F335F349F39");
		tlvMap.put("DF71", "06");
		tlvMap.put("DF72", "01");
		tlvMap.put("DF73", "00");
		tlvMap.put("DF70", "00");

		 byte[] pbocTlv = TlvUtil.mapToTlv(tlvMap);

		 // The reply is parsed into a map from tag to hex value.
		 byte[] respData = DeviceCommand.getInstance().queryCustom(cardSlot, pbocTlv);

		 SwipeCardResponse swipeCardResponse = new SwipeCardResponse();

		Map<String, String> swipeRespTlvMap = TlvUtil.tlvToMap(respData);

		for (Map.Entry<String, String> value : swipeRespTlvMap.entrySet()) {}
		String executeResult =swipeRespTlvMap.get("DF75");

		String pan =swipeRespTlvMap.get("5A");
		String cardSeqNumber =swipeRespTlvMap.get("5F34");
		String track2 =swipeRespTlvMap.get("57");
		// Track 2 is replaced by the text of its decoded bytes through StringUtil.byteToStr.
		if(track2 != null ) track2 = StringUtil.byteToStr(StringUtil.hexStr2Bytes(track2));

		//下位クエリデータ
		 Map<String, String> IcParmTlvMap = new HashMap<String, String>();
		 // Copies twenty tags from the reply. They are re-encoded as TLV and returned hex-encoded
		 // as icParams.
		 IcParmTlvMap.put("9F26", swipeRespTlvMap.get("9F26"));
		 IcParmTlvMap.put("9F27", swipeRespTlvMap.get("9F27"));
		 IcParmTlvMap.put("9F10", swipeRespTlvMap.get("9F10"));
		 IcParmTlvMap.put("9F37", swipeRespTlvMap.get("9F37"));
		 IcParmTlvMap.put("9F36", swipeRespTlvMap.get("9F36"));
		 IcParmTlvMap.put("95", swipeRespTlvMap.get("95"));
		 IcParmTlvMap.put("9A", swipeRespTlvMap.get("9A"));
		 IcParmTlvMap.put("9C", swipeRespTlvMap.get("9C"));
		 IcParmTlvMap.put("9F02", swipeRespTlvMap.get("9F02"));
		 IcParmTlvMap.put("5F2A", swipeRespTlvMap.get("5F2A"));
		 IcParmTlvMap.put("82", swipeRespTlvMap.get("82"));
		 IcParmTlvMap.put("9F1A", swipeRespTlvMap.get("9F1A"));
		 IcParmTlvMap.put("9F03", swipeRespTlvMap.get("9F03"));
		 IcParmTlvMap.put("9F33", swipeRespTlvMap.get("9F33"));
		 IcParmTlvMap.put("9F34", swipeRespTlvMap.get("9F34"));
		 IcParmTlvMap.put("9F35", swipeRespTlvMap.get("9F35"));
		 IcParmTlvMap.put("9F1E", swipeRespTlvMap.get("9F1E"));
		 IcParmTlvMap.put("84", swipeRespTlvMap.get("84"));
		 IcParmTlvMap.put("9F09", swipeRespTlvMap.get("9F09"));
		 IcParmTlvMap.put("9F41", swipeRespTlvMap.get("9F41"));

		// Only a DF75 of "03" (any case) yields a response; other values give null. If DF75 is
		// missing, executeResult is null and this comparison throws NullPointerException.
		if(executeResult.equalsIgnoreCase("03")) {

			String encryptedIcParams = swipeRespTlvMap.get("DF78");
			byte[] unencryptedIcParams = TlvUtil.mapToTlv(IcParmTlvMap);
			// The reply's DF35 value is itself parsed as TLV, and its tag 57 becomes the
			// unencrypted track 2.
			String unencryptedTrack2 = TlvUtil.tlvToMap(swipeRespTlvMap.get("DF35")).get("57");
			String expire = null;

			// 有効期限は "D" の後の4桁
			if(unencryptedTrack2 != null) {
				// For "1234D5678...", index is 4 and expire is "5678". Fewer than four characters
				// after D throws StringIndexOutOfBoundsException.
				int index = unencryptedTrack2.indexOf("D");
				if (index != -1) expire = unencryptedTrack2.substring(index + 1, index + 5);
			}

			swipeCardResponse.setEncryptedIcParams(encryptedIcParams);
			swipeCardResponse.setUnencryptedTrack2Data(unencryptedTrack2);
			swipeCardResponse.setTwoTrack(track2);
		 	swipeCardResponse.setCarSeq(cardSeqNumber);
			swipeCardResponse.setCardType(SwipeCardResponse.CardType.IC);
			swipeCardResponse.setExpiryDate(expire);
			// Only the replace belongs to the if, so setPan always runs, with null when 5A is
			// absent. "1234F" becomes "1234".
			if(pan != null) pan = pan.replace("F", ""); swipeCardResponse.setPan(pan);
			swipeCardResponse.setIcParams(StringUtil.byte2HexStr(unencryptedIcParams));

			return swipeCardResponse;
		}else
			return null;
	}

	/**
	 * Has no connection check. It continues only when the first reply byte is 0x04; an empty reply
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public SwipeCardResponse doQpbocProgress(EcashTransType ecashTransType,String transData ,int cardSlot , String timeout) throws SDKException, UnsupportedEncodingException {

		byte[] resp = command.sendCustom((byte)0x04, (byte)cardSlot, timeout.getBytes("GBK"), (byte)0x01).getData();

		if(resp[0] == 0x04) {
			Map<String ,String> tlvMap = new HashMap<String ,String>();

			tlvMap.put("9F02", transData);

			// transData is parsed as a decimal int. "000000010000" is 10000, so 9C is "00", while
			// all zeros gives "31". Null, or a value above 2147483647 such as "999999999999",
			// throws NumberFormatException.
			if(Integer.valueOf(transData) == 0) 	tlvMap.put("9C", "31");
			else 						tlvMap.put("9C", "00");

			// Only SALE and BALANCE set DF7C; any other constant leaves DF7C out of the request.
			switch (ecashTransType) {
				case SALE : tlvMap.put("DF7C", "0b"); break;
				case BALANCE : tlvMap.put("DF7C", "25"); break;
			}

			tlvMap.put("DF35", "9F418A9F4082849A9B9C91959F5D9F63DF75DF76DF779F749F77DF7C9F789F79DF799F069F039F024F9F09579F12509F109F1E9F1A5A9F275F2A9F269F215F249F349F35DF31DF329F36DF339F37DF3472DF36719F335F349F39");
			tlvMap.put("DF71", "06");
			tlvMap.put("DF72", "00");
			tlvMap.put("DF73", "00");
			tlvMap.put("DF70", "00");

			byte[] pbocTlv = TlvUtil.mapToTlv(tlvMap);

			// Unlike doPbocProgress, the request goes through queryKeyStatus and carries no card
			// slot.
			byte[] respData = DeviceCommand.getInstance().queryKeyStatus(pbocTlv);

			SwipeCardResponse swipeCardResponse = new SwipeCardResponse();

			Map<String, String> swipeRespTlvMap = TlvUtil.tlvToMap(respData);

			for (Map.Entry<String, String> value : swipeRespTlvMap.entrySet()) {}
			String executeResult =swipeRespTlvMap.get("DF75");




			 String pan =swipeRespTlvMap.get("5A");
			 String cardSeqNumber =swipeRespTlvMap.get("5F34");
			 String track2 =swipeRespTlvMap.get("57");
			 if(track2 != null ) track2 = StringUtil.byteToStr(StringUtil.hexStr2Bytes(track2));
			 String unencryptedTrack2 = null;
			 String expire = null;

			// 下位クエリデータ
			Map<String, String> IcParmTlvMap = new HashMap<String, String>();
			IcParmTlvMap.put("9F26", swipeRespTlvMap.get("9F26"));
			IcParmTlvMap.put("9F27", swipeRespTlvMap.get("9F27"));
			IcParmTlvMap.put("9F10", swipeRespTlvMap.get("9F10"));
			IcParmTlvMap.put("9F37", swipeRespTlvMap.get("9F37"));
			IcParmTlvMap.put("9F36", swipeRespTlvMap.get("9F36"));
			IcParmTlvMap.put("95", swipeRespTlvMap.get("95"));
			IcParmTlvMap.put("9A", swipeRespTlvMap.get("9A"));
			IcParmTlvMap.put("9C", swipeRespTlvMap.get("9C"));
			IcParmTlvMap.put("9F02", swipeRespTlvMap.get("9F02"));
			IcParmTlvMap.put("5F2A", swipeRespTlvMap.get("5F2A"));
			IcParmTlvMap.put("82", swipeRespTlvMap.get("82"));
			IcParmTlvMap.put("9F1A", swipeRespTlvMap.get("9F1A"));
			IcParmTlvMap.put("9F03", swipeRespTlvMap.get("9F03"));
			IcParmTlvMap.put("9F33", swipeRespTlvMap.get("9F33"));
			IcParmTlvMap.put("9F34", swipeRespTlvMap.get("9F34"));
			IcParmTlvMap.put("9F35", swipeRespTlvMap.get("9F35"));
			IcParmTlvMap.put("9F1E", swipeRespTlvMap.get("9F1E"));
			IcParmTlvMap.put("84", swipeRespTlvMap.get("84"));
			IcParmTlvMap.put("9F09", swipeRespTlvMap.get("9F09"));
			IcParmTlvMap.put("9F41", swipeRespTlvMap.get("9F41"));
			IcParmTlvMap.put("8A", swipeRespTlvMap.get("8A"));
			// Overwrites the 8A copied just above, so icParams always carries "3030" for 8A.
			IcParmTlvMap.put("8A", "3030");
			IcParmTlvMap.put("9F74", swipeRespTlvMap.get("9F74"));


			// The isEmpty guard skips parsing when DF35 is absent or empty, leaving PAN and expiry
			// from the other tags.
			if(!StringUtil.isEmpty(swipeRespTlvMap.get("DF35"))) unencryptedTrack2 = TlvUtil.tlvToMap(swipeRespTlvMap.get("DF35")).get("57");

			// "D" の前がPAN、後の4桁が有効期限
			if(unencryptedTrack2 != null) {
				int index = unencryptedTrack2.indexOf("D");
				// For "1234D5678...", pan becomes "1234" in place of tag 5A, and expire becomes
				// "5678".
				if (index != -1) {expire = unencryptedTrack2.substring(index + 1, index + 5); pan = unencryptedTrack2.substring(0, index);}
			}

			swipeCardResponse.setExtras(swipeRespTlvMap.get("9F5D"));
			swipeCardResponse.setTwoTrack(track2);

			// The sequence number is parsed as decimal and zero-padded to four digits, so "01"
			// becomes "0001". Non-decimal text throws NumberFormatException.
			if (cardSeqNumber!= null) swipeCardResponse.setCarSeq(String.format("%04d", Integer.valueOf(cardSeqNumber)));
			swipeCardResponse.setCardType(SwipeCardResponse.CardType.IC);

			swipeCardResponse.setExpiryDate(expire);
			swipeCardResponse.setPan(pan);

			byte[] unencryptedIcParams = TlvUtil.mapToTlv(IcParmTlvMap);
			swipeCardResponse.setIcParams(StringUtil.byte2HexStr(unencryptedIcParams));
			// Unlike doPbocProgress, the response is returned whatever DF75 holds, and the result
			// is stored for the caller.
			swipeCardResponse.setExecuteResult(executeResult);
			return swipeCardResponse;
		}
		return null;
	}

	public InputPinResponse inputPinWithPanHash(int tdesFlag, String pan, String timeout)throws SDKException, UnsupportedEncodingException {

		if(!this.isConnected()){
			return null;
		}

		// Ten 'F' bytes are passed as the PIN block buffer; inputPinWithPan does the same.
		byte[] pinBlockBuf = new byte[10];
		Arrays.fill(pinBlockBuf, (byte)'F');

		// pan must be hex text here. The byte after 0x00 is 0x01, where inputPinWithPan passes
		// 0x00 with its padded buffer.
		return DeviceCommand.getInstance().inputPin(
				(byte)0x02, (byte)0x00,
				(byte)0x01, StringUtil.hexStr2Bytes(pan),
				null, (byte)0x06, pinBlockBuf,
				(byte)0x01, (byte)tdesFlag,
				timeout.getBytes("GBK"));
	}

	@Override
	public InputPinResponse inputPinWithPan(int tdesFlag, String pan, String timeout) throws SDKException, UnsupportedEncodingException {
		if(!this.isConnected()){
			return null;
		}

		// "1234F" becomes "1234". Its GBK bytes 0x31 0x32 0x33 0x34 fill the start of a 20-byte
		// buffer, and the rest stays 0xFF. A PAN longer than 20 characters makes arraycopy throw.
		pan = pan.replace("F", "");
		String temp = StringUtil.byte2HexStr(pan.getBytes("GBK"));

		byte[] pinBlockBuf = new byte[10];
		Arrays.fill(pinBlockBuf, (byte)'F');

		byte[] panLen = new byte[20];
		Arrays.fill(panLen, (byte)0xFF);
		System.arraycopy(StringUtil.hexStr2Bytes(temp), 0, panLen, 0, StringUtil.hexStr2Bytes(temp).length);

		return DeviceCommand.getInstance().inputPin(
				(byte)0x02, (byte)0x00,
				(byte)0x0, panLen,
				null, (byte)0x06, pinBlockBuf,
				(byte)0x01, (byte)tdesFlag,
				timeout.getBytes("GBK"));
	}

	@Override
	public CalMacResponse calMac(String inData) throws SDKException {
		// inData must be hex text; it is converted to bytes before sending.
		return this.isConnected()
				? command.calculateMac(
						(byte)0x03,
						(byte)0x00,
						(byte)0x02,
						(byte)0x03,
						StringUtil.hexStr2Bytes(inData),
						null)
					: null;
	}

	@Override
	public boolean loadWorkKey(WorkType wenum, byte[] keyData, byte[] kcv) throws SDKException {

		if(!this.isConnected()){  return false; }

		// PIN maps to group 2 / index 2, MAC to 3 / 3 and TRACK to 1 / 4. Any other type sends
		// group 0 / index 0. A null wenum throws NullPointerException at the switch.
		int keyGroup = 0 , keyIndex = 0;
		switch (wenum) {
			case PIN:
				keyGroup = 2 ; keyIndex = 2; break;
			case MAC:
				keyGroup = 3 ; keyIndex = 3; break;
			case TRACK:
				keyGroup =1 ; keyIndex = 4; break;
			default:
				break;
		}

		byte[] xorBytes = command.sendDataBlock((byte)keyGroup, (byte)0x01, (byte)keyIndex, keyData);
		byte[] requestKcv = new byte[4];
		// The first four reply bytes are the check value. A reply shorter than four bytes throws,
		// and kcv must be exactly those four bytes for true.
		System.arraycopy(xorBytes, 0, requestKcv, 0, requestKcv.length);
		return Arrays.equals(requestKcv, kcv);
	}

	@Override
	public boolean reset() throws SDKException {
		if(!this.isConnected()) return false;
		return command.reboot();
	}

	@Override
	public TwiceAuthorResponse twiceAuthorization(String icStatus, String outTlv) throws SDKException{
		Map<String,String> tlvMap = null;

		if(!this.isConnected()){
			return null;
		}

		tlvMap = TlvUtil.tlvToMap(outTlv);

		// 8A is added only when outTlv lacks it. It is the hex of icStatus's GBK bytes, so "00"
		// gives "3030". An encoding failure is printed and 8A stays absent.
		if(!tlvMap.containsKey("8A"))
			try {
				tlvMap.put("8A", StringUtil.byte2HexStr(icStatus.getBytes("GBK")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

		byte[] respData = command.queryKeyInfo(TlvUtil.mapToTlv(tlvMap));

		TwiceAuthorResponse response = new TwiceAuthorResponse();

		 Map<String, String> swipeRespTlvMap = TlvUtil.tlvToMap(respData);
		 // DF75 becomes the status. Seven tags from the reply are re-encoded as the TLV string.
		 String executeResult =swipeRespTlvMap.get("DF75");
		 Map<String, String> IcParmTlvMap = new HashMap<String, String>();
		 IcParmTlvMap.put("9B", swipeRespTlvMap.get("9B"));
		 IcParmTlvMap.put("DF31", swipeRespTlvMap.get("DF31"));
		 IcParmTlvMap.put("50", swipeRespTlvMap.get("50"));
		 IcParmTlvMap.put("9F26", swipeRespTlvMap.get("9F26"));
		 IcParmTlvMap.put("9F36", swipeRespTlvMap.get("9F36"));
		 IcParmTlvMap.put("9F37", swipeRespTlvMap.get("9F37"));
		 IcParmTlvMap.put("95", swipeRespTlvMap.get("95"));
		 response.setStatus(executeResult);
		 response.setTlv(TlvUtil.mapToTlvStr(IcParmTlvMap));
		 return response;
	}

	@Override
	public boolean updateAID(int dataLen, String data) throws SDKException {
		byte[] keyData = null;

		// dataLen 2 sends data parsed from hex. Any other value sends null data, and dataLen
		// itself is passed on as the byte argument.
		if(dataLen == 1);
		else if(dataLen == 2) {
				keyData = StringUtil.hexStr2Bytes(data);
		}

		return command.loadWorkKey((byte)dataLen, keyData);
	}

	@Override
	public boolean updateRID(int dataLen, String data) throws SDKException {
		byte[] keyData = null;
		// Same rule as updateAID, but the data goes to loadMasterKey.
		if(dataLen == 1);
		else if(dataLen == 2)
			keyData = StringUtil.hexStr2Bytes(data);

		return command.loadMasterKey((byte)dataLen, keyData);
	}

	@Override
	public String getTime() throws SDKException {
		// Has no connection check. The reply bytes of readFirmwareInfo are returned as text.
		return	StringUtil.byteToStr(command.readFirmwareInfo());
	}

	@Override
	public boolean setTime(String time) throws SDKException, UnsupportedEncodingException {

		// Any time that is not exactly 14 characters, including null, throws SDKException with
		// code "02".
		if(time == null || time.length() != 14){
			throw new SDKException("02");
		}

		return command.writeFirmware(time.getBytes("GBK"));
	}

	@Override
	public boolean displayString(int rowNumbe, int lineNumber, int dataLen, String data) throws SDKException {

		// The three commands run in order, and the first false stops the sequence. setLimits gets
		// lineNumber and dataLen, and setMerchantName gets rowNumbe and data.
		boolean resp = command.sendMerchantCommand();
		if(!resp)
			return false;
		resp = command.setLimits(lineNumber, dataLen);
		if(!resp)
			return false;
		resp = command.setMerchantName(rowNumbe, data);
		return resp;
	}

	public boolean getScreenProperty() throws SDKException {
		// Returns true unless getLimits throws; the limits are only logged as hex.
		boolean resp = true;
		byte[] data ;
		data = command.getLimits();
		Log.d("", ""+StringUtil.byte2HexStr(data));

		return resp;
	}

	@Override
	public void updateApp(InputStream input, OnUpdateCallback listener) {
		// Progress and result go to the listener. There is no connection check.
		command.updateFirmware(input, listener);
	}

	@Override
	public void updateAppFile(InputStream iSteam, byte keyIndex, OnUpdateCallback  callback) {
		command.updateFirmwareWithType(iSteam, keyIndex, callback);
	}

	@Override
	public boolean useBuzzer(short onTime, short offTime, short playTimes, short idleTime)
			throws SDKException {
		// Each short becomes a two-byte array through StringUtil before the four are sent
		// together.
		byte[] onTimes = StringUtil.shortToByteArrayTwo(onTime);
		byte[] offTimes = StringUtil.shortToByteArrayTwo(offTime);
		byte[] playTimesArray = StringUtil.shortToByteArrayTwo(playTimes);
		byte[] idleTimes = StringUtil.shortToByteArrayTwo(idleTime);
		return command.writeKeyBlock(onTimes, offTimes, playTimesArray, idleTimes);
	}

	@Override
	public boolean endPBOC() throws SDKException {
		// command is static, so this reaches the same shared DeviceCommand as every other method.
		return this.command.clearKeys();
	}
}
