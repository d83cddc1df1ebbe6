/*
 * Drives three card-terminal operations (confirming a transaction, getting an encrypted PIN block
 * and reading a card) by taking a command template from the CommandSet, patching its header bytes,
 * appending arguments and exchanging the result through transcommand. Each public override only
 * wraps a private worker with trace logs. The worker checks the connection, builds the bytes,
 * reads the two trailing status bytes of the reply and returns a boolean or a string map. Most
 * failures also go out as INTENT_ERROR broadcasts through the Context given to the constructor.
 * Calls share state: the static isCancel flag picks the failure code after a pause, and the
 * swipe-card P2 in TYDeviceParams is set by a card-less swipe reply and changed again by later
 * confirm and swipe calls.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.command.CommandSet;
import com.cylalix.device.DeviceType;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.device.utils.TLV;
import com.cylalix.device.utils.TLVParser;

import java.util.HashMap;
import java.util.Locale;

public class DeviceTotalAbility extends AbsDeviceTotalAbility {

	public static final int SLEEP_TIME = 300;

	private String tag = DeviceTotalAbility.class.getSimpleName();
	/**
	 * Context kept from the constructor; sendBroadCast is its only user, so every error Intent in
	 * this class goes through it.
	 */
	private Context mContext;
	/**
	 * Cancel flag shared by all instances and callers. fetchEncPinblock and readSwipeCard clear it
	 * on entry and again after a failed exchange, and read it only after the 300 ms pause. So a
	 * cancel counts only if the flag is set between the start of a call and the end of that pause.
	 */
	public static boolean isCancel = false;

	/**
	 * Passes the command set and context to the base class and keeps the context here for
	 * broadcasts.
	 */
	public DeviceTotalAbility(CommandSet cmdProvider, Context context) {
		super(cmdProvider, context);
		mContext = context;
	}

	@Override
	public boolean confirmTransaction(String... msg) {
		// The result comes straight from doConfirmTransaction. True means the device answered with
		// status 90 00; false covers every failure, which that method has already logged and, in
		// most cases, broadcast.
		CustomLog.recordTrace(tag,"confirmTransaction invoked");
		boolean result = false;
		result = doConfirmTransaction(msg);
		CustomLog.d(tag,"result:" + result);
		CustomLog.recordTrace(tag,"confirmTransaction invoked over");
		return result;
	}

	@Override
	public HashMap<String, String> getEncPinblock(String pin, byte encryptMode,
			Object... otherParam) {
		CustomLog.recordTrace(tag,"getEncPinblock invoked");
		HashMap<String, String> result = null;
		// The map comes straight from fetchEncPinblock. It is null when the device is not
		// connected or a parameter is rejected; otherwise its pinErrorCode is 9000 on success or a
		// failure code.
		result = fetchEncPinblock(pin, encryptMode, otherParam);
		CustomLog.d(tag,"result:" + result);
		CustomLog.recordTrace(tag,"getEncPinblock invoked over");
		return result;
	}

	@Override
	public HashMap<String, String> swipeCard(String stringAmount,
			String stringTime, byte tradeType, byte processType, Object... otherParam) {
		CustomLog.recordTrace(tag,"swipeCard invoked");
		HashMap<String, String> result = null;
		// The result comes straight from readSwipeCard. It is null for no connection or rejected
		// optional parameters; otherwise its errorCode tells the outcome.
		result = readSwipeCard(stringAmount, stringTime, tradeType,
				processType, otherParam);
		CustomLog.d(tag,"result:" + result);
		CustomLog.recordTrace(tag,"swipeCard invoked over");
		return result;
	}

	/**
	 * send out confirm transaction command
	 * 
	 * @param msg (optional)
	 *            transaction message, at most 10 characters
	 */
	private boolean doConfirmTransaction(String... msg) {
		// Returns true only when the exchange yields at least two bytes ending in 90 00. A
		// disconnected device gives false with only a log entry, while a bad message, a non-90 00
		// status, a -3 result and an exception also send an ERROR_CONFIRMTRANSACTION broadcast.
		boolean isSuccess = false;

		try {
			LogManager.printLog("d", tag, "prepare to confirm transaction");

			if (!isDeviceConnected()) {
				CustomLog.e(tag,"no connection avaliable");
			} else {
				// The template comes from the CommandSet under CONFIRM_TRANSACTION. When a message
				// is given, only its first five bytes are copied, so the template must be at least
				// five bytes long.
				byte[] cmdArr = GPMethods
						.str2bytes(cmdProvider.getCommand("CONFIRM_TRANSACTION"));

				byte[] realCmdArr = null;
				// process optional data
				if (msg != null && msg.length > 0) {
					LogManager.printLog("d", tag, "confirm transaction message is " + msg[0]);
					StringBuffer argB = new StringBuffer();
					// A null message or one longer than 10 characters is rejected before anything
					// is sent. The message is encoded as GBK, so 10 characters can become more
					// than 10 bytes, for example when characters take two bytes each.
					if (msg[0] != null && msg[0].length() <= 10) {
						argB.append(str2HexStr(msg[0]));
					} else {
						CustomLog.e(tag, "message length is not consistent with format");
						LogManager.printLog("d", tag, "message length is not consistent with format");
						sendBroadCast("ERROR_CONFIRMTRANSACTION", "parameter wrong");
						return isSuccess;
					}
					// The buffer is the template length plus the message bytes. For example, a
					// 5-byte template and the message "OK" (hex 4F4B) give 7 bytes. Past the five
					// copied header bytes, only the message bytes are filled in.
					realCmdArr = new byte[cmdArr.length + argB.length() / 2];
					CustomLog.e(tag,"message:" + argB.toString());
					System.arraycopy(cmdArr, 0, realCmdArr, 0, 5);
					if (argB.length() > 0 && argB.length() % 2 == 0) {
						byte[] mByte = GPMethods.str2bytes(argB.toString());
						System.arraycopy(mByte, 0, realCmdArr, 5, mByte.length);
						// Byte 3 becomes 1 to mark that a message follows, and byte 4 holds its
						// byte count, 2 for "OK".
						realCmdArr[3] = (byte) 1;
						realCmdArr[4] = (byte) mByte.length;
					} else if (argB.length() == 0) {
						// An empty string message sends the header with byte 3 set to 2 and no
						// message bytes.
						realCmdArr[3] = (byte) 2;
					}
				} else {
					// With no message at all, the template goes out unchanged.
					realCmdArr = cmdArr;
				}
				// The reply buffer holds 300 bytes. transcommand's return is used as the reply
				// length: values below 2 mean failure and -3 means a timeout.
				byte[] respBuf = new byte[300];
				int ret = transcommand(realCmdArr,realCmdArr.length, respBuf, 3000);
				// This runs whether or not the exchange worked. A swipe-card P2 left at 66 (0x42)
				// or 68 (0x44) by a card-less readSwipeCard reply is moved to 0x87, which
				// readSwipeCard then puts in byte 3 of its next command.
				if(TYDeviceParams.getSwipeCardP2() == (byte) 66||
						TYDeviceParams.getSwipeCardP2() == (byte) 68) {
					TYDeviceParams.setSwipeCardP2((byte) 0x87);
				}

				// Fewer than two bytes means there is no status word. Only -3 is broadcast as a
				// timeout; other short or negative results are just logged.
				if (ret < 2) {
					LogManager.printLog("d", tag, "order interaction failed ret is " + ret);
					CustomLog.e(tag,"order interaction failed");

					if(ret == -3){
						CustomLog.d(tag,"command interaction timeout!");
						sendBroadCast("ERROR_CONFIRMTRANSACTION","interaction timeout");
					}

				} else {
					// The last two reply bytes are the status. 90 00 is success, and any other
					// pair is broadcast as its hex text.
					if (respBuf[ret - 2] == (byte)0x90 && respBuf[ret - 1] == (byte)0x00) {
						CustomLog.i(tag,"operation executed success.");
						LogManager.printLog("d", tag, "operation executed success.");
						isSuccess = true;
					} else {
						LogManager.printLog("d", tag, "confirm transaction error code is " + 
								GPMethods.bytesToHexString(new byte[] {respBuf[ret - 2], respBuf[ret - 1]}));
						sendBroadCast("ERROR_CONFIRMTRANSACTION",
								GPMethods.bytesToHexString(new byte[]{respBuf[ret - 2], respBuf[ret - 1]}));
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends as false with an execute error broadcast.
			LogManager.printLog("d", tag, "error occurs trying to confirm transaction");
			CustomLog.e(tag,"error occurs trying to confirm transaction");
			e.printStackTrace();
			sendBroadCast("ERROR_CONFIRMTRANSACTION", "execute error");
		}

		return isSuccess;
	}

	/**
	 * @description fetch encrypted pin block
	 * @param pin pin data, 16 hex characters
     *
	 * @param encryptMode
	 *            encryption mode, 0x00 or 0x01
	 * @param otherParam
	 *            optional parameters
	 *            for AudioDevice,needn't to pass parameter;
	 *            for BTDevice,the parameter order will be 
	 *            input pin timeout, input random no
	 * @return the HashMap of returned parameters
	 */
	private HashMap<String, String> fetchEncPinblock(String pin,
			byte encryptMode, Object... otherParam) {
		// Builds one PIN command whose form depends on getDeviceType. AUDIO_DEVICE needs a
		// 16-character pin appended after the whole template. BT_DEVICE picks one of two templates
		// and appends the pin block, a timeout byte and a random value as TYDeviceParams
		// configures. The map is seeded first, so a connected device of any other type gets the
		// seeded map back with no exchange.
		HashMap<String, String> result = new HashMap<>();
		// Clears any earlier cancel so that only a cancel raised during this call can change the
		// failure code below.
		isCancel = false;
		try {
			LogManager.printLog("d", tag, "prepare to get enc pinblock");
			// The pin itself is never logged; the log shows only whether it was null.
			LogManager.printLog("d", tag, "get enc pinblock pin is " + (pin == null ? null : "****"));
			LogManager.printLog("d", tag, "get enc pinblock mode is " + GPMethods.bytesToHexString(new byte[] {encryptMode}));

			// check pre-conditions
			if (!isDeviceConnected()) {
				CustomLog.e(tag,"failed:no connection avaliable");
				LogManager.printLog("d", tag, "failed:no connection avaliable");
				sendBroadCast("ERROR_GETENCPINBLOCK","no device connect");
				result = null;
			} else {
				// Defaults so every key exists in the returned map. Later steps overwrite only the
				// keys they learn.
				result.put("encPinblock","");
				result.put("generalRandom", "");
				result.put("pinErrorCode","9000");

				if (getDeviceType() == DeviceType.AUDIO_DEVICE) {
					// check pin and conclude pin encryption mode
					if (pin == null || pin.trim().length() == 0) {
						CustomLog.e(tag,"failed:no pin input detected");
						sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
						result = null;
					}else if(pin.trim().length() == 16){
						// A mode other than 0x00 or 0x01 is only logged; it is still written into
						// the command.
						if (encryptMode == (byte) 0x00) {
							CustomLog.i(tag,"style:encryption with pin");
						} else if (encryptMode == (byte) 0x01) {
							CustomLog.i(tag,"style:encryption without pin");
						} else {
							CustomLog.e(tag,"unknown encryption mode,currently only support 0x00 and 0x01");
						}
						
						// concatenate raw cmd
						byte[] rawCmd = GPMethods.str2bytes(pin);
						byte[] cmdArr = GPMethods.str2bytes(cmdProvider.getCommand("INPUT_AUDIOPIN"));

						// In both device branches, byte 2 of the template carries the encryption
						// mode.
						cmdArr[2] = encryptMode;
						byte[] realCmdArr = new byte[cmdArr.length + rawCmd.length];
						System.arraycopy(cmdArr, 0, realCmdArr, 0, cmdArr.length);
						System.arraycopy(rawCmd, 0, realCmdArr, cmdArr.length, rawCmd.length);

						byte[] respBuf = new byte[300];
						CustomLog.i(tag,"prepare to get audio pin");
						int ret = transcommand(realCmdArr,realCmdArr.length, respBuf, 3000);
						// On the audio path a failed exchange always reports 0021, with no pause
						// and no cancel check, unlike the BT path below.
						if (ret < 2) {
							CustomLog.e(tag,"failed fetching pinblock");

							if(ret == -3){
								CustomLog.d(tag,"command interaction timeout!");
								sendBroadCast("ERROR_GETENCPINBLOCK","interaction timeout");
							}

							result.put("pinErrorCode", "0021");
						} else {
							if (respBuf[ret - 2] == (byte)0x90 && respBuf[ret - 1] == (byte)0x00) {
								// Everything before the two status bytes is the encrypted pin
								// block. For example, a 10-byte reply gives 8 bytes, written as 16
								// hex characters.
								String enPinblock = Utils.bytesToHexString(respBuf, ret - 2);
								if (enPinblock == null
										|| enPinblock.trim().length() == 0) {
									enPinblock = "";
								}
								CustomLog.i(tag,"encPinblock:" + enPinblock);
								result.put("encPinblock", enPinblock);
							} else {
								result.put("pinErrorCode", GPMethods.bytesToHexString(
										new byte[]{respBuf[ret - 2], respBuf[ret - 1]}));
								sendBroadCast("ERROR_GETENCPINBLOCK",
										GPMethods.bytesToHexString(new byte[]{respBuf[ret - 2],respBuf[ret - 1]}));
							}
						}
					} else {
						// A non-blank pin of the wrong length ends here with null and no
						// broadcast.
						CustomLog.e(tag,"failed:length error");
						result = null;
					}
				} else if (getDeviceType() == DeviceType.BT_DEVICE) {
					byte[] cmdArr = null;
					// first:choose the proper header according to the input pinblock
					if(pin == null || pin.trim().length() != 16){
						cmdArr = GPMethods.str2bytes(cmdProvider.getCommand("INPUT_PIN"));
					}else if(pin != null && pin.trim().length() == 16){
						cmdArr = GPMethods.str2bytes(cmdProvider.getCommand("GETPIN_WITHPINBLOCK"));
					}
					cmdArr[2] = encryptMode;

					if (encryptMode == (byte) 0x00) {
						CustomLog.i(tag,"style:encryption with pin");
					} else if (encryptMode == (byte) 0x01) {
						CustomLog.i(tag,"style:encryption without pin");
					} else {
						CustomLog.e(tag,"unknown encryption mode,currently only support 0x00 and 0x01");
					}
					
					// second:simply check optional parameters
					StringBuffer argB = new StringBuffer();
					// When used, the pin leads the argument string, ahead of the timeout and
					// random parts.
					if(pin != null && pin.trim().length() == 16){
						argB.append(pin);
					}
					
					// otherParam is read by position: the timeout Byte comes first when a timeout
					// length is configured, then the random value at the next index. With no
					// timeout configured, the random value is otherParam[0].
					if (otherParam != null && otherParam.length > 0) {
						// Index of the next optional parameter to read. It moves past the timeout
						// byte when one is taken, so the random value is read from the following
						// slot.
						int inputTimeoutFlag = 0;
						if(TYDeviceParams.getInputPinTimeoutLen() > 0){
							if(1 > otherParam.length){
								CustomLog.d(tag,"user didn't set input pin timeout");
								LogManager.printLog("d", tag, "user didn't set input pin timeout");
								
							}else if (otherParam[0] instanceof Byte) {
								LogManager.printLog("d", tag, "input pin other param is " + 
										GPMethods.bytesToHexString(new byte[]{((Byte)otherParam[0]).byteValue()}));
								// One timeout byte adds two hex characters to the argument string.
								argB.append(GPMethods.bytesToHexString(
										new byte[] { ((Byte) otherParam[0]).byteValue() }));
								CustomLog.d(tag,"detect input pin timeout input.");
								LogManager.printLog("d", tag, "detect input pin timeout input.");
								inputTimeoutFlag++;
							}else{
								CustomLog.d(tag,"input pin timeout formate error,only byte is permitted.");
								sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
								return null;
							}
						}
						if(TYDeviceParams.getInputPinRandomLen() > 0){
							String randomStr = null;
							// The random value may be a hex String or a byte[]. The String must
							// have an even length of exactly twice the configured random length;
							// the byte[] must be exactly that length. For example, with a
							// configured length of 8, a 16-character String or an 8-byte array
							// passes and anything else returns null with a broadcast.
							if (otherParam[inputTimeoutFlag] instanceof String) {
								randomStr = (String) otherParam[inputTimeoutFlag];
								LogManager.printLog("d", tag, "input pin string random is " + randomStr);
								if (randomStr.trim().length() % 2 != 0) {
									CustomLog.d(tag,"input invalid:input random number length error.");
									LogManager.printLog("d", tag, "input invalid:input random number length error.");
									sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
									return null;
								}else if(randomStr.trim().length() !=
										TYDeviceParams.getInputPinRandomLen() * 2){
									CustomLog.d(tag,"input invalid:input random number length not consistent with " +
											"cmd format");
									LogManager.printLog("d", tag, "input invalid:input random number length not " +
											"consistent with cmd format");
									sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
									return null;
								}
								argB.append(randomStr);
							}else if(otherParam[inputTimeoutFlag] instanceof byte[]){
								byte[] randomArr = (byte[]) otherParam[inputTimeoutFlag];
								LogManager.printLog("d", tag, "input pin byte random is " + GPMethods.bytesToHexString(randomArr));
								if(randomArr.length != TYDeviceParams.getInputPinRandomLen()){
									CustomLog.d(tag,"input invalid:input random number length not consistent with " +
											"cmd format");
									LogManager.printLog("d", tag, "input invalid:input random number length not " +
											"consistent with cmd format");
									sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
									return null;
								}
								argB.append(GPMethods.bytesToHexString(randomArr));
							}else{
								CustomLog.d(tag,"input random number formate error,only String and byte[] is permitted.");
								LogManager.printLog("d", tag, "input random number formate error,only String and byte[] is permitted.");
								sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
								return null;
							}
							CustomLog.d(tag,"detect valid random number input.");
							LogManager.printLog("d", tag, "detect valid random number input.");
							inputTimeoutFlag++;
						}
						
					}else if(TYDeviceParams.getInputPinTimeoutLen() + TYDeviceParams.getInputPinRandomLen() > 0){
						CustomLog.d(tag,"no random number or input pin timeout input detected.");
						LogManager.printLog("d", tag, "no random number or input pin timeout input detected.");
						sendBroadCast("ERROR_GETENCPINBLOCK","parameter wrong");
						return null;
					}
					
					// concatenate realCmdArr and send out 
					byte[] realCmdArr = new byte[argB.length()/2 + 5];
					System.arraycopy(cmdArr, 0, realCmdArr, 0, 5);
					if(argB.length() != 0 && argB.length() % 2 == 0){
						byte[] argBArr = GPMethods.str2bytes(argB.toString());
						realCmdArr[4] = (byte)argBArr.length;
						System.arraycopy(argBArr, 0, realCmdArr, 5, argBArr.length);
					}
					
					byte[] respBuf = new byte[300];
					int ret = transcommand(realCmdArr,realCmdArr.length, respBuf, 3000);
					if (ret < 2) {
						LogManager.printLog("d", tag, "failed fetching pinblock ret is " + ret);
						CustomLog.e(tag,"failed fetching pinblock");

						if(ret == -3){
							CustomLog.d(tag,"command interaction timeout!");
							sendBroadCast("ERROR_GETENCPINBLOCK",
									"interaction timeout");
						}

						// After a 300 ms pause isCancel is read: a cancel gives 0021 and any other
						// failure gives 0020. The flag is cleared either way.
						Thread.currentThread().sleep(300); //取消操作后，需要延时处理
						if(isCancel){
							result.put("pinErrorCode", "0021");
							isCancel =  false;
						}else{
							result.put("pinErrorCode", "0020");
							isCancel =  false;
						}
					} else {
						if (respBuf[ret - 2] == (byte) 0x90 && respBuf[ret - 1] == (byte) 0x00) {
							LogManager.printLog("d", tag, "get enc pinblock error code is 9000");
							result.put("pinErrorCode", "9000");

							// The payload before the status is uppercased. Its first 16 hex
							// characters (8 bytes) are the pin block and any rest is
							// generalRandom. For example, 12 payload bytes give a 16-character pin
							// block and 8 characters of generalRandom, while a non-empty payload
							// under 8 bytes leaves both empty.
							String respStr = Utils.bytesToHexString(respBuf, ret - 2);
							String enPinblock = "";
							String generalRandom = "";
							if (respStr == null || respStr.trim().length() == 0) {
								enPinblock = "";
							}else if(respStr.length() >= 16){
								respStr = respStr.toUpperCase(Locale.getDefault());
								enPinblock = respStr.substring(0, 16);
								CustomLog.i(tag,"encPinblock:" + enPinblock);
								LogManager.printLog("d", tag, "get enc Pinblock is " + enPinblock);
								if(respStr.length() >16){
									generalRandom = respStr.substring(16);
									CustomLog.i(tag,"generalRandom:" + generalRandom);
									LogManager.printLog("d", tag, "get general random is " + generalRandom);
								}
							}

							result.put("encPinblock", enPinblock);
							result.put("generalRandom", generalRandom);
						} else {
							// Any other status pair is stored as pinErrorCode and broadcast, while
							// encPinblock and generalRandom keep their empty defaults.
							result.put("pinErrorCode",
									GPMethods.bytesToHexString(new byte[] {respBuf[ret - 2], respBuf[ret - 1] }));
							LogManager.printLog("d", tag, "get enc pinblock error code is " + 
									GPMethods.bytesToHexString(new byte[] {respBuf[ret - 2], respBuf[ret - 1] }));
							sendBroadCast("ERROR_GETENCPINBLOCK",
									GPMethods.bytesToHexString(new byte[] {respBuf[ret - 2], respBuf[ret - 1] }));
						}
					}
				}
			}
		} catch (Exception e) {
			CustomLog.e(tag,"error occurs trying to get pinblock");
			LogManager.printLog("d", tag, "error occurs trying to get pinblock");
			e.printStackTrace();
			// An exception keeps whatever keys were already set and overrides pinErrorCode with
			// 0022.
			result.put("pinErrorCode", "0022");
			sendBroadCast("ERROR_GETENCPINBLOCK", "execute error");
		}

		return result;
	}

	/**
	 * Keeps only the last four characters for log output; for example, "6222021234567890" logs as
	 * "****7890". A value of four characters or fewer shows only "****", and null stays null.
	 */
	private String maskForLog(String value) {
		if (value == null) {
			return null;
		}
		if (value.length() <= 4) {
			return "****";
		}
		return "****" + value.substring(value.length() - 4);
	}

	/**
	 * Left-pads with zeros to the next multiple of 12 characters. For example, "100" gets 9 zeros
	 * and becomes "000000000100". A 12-character value is returned as is, and a 13-character one
	 * grows to 24. Only the first six converted bytes are used later, so the amount should fit in
	 * 12 characters.
	 */
	private String paddingLeft(String amt) {
		int length = 12;
		String result = "";
		int temp =  length - amt.length()%length;
		if(temp != 12){
			for (int i = 0 ; i < temp ; i++ ){
				result = result+"0";
			}
			result = result + amt;
			return  result;
		} else {
			return amt;
		}
	}

	/**
	 * @Description 读卡接口，读取磁条卡和IC卡信息
	 * @param amount 交易金额
	 * @param time 交易时间
	 * @param tradeType 交易类型
	 * @param processType 刷卡超时
	 * @param otherParam 可选参数：
	 *                   第一个参数:随机数，支持String 或者byte[]格式
	 *                   第二个参数:降级交易标识，byte格式
	 *                   第三个参数:刷卡P2标识，byte格式
	 * @return 读卡结果
	 */
	private HashMap<String, String> readSwipeCard(String amount, String time, byte tradeType, byte processType,Object ... otherParam) {
		// Builds a swipe-card command from a five-byte header, a fixed 14-byte block of amount,
		// time, trade type and process type, and optional random, downgrade and P2 parameters. It
		// sends the command and turns the reply into a map. Amount and time are converted before
		// the try block, so an exception there is not caught here.
		String amtStr = paddingLeft(String.valueOf(amount));
		byte[] amt = GPMethods.str2bytes(amtStr);
		byte[] timeByte = GPMethods.str2bytes(time);
		isCancel = false;
		HashMap<String, String> result = new HashMap<String, String>();

		try {
			LogManager.printLog("d", tag, "prepare to swipe card");
			LogManager.printLog("d", tag, "swipe card amount is " + amount);
			LogManager.printLog("d", tag, "swipe card time is " + time);
			LogManager.printLog("d", tag, "swipe card trade type is " + GPMethods.bytesToHexString(new byte[] {tradeType}));
			LogManager.printLog("d", tag, "swipe card timeout  is " + GPMethods.bytesToHexString(new byte[] {processType}));

			// check pre-conditions
			if (!isDeviceConnected()) {
				CustomLog.e(tag,"no connection avaliable");
				LogManager.printLog("d", tag, "swipe card no connection avaliable");
				sendBroadCast("ERROR_SWIPECARD","no device connect");
				result = null;
			} else {
				// build cmdArr
				byte[] cmdArr = GPMethods.str2bytes(cmdProvider.getCommand("SWIPE_CARD"));
				// Byte 3 starts as the stored swipe-card P2, which earlier calls to this method
				// and to doConfirmTransaction may have changed.
				cmdArr[3] = TYDeviceParams.getSwipeCardP2();

				// The fixed block holds the amount in bytes 0 to 5, the time in bytes 6 to 11, the
				// trade type in byte 12 and the process type in byte 13. Amount and time must each
				// convert to at least six bytes, or the copy throws and the call ends with
				// errorCode 0012.
				byte[] prefix = new byte[14];
				System.arraycopy(amt, 0, prefix , 0, 6);
				System.arraycopy(timeByte, 0, prefix, 6, 6);
				prefix[12] = tradeType;
				prefix[13] = processType;
				// build optional parameters
				StringBuffer argB = new StringBuffer();
				if (otherParam != null && otherParam.length > 0) {
					String randomStr = null;
					int otherParamFlag = 0;
					// Optional parameters are read by position. The random value comes first if a
					// random length is configured, then the downgrade Byte if a downgrade length
					// is configured, and any parameter left after those is a P2 Byte.
					if(TYDeviceParams.getSwipeCardRandomLen() > 0){
						if (otherParam[otherParamFlag] instanceof String) {
							randomStr = ((String) otherParam[otherParamFlag]);
							LogManager.printLog("d", tag, "swipe card random is " + randomStr);
							if (randomStr.trim().length() % 2 != 0) {
								CustomLog.d(tag,"input invalid:input random number length error.");
								LogManager.printLog("d", tag, "input invalid:input random number length error.");
								sendBroadCast("ERROR_SWIPECARD","parameter wrong");
								return null;
							}else if(randomStr.trim().length() !=
									TYDeviceParams.getSwipeCardRandomLen() * 2){
								CustomLog.d(tag,"input invalid:input random number length not consistent with " +
										"cmd format");
								LogManager.printLog("d", tag, "input invalid:input random number length not " +
										"consistent with cmd format");
								sendBroadCast("ERROR_SWIPECARD","parameter wrong");
								return null;
							}
							argB.append(randomStr);
						}else if(otherParam[otherParamFlag] instanceof byte[]){
							byte[] randomArr = (byte[]) otherParam[otherParamFlag];
							LogManager.printLog("d", tag, "swipe card random is " + GPMethods.bytesToHexString(randomArr));
							if(randomArr.length != TYDeviceParams.getSwipeCardRandomLen()){
								CustomLog.d(tag,"input invalid:input random number length not consistent with " +
										"cmd format");
								LogManager.printLog("d", tag, "input invalid:input random number length not " +
										"consistent with cmd format");
								sendBroadCast("ERROR_SWIPECARD","parameter wrong");
								return null;
							}
							argB.append(GPMethods.bytesToHexString(randomArr));
						}else{
							CustomLog.d(tag,"input random number formate error,only String and byte[] is permitted.");
							sendBroadCast("ERROR_SWIPECARD","parameter wrong");
							return null;
						}
						CustomLog.d(tag,"detect valid random number input.");
						LogManager.printLog("d", tag, "detect valid random number input.");
						otherParamFlag++;
					}
					// A missing downgrade flag is allowed and only logged. A present one must be a
					// Byte and is appended as one byte.
					if(TYDeviceParams.getSwipeCardDownGradeTransactionLen() > 0){
						if(otherParamFlag + 1 > otherParam.length){
							CustomLog.d(tag,"user didn't input downgrade transaction flag");
							LogManager.printLog("d", tag, "user didn't input downgrade transaction flag");
						}else if (otherParam[otherParamFlag] instanceof Byte) {
							argB.append(GPMethods.bytesToHexString(
									new byte[] { ((Byte) otherParam[otherParamFlag]).byteValue() }));
							CustomLog.d(tag,"detect valid downgrade flag input.");
							LogManager.printLog("d", tag, "detect valid downgrade flag input.");
							otherParamFlag++;
						}else{
							CustomLog.d(tag,"input downgrade transaction flag formate error,only byte is permitted.");
							sendBroadCast("ERROR_SWIPECARD","parameter wrong");
							return null;
						}
					}
					// Any parameter left after the random and downgrade items must be a Byte. It
					// is added to the stored P2 only when that P2 is 0x00 or 0x80; otherwise it is
					// type-checked and ignored. For example, 0x80 plus 0x02 sends 0x82, while 0x80
					// plus 0x01 would give 0x81 and is sent as 0x01.
					if(otherParam.length > otherParamFlag){
						if (otherParam[otherParamFlag] instanceof Byte) {
							byte tmpByte = TYDeviceParams.getSwipeCardP2();
							if(tmpByte == 0x00
									|| tmpByte == (byte) 0x80){
								byte sumByte = (byte) (tmpByte + ((Byte)otherParam[otherParamFlag]).byteValue());
								//避免相加后变成0x81
								cmdArr[3] = (sumByte == (byte)0x81)? 0x01 : sumByte;
							}
						}else{
							CustomLog.d(tag,"input swipe card P2 flag formate error,only byte is permitted.");
							sendBroadCast("ERROR_SWIPECARD","parameter wrong");
							return null;
						}
					}
				}else if(TYDeviceParams.getSwipeCardRandomLen() + TYDeviceParams.getSwipeCardDownGradeTransactionLen() > 0){
					CustomLog.d(tag,"no random number or downgrade transaction flag input detected.");
					sendBroadCast("ERROR_SWIPECARD","parameter wrong");
					return null;
				}

				// A byte 3 still equal to 0x80 here, whether stored or produced by adding zero, is
				// sent as 0x87.
				if(cmdArr[3] == (byte)0x80)
					cmdArr[3] = (byte) 0x87;

				// concatenate realCmdArr and send out
				byte[] realCmdArr = new byte[argB.length()/2 + 19];
				System.arraycopy(cmdArr, 0, realCmdArr, 0, 5);

				System.arraycopy(prefix, 0, realCmdArr, 5, prefix.length);

				if(argB.length() != 0 && argB.length() % 2 == 0){
					byte[] argBArr = GPMethods.str2bytes(argB.toString());
					realCmdArr[4] = (byte)(argBArr.length + 14);
					System.arraycopy(argBArr, 0, realCmdArr, 19, argBArr.length);
				}
				byte[] respBuf = new byte[300];
				//刷卡接口无论成功失败需要修改刷卡标识
				int ret = transcommand(realCmdArr,realCmdArr.length, respBuf, 7000);
				// After every exchange, success or not, a P2 of 0x42 or 0x44 set by an earlier
				// card-less reply goes back to 0x80. So that value reaches at most one swipe
				// command, unless another card-less reply sets it again.
				if(TYDeviceParams.getSwipeCardP2() == 0x42||
						TYDeviceParams.getSwipeCardP2() == 0x44){
					TYDeviceParams.setSwipeCardP2((byte) 0x80);
				}

				// A failure below two bytes gets errorCode 0011 if isCancel is set by the end of
				// the 300 ms pause, otherwise 0010. Only -3 also broadcasts a timeout.
				if (ret < 2) {
					CustomLog.e(tag,"error occurs,ret=" + ret);
					LogManager.printLog("d", tag, "error occurs,ret=" + ret);
					Log.e(tag,"error occurs,ret=" + ret);
					if(ret == -3){
						CustomLog.d(tag,"command interaction timeout!");
						LogManager.printLog("d", tag, "command interaction timeout!");
						sendBroadCast("ERROR_SWIPECARD","interaction timeout");
					}
					Thread.currentThread().sleep(300); //取消操作后，需要延时处理
					String tmpError = "0010";
					Log.e(tag,"isCancel = " + isCancel);
					if(isCancel){
						tmpError = "0011";
						isCancel =  false;
					}else{
						tmpError = "0010";
						isCancel =  false;
					}

					result.put("errorCode", tmpError);
				} else {
					// On success the reply is laid out as byte 0 for the card type, then the TLV
					// data, then the two status bytes.
					byte[] outBuf = new byte[ret];
					System.arraycopy(respBuf, 0, outBuf, 0, ret);
					if (outBuf[ret - 2] == (byte) 0x90 && outBuf[ret - 1] == 0x00) {
						// The TLV data is ret minus 3 bytes; for example, a 3-byte reply of type
						// plus 90 00 leaves none. A 2-byte reply of 90 00 makes this size
						// negative, and the exception ends the call with 0012.
						byte[] tlvBuf = new byte[ret - 3];
						if (tlvBuf.length == 0) {
							// 没有卡到卡信息
							if(outBuf[0] == 0x01){
								result.put("errorCode", "9001");
								TYDeviceParams.setSwipeCardP2((byte)0x42);
							}else{
								result.put("errorCode", "9002");
								TYDeviceParams.setSwipeCardP2((byte)0x44);
							}
						} else {
							System.arraycopy(outBuf, 1, tlvBuf, 0, ret - 3);
							// Card types 0, 1 and 2 each have their own tag list and result keys.
							// Any other type leaves the map empty, with no errorCode.
							int cardType = outBuf[0]; // 卡类型
							LogManager.printLog("d", tag, "check card type is " + cardType);
							if (cardType == 0) {
								// 磁条卡
								TLVParser tlvParser = new TLVParser(new  byte[]{ 
										0x01,  0x02,0x03, 0x04
										,0x05, 0x06,0x07,0x08
										,0x09,0x0A});
	
								String cardNumber = "";
								String expiryDate = "";
								String serviceCode = "";
								String encTrack1Ex = "";
								String encTrack2Ex = "";
								String encTrack3Ex = "";
								String randomNum = "";
								String batchFlowNum = ""; //流水号
								String field36 = "";
								
								TLV[] tlvArr = tlvParser.getTLVs(tlvBuf);
								// Fewer than four TLVs is only logged. The result still carries
								// errorCode 9000, with every field empty.
								if (tlvArr != null && tlvArr.length >= 4) {
									for(int i = 0;i < tlvArr.length;i++){
										String tlvStr = "";
										// Items with null or empty data are skipped, so their
										// fields keep the empty default; the others become
										// uppercase hex.
										if(tlvArr[i].getData() != null){
											if(tlvArr[i].getData().length == 0){
												continue;
											}else{
												tlvStr = Utils.bytesToHexString(
														tlvArr[i].getData(), tlvArr[i].getData().length)
														.toUpperCase(Locale.getDefault());
											}
										}else{
											continue;
										}
										// A tag equal to the configured batch-flow tag is stored
										// as batchFlowNum before the switch. If that tag is also a
										// switch case, the case never runs for it.
										if(Integer.valueOf(tlvArr[i].getTag())
											   == TYDeviceParams.getBatchflowTag()){
											batchFlowNum = tlvStr;
											CustomLog.d(tag,"checkCard batchFlowNum:" + batchFlowNum);
											LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
										}else{
											switch (Integer.valueOf(tlvArr[i].getTag())){
												case 1:
													cardNumber = tlvStr; 
													// If an f or F appears after the first character,
													// the last character is dropped. For example,
													// "6222021234567890123F" becomes the 19-digit
													// "6222021234567890123".
													if(cardNumber.indexOf("f") > 0
													  || cardNumber.indexOf("F") > 0)
														cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
													CustomLog.d(tag,"checkCard cardNumber:" + maskForLog(cardNumber));
													LogManager.printLog("d", tag, "checkCard cardNumber:" + maskForLog(cardNumber));
													break;
												case 2:
													encTrack2Ex = tlvStr;
													// When the configured track type is 0x01, a trailing
													// f or F is dropped from the track hex.
													if(TYDeviceParams.getEncTrackType() == 0x01){
														if(encTrack2Ex.endsWith("f") ||
																encTrack2Ex.endsWith("F"))
																encTrack2Ex = encTrack2Ex.substring(0,encTrack2Ex.length() - 1);
													}
													CustomLog.d(tag,"checkCard encTrack2Ex:" + maskForLog(encTrack2Ex));
													LogManager.printLog("d", tag, "checkCard encTrack2Ex:" + maskForLog(encTrack2Ex));
													break;
												case 3:
													encTrack3Ex = tlvStr;
													if(TYDeviceParams.getEncTrackType() == 0x01){
														if(encTrack3Ex.endsWith("f") ||
																encTrack3Ex.endsWith("F"))
															encTrack3Ex = encTrack3Ex.substring(0,encTrack3Ex.length() - 1);
													}
													CustomLog.d(tag,"checkCard encTrack3Ex:" + maskForLog(encTrack3Ex));
													LogManager.printLog("d", tag, "checkCard encTrack3Ex:" + maskForLog(encTrack3Ex));
													break;
												case 4:
													expiryDate = tlvStr;
													CustomLog.d(tag,"checkCard expiryDate:" + maskForLog(expiryDate));
													LogManager.printLog("d", tag, "checkCard expiryDate:" + maskForLog(expiryDate));
													break;
												case 5:
													serviceCode = tlvStr;
													CustomLog.d(tag,"checkCard serviceCode:" + serviceCode);
													LogManager.printLog("d", tag, "checkCard serviceCode:" + serviceCode);
													break;
												case 6:
													randomNum = tlvStr;
													CustomLog.d(tag,"checkCard randomNum:" + randomNum);
													LogManager.printLog("d", tag, "checkCard randomNum:" + randomNum);
													break;
												case 7:
													batchFlowNum = tlvStr;
													CustomLog.d(tag,"checkCard batchFlowNum:" + batchFlowNum);
													LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
													break;
												case 8:
													// For track type 0x01 the hex is turned back into
													// bytes and each byte becomes one char; for example,
													// "4142" gives "AB". Other types keep the hex.
													if(TYDeviceParams.getEncTrackType() == 0x01){
														     //将十六进制数据逐字节转换为字符
														    if(tlvStr != null){
															    byte[] tmpByte = GPMethods.str2bytes(tlvStr);
													   	    	StringBuffer strB = new StringBuffer();
													       		for (int k = 0; k < tmpByte.length; k++) {
													   				strB.append((char) tmpByte[k]);
													   			}
													       		tlvStr = strB.toString();
													    }
													}
													encTrack1Ex = tlvStr;
													CustomLog.d(tag,"checkCard encTrack1Ex:" + maskForLog(encTrack1Ex));
													LogManager.printLog("d", tag, "checkCard encTrack1Ex:" + maskForLog(encTrack1Ex));
													break;
												case 9:
													field36 = tlvStr;
													CustomLog.d(tag,"checkCard field36:" + field36);
													LogManager.printLog("d", tag, "checkCard field36:" + field36);
													break;
												default:
											}
										}
									}
								} else {
									CustomLog.d(tag,"track data back is not enough！");
									LogManager.printLog("d", tag, "track data back is not enough,tlv len is " + (tlvArr == null ? 0 : tlvArr.length));
								}
								
								// Every key is written even when empty, and cardholderName is
								// always empty for this card type.
								result.put("errorCode", "9000");
								result.put("cardType", "00");
								result.put("cardNumber", cardNumber);
								result.put("cardholderName", "");
								result.put("expiryDate", expiryDate);
								result.put("serviceCode", serviceCode);
								result.put("encTrack1Ex", encTrack1Ex);
								result.put("encTrack2Ex", encTrack2Ex);
								result.put("encTrack3Ex", encTrack3Ex);
								result.put("randomNum", randomNum);
								result.put("batchFlowNum", batchFlowNum);
								result.put("field36", field36);
								
							} else if (cardType == 0x01) {
								//IC卡
								HashMap<String, String> hm = new HashMap<String, String>();
								// The type 1 tag list adds 0x0B, 0x0C and 0x99. The last is
								// written as 0x99 - 256, which is -103, the signed value of byte
								// 0x99.
								TLVParser tlvParser = new TLVParser(new  byte[]{ 
										0x01,  0x02,0x03, 0x04
										,0x05, 0x06,0x07,0x08
										,0x09,0x0A,0x0B,0x0C
										, 0x99 - 256});
	
								String cardSequence = "";
								String cardNumber = "";
								String iccData = "";
								String encTrack2Ex = "";
								String expiryDate = "";
								String randomNum = "";
								String batchFlowNum = ""; //流水号
								String signTicketInfo = "";  //电子签名
								String field36 = "";
								
								TLV[] tlvArr = tlvParser.getTLVs(tlvBuf);
								// The same four-TLV minimum and skipping rules as type 0 apply,
								// but here tag 0x01 is the card sequence and 0x02 the card number.
								if (tlvArr != null && tlvArr.length >= 4) {
									for(int i = 0;i < tlvArr.length;i++){
										String tlvStr = "";
										if(tlvArr[i].getData() != null){
											if(tlvArr[i].getData().length == 0){
												continue;
											}else{
												tlvStr = Utils.bytesToHexString(
														tlvArr[i].getData(), tlvArr[i].getData().length)
														.toUpperCase(Locale.getDefault());
											}
										}else{
											continue;
										}
										
										if(Integer.valueOf(tlvArr[i].getTag())
											   == TYDeviceParams.getBatchflowTag()){
											batchFlowNum = tlvStr;
											CustomLog.d(tag,"checkCard batchFlowNum:" + batchFlowNum);
											LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
										}else{
											switch (Integer.valueOf(tlvArr[i].getTag())){
												case 0x01:
													cardSequence = tlvStr;
													CustomLog.d(tag,"checkCard cardSeqNum:" + cardSequence);
													LogManager.printLog("d", tag, "checkCard cardSeqNum:" + cardSequence);
													break;
												case 0x02:
													cardNumber = tlvStr; 
													if(cardNumber.indexOf("f") > 0
													  || cardNumber.indexOf("F") > 0)
														cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
													CustomLog.d(tag,"checkCard cardNumber:" + maskForLog(cardNumber));
													LogManager.printLog("d", tag, "checkCard cardNumber:" + maskForLog(cardNumber));
													break;
												case 0x03:
													iccData = tlvStr.toUpperCase(Locale.getDefault());
													CustomLog.d(tag,"checkCard icData:" + maskForLog(iccData));
													LogManager.printLog("d", tag, "checkCard icData:" + maskForLog(iccData));
													break;
												case 0x04:
													encTrack2Ex = tlvStr;
													CustomLog.d(tag,"checkCard encTrack2Ex:" + maskForLog(encTrack2Ex));
													LogManager.printLog("d", tag, "checkCard encTrack2Ex:" + maskForLog(encTrack2Ex));
													break;
												case 0x05:
													expiryDate = tlvStr;
													CustomLog.d(tag,"checkCard expiryDate:" + maskForLog(expiryDate));
													LogManager.printLog("d", tag, "checkCard expiryDate:" + maskForLog(expiryDate));
													break;
												case 0x06:
													randomNum = tlvStr;
													CustomLog.d(tag,"checkCard randomNum:" + randomNum);
													LogManager.printLog("d", tag, "checkCard randomNum:" + randomNum);
													break;
												case 0x07:
													batchFlowNum = tlvStr;
													CustomLog.d(tag,"checkCard batchFlowNum:" + batchFlowNum);
													LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
													break;
												case 0x09:
													field36 = tlvStr;
													CustomLog.d(tag,"checkCard field36:" + field36);
													LogManager.printLog("d", tag, "checkCard field36:" + field36);
													break;
												// This case is -103, the same signed form of 0x99
												// used in the parser's tag list.
												case 0x99 - 256:
													signTicketInfo = tlvStr;
													CustomLog.d(tag,"checkCard signTicketInfo:" + signTicketInfo);
													LogManager.printLog("d", tag, "checkCard signTicketInfo:" + signTicketInfo);
													break;
												default:
											}
										}
									}
								} else {
									CustomLog.d(tag,"IC card data back is not enough！");
									LogManager.printLog("d", tag, "IC card data back is not enough,tlv len is " + (tlvArr == null ? 0 : tlvArr.length));
								}
								
								// Type 1 builds a new map with errorCode 9000 and its own keys,
								// such as cardSeqNum and icData, and this map replaces result.
								hm.put("errorCode", "9000");
								hm.put("cardType", "01");
								hm.put("cardSeqNum", cardSequence);
								hm.put("cardNumber", cardNumber);
								hm.put("icData", iccData);
								hm.put("encTrack2Ex", encTrack2Ex);
								hm.put("expiryDate", expiryDate);
								hm.put("randomNum", randomNum);
								hm.put("batchFlowNum", batchFlowNum);
								hm.put("signTicketInfo", signTicketInfo);
								hm.put("field36", field36);
								
								result = hm;
							} else if (cardType == 0x02){
								//FALLBACK磁条卡
								HashMap<String, String> hm = new HashMap<String, String>();
								// Type 2 uses the same tag list and keys as type 1 and also reads
								// tag 0x08 into isSignAndPin.
								TLVParser tlvParser = new TLVParser(new  byte[]{ 
										0x01,  0x02,0x03, 0x04
										,0x05, 0x06,0x07,0x08
										,0x09,0x0A,0x0B,0x0C
										, 0x99 - 256});
	
								String cardSequence = "";
								String cardNumber = "";
								String iccData = "";
								String encTrack2Ex = "";
								String expiryDate = "";
								String randomNum = "";
								String batchFlowNum = ""; //流水号
								String signTicketInfo = "";  //电子签名
								String isSignAndPin = "";
								String field36 = "";
								
								TLV[] tlvArr = tlvParser.getTLVs(tlvBuf);
								if (tlvArr != null && tlvArr.length >= 4) {
									for(int i = 0;i < tlvArr.length;i++){
										String tlvStr = "";
										if(tlvArr[i].getData() != null){
											if(tlvArr[i].getData().length == 0){
												continue;
											}else{
												tlvStr = Utils.bytesToHexString(
														tlvArr[i].getData(), tlvArr[i].getData().length)
														.toUpperCase(Locale.getDefault());
											}
										}else{
											continue;
										}
										
										if(Integer.valueOf(tlvArr[i].getTag())
											   == TYDeviceParams.getBatchflowTag()){
											batchFlowNum = tlvStr;
											CustomLog.d(tag,"checkCard batchFlowNum:" + batchFlowNum);
											LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
										}else{
											switch (Integer.valueOf(tlvArr[i].getTag())){
												case 0x01:
													cardSequence = tlvStr;
													CustomLog.d(tag,"checkCard cardSeqNum:" + cardSequence);
													LogManager.printLog("d", tag, "checkCard cardSeqNum:" + cardSequence);
													break;
												case 0x02:
													cardNumber = tlvStr; 
													if(cardNumber.indexOf("f") > 0
													  || cardNumber.indexOf("F") > 0)
														cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
													CustomLog.d(tag,"checkCard cardNumber:" + maskForLog(cardNumber));
													LogManager.printLog("d", tag, "checkCard cardNumber:" + maskForLog(cardNumber));
													break;
												case 0x03:
													iccData = tlvStr.toUpperCase(Locale.getDefault());
													CustomLog.d(tag,"checkCard icData:" + maskForLog(iccData));
													LogManager.printLog("d", tag, "checkCard icData:" + maskForLog(iccData));
													break;
												case 0x04:
													encTrack2Ex = tlvStr;
													CustomLog.d(tag,"checkCard encTrack2Ex:" + maskForLog(encTrack2Ex));
													LogManager.printLog("d", tag, "checkCard encTrack2Ex:" + maskForLog(encTrack2Ex));
													break;
												case 0x05:
													expiryDate = tlvStr;
													CustomLog.d(tag,"checkCard expiryDate:" + maskForLog(expiryDate));
													LogManager.printLog("d", tag, "checkCard expiryDate:" + maskForLog(expiryDate));
													break;
												case 0x06:
													randomNum = tlvStr;
													CustomLog.d(tag,"checkCard randomNum:" + randomNum);
													LogManager.printLog("d", tag, "checkCard randomNum:" + randomNum);
													break;
												case 0x07:
													batchFlowNum = tlvStr;
													CustomLog.d(tag,"checkCard batchFlowNum:" + batchFlowNum);
													LogManager.printLog("d", tag, "checkCard batchFlowNum:" + batchFlowNum);
													break;
												case 0x08:
													isSignAndPin = tlvStr;
													CustomLog.d(tag,"checkCard isSignAndPin:" + isSignAndPin);
													LogManager.printLog("d", tag, "checkCard isSignAndPin:" + isSignAndPin);
													break;
												case 0x09:
													field36 = tlvStr;
													CustomLog.d(tag,"checkCard field36:" + field36);
													LogManager.printLog("d", tag, "checkCard field36:" + field36);
													break;
												case 0x99 - 256:
													signTicketInfo = tlvStr;
													CustomLog.d(tag,"checkCard signTicketInfo:" + signTicketInfo);
													LogManager.printLog("d", tag, "checkCard signTicketInfo:" + signTicketInfo);
													break;
												default:
											}
										}
									}
								} else {
									CustomLog.d(tag,"IC card data back is not enough！");
									LogManager.printLog("d", tag, "IC card data back is not enough,tlv len is " + (tlvArr == null ? 0 : tlvArr.length));
								}
								
								// The returned errorCode is 9000 and cardType is 02. The key set
								// is that of type 1 plus isSignAndPin.
								hm.put("errorCode", "9000");
								hm.put("cardType", "02");
								hm.put("cardSeqNum", cardSequence);
								hm.put("cardNumber", cardNumber);
								hm.put("icData", iccData);
								hm.put("encTrack2Ex", encTrack2Ex);
								hm.put("expiryDate", expiryDate);
								hm.put("randomNum", randomNum);
								hm.put("batchFlowNum", batchFlowNum);
								hm.put("signTicketInfo", signTicketInfo);
								hm.put("isSignAndPin", isSignAndPin);
								hm.put("field36", field36);
								
								result = hm;
							}
						}
					} else {
						CustomLog.d(tag,"failed fetching card information");
						// Any other status becomes the errorCode as hex text. For 8510, everything
						// before the status, including the first byte, also goes into limitAmt.
						String errorCode = GPMethods.bytesToHexString(new byte[] { outBuf[ret - 2], outBuf[ret - 1] });
						result.put("errorCode", errorCode);
						if("8510".equals(errorCode)){
							result.put("limitAmt", Utils.bytesToHexString(outBuf, outBuf.length - 2));
						}
						LogManager.printLog("d", tag, "failed fetching card information error code is " + errorCode);
						sendBroadCast("ERROR_SWIPECARD", errorCode);
					}
				}
			}
		} catch (Exception e) {
			CustomLog.e(tag,"error occurs trying to get swipe card Information.");
			LogManager.printLog("d", tag, "error occurs trying to get swipe card Information.");
			e.printStackTrace();
			// An exception adds errorCode 0012 to whatever the map already holds.
			result.put("errorCode", "0012");
			sendBroadCast("ERROR_SWIPECARD", "execute error");
		}
		return result;
	}
	
	/**
	 * @description send out broadcast
	 * @param methodName error key of the called SDK method
	 * @param errorCode error code related to method name 
	 */
	private void sendBroadCast(String methodName, String errorCode){
		// Each call sends a separate Intent with action INTENT_ERROR and one extra, keyed by the
		// error name and holding the code text; for example, ERROR_SWIPECARD maps to "parameter
		// wrong".
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(methodName, errorCode);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * @Description 字符串按GBK编码转十六进制字符串
	 * @param strIn 待转换字符串
	 * @return 转换后字符串，出错时为null
	 */
	private String str2HexStr(String strIn) {
		// Encodes the string as GBK and writes each byte as two uppercase hex digits, high nibble
		// first; for example, "A" gives "41". The & 0xf0 and & 0x0f masks keep negative bytes in
		// range. A null input or an encoding failure leaves the result null.
		String strOut = null;
		StringBuilder sb = null;

		try {
			byte[] bs = strIn.getBytes("GBK");
			sb = new StringBuilder(bs.length * 2);
			for (int i = 0; i < bs.length; i++) {
				sb.append("0123456789ABCDEF".charAt((bs[i] & 0xf0) >> 4));
				sb.append("0123456789ABCDEF".charAt((bs[i] & 0x0f) >> 0));
			}
			strOut = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return strOut;
	}
}
