/*
 * Drives a card-reading pinpad through the command/reply exchange inherited from BluetoothScanner:
 * it gets an encrypted PIN block, reads card data after a swipe or card read, and confirms a
 * transaction. Each public method logs and delegates to a private worker. The worker checks the
 * connection, builds a command from a CommandSet template (five header bytes, with byte 4 set to
 * the data length when data is added), calls exchange and judges the reply by its last two bytes,
 * 90 00 meaning success. Results come back as String maps keyed by pinErrorCode or errorCode, or
 * as a boolean, and failures are also broadcast as an INTENT_ERROR Intent. State shared across
 * calls is the static cancelled flag, which turns a failed exchange into a cancel code, and
 * KeyConfig's swipeCardP2, which a short swipe reply sets to 0x42 or 0x44 and the next swipe or
 * confirmation resets.
 */
package com.cylalix.device;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.common.util.ByteStringUtil;
import com.cylalix.command.CommandSet;
import com.cylalix.util.AppLog;
import com.cylalix.util.DebugLog;
import com.cylalix.util.HexUtils;
import com.cylalix.util.TlvItem;
import com.cylalix.util.TlvParser;

import java.util.HashMap;
import java.util.Locale;

/**
 * Gets commandSet, exchange, isConnected and getDeviceType from BluetoothScanner and adds no
 * connection handling of its own.
 */
public class PinpadTransaction extends BluetoothScanner {
	private String tag = PinpadTransaction.class.getSimpleName();
	/**
	 * Used only to send the error broadcasts.
	 */
	private Context context;
	/**
	 * Cleared at the start of each PIN or swipe call and again after it is read. Because it is
	 * public, static and volatile, a write from another thread while exchange is blocked is seen
	 * when a failed exchange checks it, so the result becomes a cancel code (0021 or 0011) instead
	 * of a no-response code.
	 */
	public static volatile boolean cancelled = false;

	/**
	 * Keeps the context for broadcasts; everything else is set up by BluetoothScanner.
	 */
	public PinpadTransaction(CommandSet commandSet, Context context) {
		super(commandSet, context);
		this.context = context;
	}

	/**
	 * Sends an Intent with action INTENT_ERROR and a single extra. The key names the operation
	 * (ERROR_GETENCPINBLOCK, ERROR_SWIPECARD or ERROR_CONFIRMTRANSACTION) and the value is a
	 * reason text or the device's two-byte status word in hex.
	 */
	private void broadcastError(String key, String value) {
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}

	/**
	 * Left-pads with zeros to the next multiple of 12 characters, so the amount decodes to whole
	 * 6-byte groups. For "100", 3 % 12 = 3, so 9 zeros give "000000000100". A 12-character amount
	 * is returned unchanged because tmpLen is 12, and a 13-character one grows to 24.
	 */
	private String padLeft(String amount) {
		int tmpLen = amount.length() % 12;
		tmpLen = 12 - tmpLen;
		if (tmpLen != 12) {
			String tmpAmount = "";
			for (int i = 0; i < tmpLen; i++) {
				tmpAmount += "0";
			}
			amount = tmpAmount + amount;
		}
		return amount;
	}

	/**
	 * pin 密码，mode 模式：0x00 带pin加密，0x01 不带pin加密
	 * 
	 * 返回 { encPinblock:, generalRandom:, pinErrorCode: }
	 */
	private HashMap<String, String> fetchEncPinblock(String pin, byte mode,
			Object... param) {
		byte[] encryptionMode = { mode };
		HashMap<String, String> mapResult = new HashMap<String, String>();
		// Resetting here keeps a cancel left over from an earlier call from changing this call's
		// error code.
		cancelled = false;

		try {
			DebugLog.log("d", tag, "prepare to get enc pinblock");
			DebugLog.log("d", tag, "get enc pinblock pin is "
					+ (pin == null ? null : "****"));
			DebugLog.log("d", tag, "get enc pinblock mode is "
					+ HexUtils.toHex(encryptionMode));

			// Returns null rather than a map when no device is connected, so callers must handle
			// null as well as the error codes.
			if (!isConnected()) {
				AppLog.error(tag, "failed:no connection avaliable");
				DebugLog.log("d", tag, "failed:no connection avaliable");

				broadcastError("ERROR_GETENCPINBLOCK", "no device connect");

				return null;
			}

			// These are the defaults. A device type that is neither audio nor Bluetooth falls
			// through both branches and gets this map back with 9000 and empty strings.
			mapResult.put("encPinblock", "");
			mapResult.put("generalRandom", "");
			mapResult.put("pinErrorCode", "9000"); // 获取pinblock成功

			if (getDeviceType() == com.cylalix.device.DeviceType.AUDIO_DEVICE) {
				// The audio path needs a 16-character PIN block after trimming. A null or blank
				// pin broadcasts "parameter wrong"; a wrong length returns null without any
				// broadcast.
				if (pin == null || pin.trim().length() == 0) {
					AppLog.error(tag, "failed:no pin input detected");

					broadcastError("ERROR_GETENCPINBLOCK", "parameter wrong");

					return null;
				}

				int pinLen = pin.trim().length();

				if (pinLen != 16) {
					AppLog.error(tag, "failed:length error");

					return null;
				}

				// An unknown mode is only logged, and the command is still sent with that mode
				// byte in position 2.
				if (mode == 0x00) {
					AppLog.info(tag, "style:encryption with pin");
				} else if (mode == 0x01) {
					AppLog.info(tag, "style:encryption without pin");
				} else {
					AppLog.error(tag,
							"unknown encryption mode,currently only support 0x00 and 0x01");
				}

				// The untrimmed pin is decoded, so 16 hex characters give 8 bytes, appended right
				// after the whole template; byte 4 of the template is not rewritten on this path.
				byte[] pinBuffer = HexUtils.fromHex(pin);
				byte[] cmdBuffer = HexUtils.fromHex(commandSet
						.getCommand("INPUT_AUDIOPIN"));
				cmdBuffer[2] = mode;
				byte[] sendBuffer = new byte[cmdBuffer.length
						+ pinBuffer.length];
				System.arraycopy(cmdBuffer, 0, sendBuffer, 0, cmdBuffer.length);
				System.arraycopy(pinBuffer, 0, sendBuffer, cmdBuffer.length,
						pinBuffer.length);
				// 300 bytes is the reply capacity used by every exchange in this class. ret is the
				// number of reply bytes; below 2 there is no status word, and -3 is treated as a
				// timeout.
				byte[] retBuffer = new byte[300];

				AppLog.info(tag, "prepare to get audio pin");

				int ret = exchange(sendBuffer, sendBuffer.length, retBuffer,
						3000);

				// Every failed exchange gives 0021 on this path. Only -3 also broadcasts a
				// timeout, and no cancel check is made here.
				if (ret < 2) {
					AppLog.error(tag, "failed fetching pinblock");

					if (ret == -3) {
						AppLog.warn(tag, "command interaction timeout!");

						broadcastError("ERROR_GETENCPINBLOCK",
								"interaction timeout");
					}

					mapResult.put("pinErrorCode", "0021");
				} else if (retBuffer[ret - 2] == (byte) 0x90
						&& retBuffer[ret - 1] == 0x00) {
					// Only the ret - 2 bytes ahead of the status word are converted, so the status
					// word never appears in encPinblock.
					String encPinblock = ByteStringUtil.bytesToString(
							retBuffer, ret - 2);

					if (encPinblock == null || encPinblock.trim().length() == 0) {
						encPinblock = "";
					}

					AppLog.info(tag, "encPinblock:" + encPinblock);

					mapResult.put("encPinblock", encPinblock);
				} else {
					mapResult.put("pinErrorCode",
							HexUtils.toHex(new byte[] { retBuffer[ret - 2],
									retBuffer[ret - 1] }));

					broadcastError("ERROR_GETENCPINBLOCK",
							HexUtils.toHex(new byte[] { retBuffer[ret - 2],
									retBuffer[ret - 1] }));
				}
			} else if (getDeviceType() == com.cylalix.device.DeviceType.BT_DEVICE) {
				// The Bluetooth path picks GETPIN_WITHPINBLOCK when a 16-character PIN block is
				// supplied and INPUT_PIN otherwise, without PIN data. In both cases the mode goes
				// into byte 2.
				byte[] cmdBuffer = null;

				if (pin != null && pin.trim().length() == 16) {
					cmdBuffer = HexUtils.fromHex(commandSet
							.getCommand("GETPIN_WITHPINBLOCK"));
				} else {
					cmdBuffer = HexUtils.fromHex(commandSet
							.getCommand("INPUT_PIN"));
				}

				cmdBuffer[2] = mode;

				if (mode == 0x00) {
					AppLog.info(tag, "style:encryption with pin");
				} else if (mode == 0x01) {
					AppLog.info(tag, "style:encryption without pin");
				} else {
					AppLog.error(tag,
							"unknown encryption mode,currently only support 0x00 and 0x01");
				}

				// Collects hex text for the data field: the PIN block, then the timeout, then the
				// random value, in the order the checks below append them.
				StringBuffer mBuffer = new StringBuffer();

				// 将pinblock放入缓冲区
				if (pin != null && pin.trim().length() == 16) {
					mBuffer.append(pin);
				}

				// Optional parameters are read in order: first an input timeout Byte when
				// inputPinTimeoutLen > 0, then a random value when inputPinRandomLen > 0. A missing timeout is only
				// logged, but a wrong type rejects the call.
				if (param != null && param.length > 0) {
					int offset = 0;

					if (KeyConfig.getInputPinTimeoutLen() > 0) {
						// When the timeout slot is configured but param is too short for it,
						// offset stays 0, so the random value below is read from param[0].
						if (offset + 1 > param.length) {
							AppLog.warn(tag,
									"user didn't set input pin timeout");
							DebugLog.log("d", tag,
									"user didn't set input pin timeout");
						} else {
							if (!(param[offset] instanceof Byte)) {
								AppLog.warn(
										tag,
										"input pin timeout formate error,only byte is permitted.");

								broadcastError("ERROR_GETENCPINBLOCK",
										"parameter wrong");

								return null;
							}

							DebugLog.log(
									"d",
									tag,
									"input pin other param is "
											+ HexUtils
													.toHex(new byte[] { (Byte) param[offset] }));
							// offset advances only once the timeout is taken, so the random value
							// comes from the next slot. A Byte 0x1E is appended as "1E".
							mBuffer.append(HexUtils
									.toHex(new byte[] { (Byte) param[offset++] }));

							DebugLog.log("d", tag,
									"detect input pin timeout input.");
							AppLog.warn(tag,
									"detect input pin timeout input.");
						}
					}

					// The random value is either a hex String of inputPinRandomLen * 2 characters or a
					// byte[] of inputPinRandomLen bytes; with inputPinRandomLen = 8 that is 16 characters or 8
					// bytes. Anything else broadcasts "parameter wrong" and returns null.
					if (KeyConfig.getInputPinRandomLen() > 0) {
						// If param holds fewer entries than the configured slots need,
						// param[offset] throws, and the catch below returns pinErrorCode 0022.
						if (param[offset] instanceof String) {
							String strRandomNum = (String) param[offset++];

							DebugLog.log("d", tag, "input pin string random is "
									+ strRandomNum);

							// Odd lengths are rejected before the length match, since they cannot
							// decode into whole bytes.
							if (strRandomNum.trim().length() % 2 != 0) {
								AppLog.warn(tag,
										"input invalid:input random number length error.");

								DebugLog.log(
										"d",
										tag,
										"input invalid:input random number length error.");

								broadcastError("ERROR_GETENCPINBLOCK",
										"parameter wrong");

								return null;
							}

							if (strRandomNum.trim().length() != KeyConfig
									.getInputPinRandomLen() * 2) {
								AppLog.warn(
										tag,
										"input invalid:input random number length not consistent with cmd format");

								DebugLog.log(
										"d",
										tag,
										"input invalid:input random number length not consistent with cmd format");

								broadcastError("ERROR_GETENCPINBLOCK",
										"parameter wrong");

								return null;
							}

							mBuffer.append(strRandomNum);
						} else if (param[offset] instanceof byte[]) {
							// A byte[] is hex-encoded before it is appended, so 8 bytes add 16
							// characters to mBuffer.
							byte[] bRandomNum = (byte[]) param[offset++];

							DebugLog.log("d", tag,
									"input pin byte random is "
											+ HexUtils.toHex(bRandomNum));

							if (bRandomNum.length != KeyConfig.getInputPinRandomLen()) {
								AppLog.warn(
										tag,
										"input invalid:input random number length not consistent with cmd format");

								DebugLog.log(
										"d",
										tag,
										"input invalid:input random number length not consistent with cmd format");

								broadcastError("ERROR_GETENCPINBLOCK",
										"parameter wrong");

								return null;
							}

							mBuffer.append(HexUtils.toHex(bRandomNum));
						} else {
							AppLog.warn(
									tag,
									"input random number formate error,only String and byte[] is permitted.");

							DebugLog.log(
									"d",
									tag,
									"input random number formate error,only String and byte[] is permitted.");

							broadcastError("ERROR_GETENCPINBLOCK",
									"parameter wrong");

							return null;
						}

						DebugLog.log("d", tag,
								"detect valid random number input.");
						AppLog.warn(tag, "detect valid random number input.");
					}
				} else { // 没有附加信息
					// With no extra parameters, the call is rejected only when the configuration
					// expects a timeout or random value. When both lengths are 0, the command
					// carries only the optional PIN block.
					if (KeyConfig.getInputPinTimeoutLen() + KeyConfig.getInputPinRandomLen() > 0) {
						AppLog.warn(tag,
								"no random number or input pin timeout input detected.");
						DebugLog.log("d", tag,
								"no random number or input pin timeout input detected.");

						broadcastError("ERROR_GETENCPINBLOCK",
								"parameter wrong");

						return null;
					}
				}

				// The frame is the 5-byte header plus the decoded data. A 16-character PIN block
				// and a 1-byte timeout make 18 hex characters, so 9 data bytes, a 14-byte frame
				// and byte 4 set to 9.
				byte[] bBuffer = new byte[mBuffer.length() / 2 + 5];

				// Only the first five template bytes are kept; anything after them in the template
				// is not sent.
				System.arraycopy(cmdBuffer, 0, bBuffer, 0, 5);

				// With an empty mBuffer, the frame is just the header and byte 4 keeps the
				// template's value.
				if (mBuffer.length() != 0 && mBuffer.length() % 2 == 0) {
					byte[] bNumBuffer = HexUtils.fromHex(mBuffer.toString());
					bBuffer[4] = (byte) bNumBuffer.length;
					System.arraycopy(bNumBuffer, 0, bBuffer, 5,
							bNumBuffer.length);
				}

				byte[] retBuffer = new byte[300];

				int ret = exchange(bBuffer, bBuffer.length, retBuffer, 3000);

				if (ret < 2) {
					DebugLog.log("d", tag, "failed fetching pinblock ret is "
							+ ret);
					AppLog.error(tag, "failed fetching pinblock");

					if (ret == -3) {
						AppLog.warn(tag, "command interaction timeout!");

						broadcastError("ERROR_GETENCPINBLOCK",
								"interaction timeout");
					}

					// The 300 ms pause runs before cancelled is read, so a cancel set during it
					// still gives 0021; without one the result is 0020. Either way the flag is
					// cleared for the next call.
					Thread.currentThread();
					Thread.sleep(300);

					if (cancelled) {
						mapResult.put("pinErrorCode", "0021"); // 按了取消
						cancelled = false;
					} else {
						mapResult.put("pinErrorCode", "0020");
						cancelled = false;
					}
				} else if (retBuffer[ret - 2] == (byte) 0x90
						&& retBuffer[ret - 1] == 0x00) {
					DebugLog.log("d", tag, "get enc pinblock error code is 9000");
					mapResult.put("pinErrorCode", "9000"); // 获取pinblock成功

					String allPinblockRandom = ByteStringUtil.bytesToString(
							retBuffer, ret - 2);
					String encPinblock = "";
					String generalRandom = "";

					// The payload must be at least 16 characters. Its first 16, uppercased, become
					// encPinblock and any rest becomes generalRandom. A shorter payload still
					// returns 9000 with both empty.
					if (allPinblockRandom != null
							&& allPinblockRandom.trim().length() != 0
							&& allPinblockRandom.length() >= 16) {
						allPinblockRandom = allPinblockRandom
								.toUpperCase(Locale.getDefault());

						encPinblock = allPinblockRandom.substring(0, 16);

						AppLog.info(tag, "encPinblock:" + encPinblock);
						DebugLog.log("d", tag, "get enc Pinblock is "
								+ encPinblock);

						if (allPinblockRandom.length() > 16) {
							generalRandom = allPinblockRandom.substring(16);

							AppLog.info(tag, "generalRandom:" + generalRandom);

							DebugLog.log("d", tag, "get general random is "
									+ generalRandom);
						}
					}

					mapResult.put("encPinblock", encPinblock);
					mapResult.put("generalRandom", generalRandom);

				} else {
					mapResult.put("pinErrorCode",
							HexUtils.toHex(new byte[] { retBuffer[ret - 2],
									retBuffer[ret - 1] }));

					DebugLog.log("d", tag, "get enc pinblock error code is "
							+ HexUtils.toHex(new byte[] { retBuffer[ret - 2],
									retBuffer[ret - 1] }));
					broadcastError("ERROR_GETENCPINBLOCK",
							HexUtils.toHex(new byte[] { retBuffer[ret - 2],
									retBuffer[ret - 1] }));
				}
			}
		} catch (Exception e) {
			// Any exception, such as a wrong cast, a param index out of range or an interrupted
			// sleep, gives pinErrorCode 0022 in the map built so far, plus an "execute error"
			// broadcast.
			AppLog.error(tag, "error occurs trying to get pinblock");
			DebugLog.log("d", tag, "error occurs trying to get pinblock");
			e.printStackTrace();

			mapResult.put("pinErrorCode", "0022");

			broadcastError("ERROR_GETENCPINBLOCK", "execute error");

			return mapResult;
		}

		return mapResult;
	}

	/**
	 * amount 金额，time 时间，type 交易类型，timeout 超时时间
	 */
	private HashMap<String, String> swipeCardInternal(String amount,
			String time, byte type, byte timeout, Object... params) {
		// Both conversions run before the try, so a failure in them reaches the caller instead of
		// becoming errorCode 0012. Six bytes of each are copied below, so the padded amount and
		// the time must each decode to at least 6 bytes, e.g. a 12-character hex time.
		byte[] amount1 = HexUtils.fromHex(padLeft(String.valueOf(amount)));
		byte[] time1 = HexUtils.fromHex(time);
		HashMap<String, String> result = new HashMap<String, String>();
		cancelled = false;

		try {
			DebugLog.log("d", tag, "prepare to swipe card");
			DebugLog.log("d", tag, "swipe card amount is " + amount);
			DebugLog.log("d", tag, "swipe card time is " + time);
			DebugLog.log("d", tag, "swipe card trade type is "
					+ HexUtils.toHex(new byte[] { type }));
			DebugLog.log("d", tag, "swipe card timeout  is "
					+ HexUtils.toHex(new byte[] { timeout }));

			// Without a connection the method returns null, not an error map.
			if (!isConnected()) {
				AppLog.error(tag, "no connection avaliable");
				DebugLog.log("d", tag, "swipe card no connection avaliable");

				broadcastError("ERROR_SWIPECARD", "no device connect");

				return null;
			}

			// Byte 3 (P2) starts as the configured swipeCardP2 and may be changed by the trailing P2
			// flag below.
			byte[] send = HexUtils.fromHex(commandSet.getCommand("SWIPE_CARD"));

			send[3] = KeyConfig.getSwipeCardP2();

			// The fixed body is 14 bytes: amount in 0 to 5, time in 6 to 11, transaction type at
			// 12 and timeout at 13.
			byte[] temp = new byte[14];

			System.arraycopy(amount1, 0, temp, 0, 6);
			System.arraycopy(time1, 0, temp, 6, 6);

			temp[12] = type;
			temp[13] = timeout;

			StringBuffer buffer = new StringBuffer();

			// Optional parameters come in this order. First a random value when swipeCardRandomLen > 0: a
			// hex String of swipeCardRandomLen * 2 characters or a byte[] of swipeCardRandomLen bytes. Then a
			// downgrade flag Byte when swipeCardDownGradeTransactionLen > 0, which may be omitted. Last, an optional P2
			// flag Byte.
			if (params != null && params.length > 0) {
				int offset = 0;

				if (KeyConfig.getSwipeCardRandomLen() > 0) {
					// If params is too short for the random value, params[offset] throws and the
					// catch returns errorCode 0012.
					if (params[offset] instanceof String) {
						String strRandomNum = (String) params[offset++];

						DebugLog.log("d", tag, "swipe card random is "
								+ strRandomNum);

						if (strRandomNum.trim().length() % 2 != 0) {
							AppLog.warn(tag,
									"input invalid:input random number length error.");

							DebugLog.log(
									"d",
									tag,
									"input invalid:input random number length error.");

							broadcastError("ERROR_SWIPECARD", "parameter wrong");

							return null;
						}

						if (strRandomNum.trim().length() != KeyConfig
								.getSwipeCardRandomLen() * 2) {
							AppLog.warn(
									tag,
									"input invalid:input random number length not consistent with cmd format");

							DebugLog.log(
									"d",
									tag,
									"input invalid:input random number length not consistent with cmd format");

							broadcastError("ERROR_SWIPECARD", "parameter wrong");

							return null;
						}

						buffer.append(strRandomNum);
					} else if (params[offset] instanceof byte[]) {
						byte[] bRandomNum = (byte[]) params[offset++];

						DebugLog.log("d", tag, "swipe card random is "
								+ HexUtils.toHex(bRandomNum));

						if (bRandomNum.length != KeyConfig.getSwipeCardRandomLen()) {
							AppLog.warn(
									tag,
									"input invalid:input random number length not consistent with cmd format");

							DebugLog.log(
									"d",
									tag,
									"input invalid:input random number length not consistent with cmd format");

							broadcastError("ERROR_SWIPECARD", "parameter wrong");

							return null;
						}

						buffer.append(HexUtils.toHex(bRandomNum));
					} else {
						AppLog.warn(tag,
								"input random number formate error,only String and byte[] is permitted.");

						broadcastError("ERROR_SWIPECARD", "parameter wrong");

						return null;
					}

					AppLog.warn(tag, "detect valid random number input.");

					DebugLog.log("d", tag, "detect valid random number input.");
				}

				if (KeyConfig.getSwipeCardDownGradeTransactionLen() > 0) {
					// A missing downgrade flag is only logged, so a call that passes only the
					// random value is accepted.
					if (offset + 1 > params.length) {
						AppLog.warn(tag,
								"user didn't input downgrade transaction flag");
						DebugLog.log("d", tag,
								"user didn't input downgrade transaction flag");
					} else {
						if (!(params[offset] instanceof Byte)) {
							AppLog.warn(
									tag,
									"input downgrade transaction flag formate error,only byte is permitted.");

							broadcastError("ERROR_SWIPECARD", "parameter wrong");

							return null;
						}

						buffer.append(HexUtils
								.toHex(new byte[] { (Byte) params[offset++] }));
						AppLog.warn(tag,
								"detect valid downgrade flag input.");

						DebugLog.log("d", tag,
								"detect valid downgrade flag input.");
					}
				}

				// Any entry left after the random value and downgrade flag is taken as the P2
				// flag, and anything other than a Byte there rejects the call.
				if (params.length > offset) {
					if (!(params[offset] instanceof Byte)) {
						AppLog.warn(
								tag,
								"input swipe card P2 flag formate error,only byte is permitted.");

						broadcastError("ERROR_SWIPECARD", "parameter wrong");

						return null;
					}

					byte originalP2 = KeyConfig.getSwipeCardP2();

					// The flag is added to P2 only when the configured P2 is 0x00 or 0x80; other
					// values, such as 0x42 or 0x44 left by a short reply, are sent unchanged. With
					// P2 0x80 and flag 0x01 the sum 0x81 is mapped to 0x01; with flag 0x02 the
					// result is 0x82.
					if (originalP2 == 0x00 || originalP2 == (byte) 0x80) {
						byte param = (byte) ((Byte) params[offset++] + originalP2);
						param = param == (byte) 0x81 ? 0x01 : param;
						send[3] = param;
					}
				}
			} else { // 无附加信息
				// When no extras are given, the call fails only if a random value or downgrade
				// flag is configured. When both lengths are zero, only the 14-byte body is sent.
				if (KeyConfig.getSwipeCardRandomLen() + KeyConfig.getSwipeCardDownGradeTransactionLen() > 0) {
					AppLog.warn(tag,
							"no random number or downgrade transaction flag input detected.");

					broadcastError("ERROR_SWIPECARD", "parameter wrong");

					return null;
				}
			}

			// This runs after the flag handling: a P2 still at 0x80, whether no flag was given or
			// the flag was 0x00, goes out as 0x87.
			if (send[3] == (byte) 0x80) {
				send[3] = (byte) 0x87;
			}

			// The frame is the 5-byte header, the 14-byte body and the extra data. An 8-byte
			// random value plus a downgrade flag add 9 bytes, giving 28 bytes with byte 4 = 9 + 14
			// = 23. Without extra data, byte 4 keeps the template's value.
			byte[] bDynamicData = new byte[19 + buffer.length() / 2];
			System.arraycopy(send, 0, bDynamicData, 0, 5);
			System.arraycopy(temp, 0, bDynamicData, 5, 14);

			if (buffer.length() != 0 && buffer.length() % 2 == 0) {
				byte[] tempBuffer = HexUtils.fromHex(buffer.toString());
				bDynamicData[4] = (byte) (tempBuffer.length + 14);
				System.arraycopy(tempBuffer, 0, bDynamicData, 19,
						tempBuffer.length);
			}

			byte[] retBuffer = new byte[300];
			int ret = exchange(bDynamicData, bDynamicData.length, retBuffer,
					7000);

			// Runs after every swipe exchange, whatever its outcome. A P2 of 0x42 or 0x44 is used
			// for one swipe and then set back to 0x80, unless this reply sets it again below.
			if (KeyConfig.getSwipeCardP2() == 0x42
					|| KeyConfig.getSwipeCardP2() == 0x44) {
				KeyConfig.setSwipeCardP2((byte) 0x80);
			}

			// The failure code is 0011 when cancelled has been set by the end of the 300 ms pause
			// and 0010 otherwise. Only ret -3 also broadcasts a timeout.
			if (ret < 2) {
				AppLog.error(tag, "error occurs,ret=" + ret);
				DebugLog.log("d", tag, "error occurs,ret=" + ret);

				Log.e(tag, "error occurs,ret=" + ret);

				if (ret == -3) {
					AppLog.warn(tag, "command interaction timeout!");
					DebugLog.log("d", tag, "command interaction timeout!");

					broadcastError("ERROR_SWIPECARD", "interaction timeout");
				}

				Thread.currentThread();
				Thread.sleep(300);

				Log.e(tag, "isCancel = " + cancelled);

				if (cancelled) {
					result.put("errorCode", "0011"); // 按了取消
					cancelled = false;
				} else {
					result.put("errorCode", "0010"); // 设备未响应
					cancelled = false;
				}
			} else {
				// abRet holds exactly the ret bytes received, so its last two are the status word.
				byte[] abRet = new byte[ret];
				System.arraycopy(retBuffer, 0, abRet, 0, abRet.length);

				if (abRet[ret - 2] != (byte) 0x90 || abRet[ret - 1] != 0x00) {
					AppLog.warn(tag, "failed fetching card information");
					String errorCode = HexUtils.toHex(new byte[] {
							abRet[ret - 2], abRet[ret - 1] });

					result.put("errorCode", errorCode);

					// For status 8510, the bytes before the status word are also returned as
					// limitAmt.
					if ("8510".equals(errorCode)) {
						String sAmt = ByteStringUtil.bytesToString(abRet,
								ret - 2);
						result.put("limitAmt", sAmt);
					}

					DebugLog.log("d", tag,
							"failed fetching card information error code is "
									+ errorCode);

					broadcastError("ERROR_SWIPECARD", errorCode);
				} else {
					// The reply is one card-type byte, the TLV data and two status bytes, so info
					// is ret - 3 bytes long. A reply of only 90 00 makes this length negative;
					// that throws and ends in errorCode 0012.
					byte[] info = new byte[abRet.length - 3];

					// A reply with only the card-type byte and 90 00 returns 9001 when that byte
					// is 0x01 and 9002 otherwise, with no card fields. It also stores P2 0x42 or
					// 0x44 for the next swipe or confirmation.
					if (info.length == 0) {
						String errCode = "9002";

						if (abRet[0] == 0x01) {
							errCode = "9001";
							KeyConfig.setSwipeCardP2((byte) 0x42);
						} else {
							errCode = "9002";
							KeyConfig.setSwipeCardP2((byte) 0x44);
						}

						result.put("errorCode", errCode);

						return result;
					}

					// Skips abRet[0], the card-type byte that selects the case below.
					System.arraycopy(abRet, 1, info, 0, info.length);

					DebugLog.log("d", tag,
							"check card type is " + abRet[0]);

					switch (abRet[0]) { // 卡类型
					case 0x00:
						TlvParser parser = new TlvParser(new byte[] {
								(byte) 0x01, (byte) 0x02, (byte) 0x03,
								(byte) 0x04, (byte) 0x05, (byte) 0x06,
								(byte) 0x07, (byte) 0x08, (byte) 0x09,
								(byte) 0x0a, });

						String cardNumber = "";
						String cardholderName = "";
						String expiryDate = "";
						String serviceCode = "";
						String encTrack1Ex = "";
						String encTrack2Ex = "";
						String encTrack3Ex = "";
						String randomNum = "";
						String batchFlowNum = "";
						String field36 = "";

						// Tags with no case below, such as 0x0a, are parsed but dropped unless
						// they equal batchflowTag.
						TlvItem[] items3 = parser.parse(info);

						// Fewer than four items, or none, is only logged. The call still returns
						// 9000, with empty strings in place of the missing fields.
						if (items3 == null || items3.length < 4) {
							AppLog.warn(tag, "track data back is not enough！");
							DebugLog.log("d", tag,
									"track data back is not enough,tlv len is "
											+ (items3 == null ? 0 : items3.length));
						} else {
							for (int i = 0; i < items3.length; i++) {
								String value = null;

								// Items with a null or empty value are skipped, so their fields
								// keep the empty default.
								if (items3[i].getValue() == null) {
									continue;
								}

								if (items3[i].getValue().length == 0) {
									continue;
								}

								value = ByteStringUtil.bytesToString(
										items3[i].getValue(),
										items3[i].getValue().length);
								// Each value is uppercased with the default locale before the tag
								// checks, so the card number tested below holds F rather than f.
								value = value.toUpperCase(Locale.getDefault());

								// A tag equal to batchflowTag is stored as batchFlowNum ahead of the
								// fixed tag meanings below.
								if (Integer.valueOf(items3[i].getTag()) == KeyConfig
										.getBatchflowTag()) {
									AppLog.warn(tag,
											"checkCard batchFlowNum:" + value);
									DebugLog.log("d", tag,
											"checkCard batchFlowNum:" + value);
									batchFlowNum = value;
									continue;
								}

								switch (Integer.valueOf(items3[i].getTag())) {
								case 0x01:
									// When an F appears after position 0, the last character is
									// dropped; e.g. "1234567890123F" becomes "1234567890123". An F
									// only at position 0 does not count, because indexOf must be
									// above 0.
									if (value.indexOf("f") > 0
											|| value.indexOf("F") > 0) {
										value = value.substring(0, value
												.length() - 1);
									}

									AppLog.warn(tag, "checkCard cardNumber:"
											+ maskCardNumber(value));
									DebugLog.log("d", tag,
											"checkCard cardNumber:" + maskCardNumber(value));

									cardNumber = value;
									break;
								case 0x02:
									// A trailing F is removed from track data only when encTrackType
									// is 0x01.
									if (KeyConfig.getEncTrackType() == 0x01) {
										if (value.endsWith("f")
												|| value.endsWith("F")) {
											value = value.substring(0, value
													.length() - 1);
										}
									}

									AppLog.warn(tag,
											"checkCard encTrack2Ex:" + value);

									DebugLog.log("d", tag,
											"checkCard encTrack2Ex:" + value);

									encTrack2Ex = value;
									break;
								case 0x03:
									if (KeyConfig.getEncTrackType() == 0x01) {
										if (value.endsWith("f")
												|| value.endsWith("F")) {
											value = value.substring(0, value
													.length() - 1);
										}
									}

									AppLog.warn(tag,
											"checkCard encTrack3Ex:" + value);
									DebugLog.log("d", tag,
											"checkCard encTrack3Ex:" + value);

									encTrack3Ex = value;
									break;
								case 0x04:
									AppLog.warn(tag,
											"checkCard expiryDate:" + value);
									DebugLog.log("d", tag,
											"checkCard expiryDate:" + value);
									expiryDate = value;
									break;
								case 0x05:
									AppLog.warn(tag,
											"checkCard serviceCode:" + value);

									DebugLog.log("d", tag,
											"checkCard serviceCode:" + value);

									serviceCode = value;
									break;
								case 0x06:
									AppLog.warn(tag,
											"checkCard randomNum:" + value);
									DebugLog.log("d", tag,
											"checkCard randomNum:" + value);

									randomNum = value;
									break;
								case 0x07:
									AppLog.warn(tag,
											"checkCard batchFlowNum:" + value);
									DebugLog.log("d", tag,
											"checkCard batchFlowNum:" + value);

									batchFlowNum = value;
									break;
								case 0x08:
									// With encTrackType = 0x01 the value is hex-decoded and each byte
									// becomes one char; e.g. "4142" becomes "AB".
									if (KeyConfig.getEncTrackType() == 0x01
											&& value != null) {
										byte[] trackData = HexUtils
												.fromHex(value);
										StringBuffer trackBuffer = new StringBuffer();

										for (int j = 0; j < trackData.length; j++) {
											trackBuffer
													.append((char) trackData[j]);
										}

										value = trackBuffer.toString();
									}
									AppLog.warn(tag,
											"checkCard encTrack1Ex:" + value);
									DebugLog.log("d", tag,
											"checkCard encTrack1Ex:" + value);
									encTrack1Ex = value;
									break;
								case 0x09:
									AppLog.warn(tag,
											"checkCard field36:" + value);

									DebugLog.log("d", tag,
											"checkCard field36:" + value);

									field36 = value;
									break;
								}
							}
						}

						// No tag case sets cardholderName, so it is returned as an empty string.
						result.put("errorCode", "9000");
						result.put("cardType", "00");
						result.put("cardNumber", cardNumber);
						result.put("cardholderName", cardholderName);
						result.put("expiryDate", expiryDate);
						result.put("serviceCode", serviceCode);
						result.put("encTrack1Ex", encTrack1Ex);
						result.put("encTrack2Ex", encTrack2Ex);
						result.put("encTrack3Ex", encTrack3Ex);
						result.put("randomNum", randomNum);
						result.put("batchFlowNum", batchFlowNum);
						result.put("field36", field36);

						break;
					case 0x01:
						// A fresh map replaces result, which is still empty at this point.
						result = new HashMap<String, String>();

						TlvParser parser2 = new TlvParser(new byte[] {
								(byte) 0x01, (byte) 0x02, (byte) 0x03,
								(byte) 0x04, (byte) 0x05, (byte) 0x06,
								(byte) 0x07, (byte) 0x08, (byte) 0x09,
								(byte) 0x0a, (byte) 0x0b, (byte) 0x0c,
								(byte) 0x99 });

						// cardNumber and the other names reused below were declared in case 0x00
						// and share the switch's scope, so they are reset to empty here rather
						// than declared again.
						String cardSeqNum = "";
						cardNumber = "";
						String icData = "";
						encTrack2Ex = "";
						expiryDate = "";
						randomNum = "";
						batchFlowNum = "";
						field36 = "";
						String signTicketInfo = "";

						TlvItem[] items2 = parser2.parse(info);

						if (items2 == null || items2.length < 4) {
							AppLog.warn(tag, "IC card data back is not enough！");
							DebugLog.log("d", tag,
									"IC card data back is not enough,tlv len is "
											+ (items2 == null ? 0 : items2.length));
						} else {
							for (int i = 0; i < items2.length; i++) {
								String value = null;

								if (items2[i].getValue() == null) {
									continue;
								}

								if (items2[i].getValue().length == 0) {
									continue;
								}

								value = ByteStringUtil.bytesToString(
										items2[i].getValue(),
										items2[i].getValue().length);
								value = value.toUpperCase(Locale.getDefault());

								if (Integer.valueOf(items2[i].getTag()) == KeyConfig
										.getBatchflowTag()) {
									AppLog.warn(tag,
											"checkCard batchFlowNum:" + value);
									DebugLog.log("d", tag,
											"checkCard batchFlowNum:" + value);
									batchFlowNum = value;
									continue;
								}

								switch (Integer.valueOf(items2[i].getTag())) {
								case 0x01:
									AppLog.warn(tag,
											"checkCard cardSeqNum:" + value);
									DebugLog.log("d", tag,
											"checkCard cardSeqNum:" + value);

									cardSeqNum = value;
									break;
								case 0x02:
									if (value.indexOf("f") > 0
											|| value.indexOf("F") > 0) {
										value = value.substring(0, value
												.length() - 1);
									}

									AppLog.warn(tag, "checkCard cardNumber:"
											+ maskCardNumber(value));
									DebugLog.log("d", tag,
											"checkCard cardNumber:" + maskCardNumber(value));

									cardNumber = value;
									break;
								case 0x03:
									AppLog.warn(tag, "checkCard icData:" + value);
									DebugLog.log("d", tag, "checkCard icData:"
											+ value);

									icData = value;
									break;
								case 0x04:
									AppLog.warn(tag,
											"checkCard encTrack2Ex:" + value);

									DebugLog.log("d", tag,
											"checkCard encTrack2Ex:" + value);

									encTrack2Ex = value;
									break;
								case 0x05:
									AppLog.warn(tag,
											"checkCard expiryDate:" + value);
									DebugLog.log("d", tag,
											"checkCard expiryDate:" + value);

									expiryDate = value;
									break;
								case 0x06:
									AppLog.warn(tag, "checkCard randomNum:"
											+ value);
									DebugLog.log("d", tag,
											"checkCard randomNum:" + value);
									randomNum = value;
									break;
								case 0x07:
									AppLog.warn(tag,
											"checkCard batchFlowNum:" + value);
									DebugLog.log("d", tag,
											"checkCard batchFlowNum:" + value);

									batchFlowNum = value;
									break;
								case 0x09:
									AppLog.warn(tag,
											"checkCard field36:" + value);
									DebugLog.log("d", tag,
											"checkCard field36:" + value);

									field36 = value;
									break;
								// -103 equals (byte) 0x99, the last tag given to parser2, so this
								// case handles that tag.
								case -103:
									AppLog.warn(tag,
											"checkCard signTicketInfo:" + value);
									DebugLog.log("d", tag,
											"checkCard signTicketInfo:" + value);
									signTicketInfo = value;
									break;
								}
							}
						}

						result.put("errorCode", "9000");
						result.put("cardType", "01");
						result.put("cardSeqNum", cardSeqNum);
						result.put("cardNumber", cardNumber);
						result.put("icData", icData);
						result.put("encTrack2Ex", encTrack2Ex);
						result.put("expiryDate", expiryDate);
						result.put("randomNum", randomNum);
						result.put("batchFlowNum", batchFlowNum);
						result.put("signTicketInfo", signTicketInfo);
						result.put("field36", field36);

						break;

					case 0x02:
						// Reads the same tags as case 0x01, except that tag 0x08 becomes
						// isSignAndPin; it uses its own variables.
						result = new HashMap<String, String>();
						TlvParser parser3 = new TlvParser(new byte[] {
								(byte) 0x01, (byte) 0x02, (byte) 0x03,
								(byte) 0x04, (byte) 0x05, (byte) 0x06,
								(byte) 0x07, (byte) 0x08, (byte) 0x09,
								(byte) 0x0a, (byte) 0x0b, (byte) 0x0c,
								(byte) 0x99 });

						String cardSeqNum2 = "";
						String cardNumber2 = "";
						String icData2 = "";
						String encTrack2Ex2 = "";
						String expiryDate2 = "";
						String randomNum2 = "";
						String batchFlowNum2 = "";
						String field362 = "";
						String signTicketInfo2 = "";
						String isSignAndPin2 = "";

						TlvItem[] items4 = parser3.parse(info);

						if (items4 == null || items4.length < 4) {
							AppLog.warn(tag, "IC card data back is not enough！");
							DebugLog.log("d", tag,
									"IC card data back is not enough,tlv len is "
											+ (items4 == null ? 0 : items4.length));
						} else {
							for (int i = 0; i < items4.length; i++) {
								String value = null;

								if (items4[i].getValue() == null) {
									continue;
								}

								if (items4[i].getValue().length == 0) {
									continue;
								}

								value = ByteStringUtil.bytesToString(
										items4[i].getValue(),
										items4[i].getValue().length);
								value = value.toUpperCase(Locale.getDefault());

								if (Integer.valueOf(items4[i].getTag()) == KeyConfig
										.getBatchflowTag()) {
									AppLog.warn(tag,
											"checkCard batchFlowNum:" + value);

									DebugLog.log("d", tag,
											"checkCard batchFlowNum:" + value);
									batchFlowNum2 = value;
									continue;
								}

								switch (Integer.valueOf(items4[i].getTag())) {
								case 0x01:
									AppLog.warn(tag,
											"checkCard cardSeqNum:" + value);
									DebugLog.log("d", tag,
											"checkCard cardSeqNum:" + value);

									cardSeqNum2 = value;
									break;
								case 0x02:
									if (value.indexOf("f") > 0
											|| value.indexOf("F") > 0) {
										value = value.substring(0, value
												.length() - 1);
									}

									AppLog.warn(tag, "checkCard cardNumber:"
											+ maskCardNumber(value));
									DebugLog.log("d", tag,
											"checkCard cardNumber:" + maskCardNumber(value));

									cardNumber2 = value;
									break;
								case 0x03:
									icData2 = value.toUpperCase(Locale
											.getDefault());
									AppLog.warn(tag, "checkCard icData:" + icData2);
									DebugLog.log("d", tag, "checkCard icData:"
											+ icData2);
									break;
								case 0x04:
									AppLog.warn(tag,
											"checkCard encTrack2Ex:" + value);
									DebugLog.log("d", tag,
											"checkCard encTrack2Ex:" + value);

									encTrack2Ex2 = value;
									break;
								case 0x05:
									AppLog.warn(tag,
											"checkCard expiryDate:" + value);
									DebugLog.log("d", tag,
											"checkCard expiryDate:" + value);

									expiryDate2 = value;
									break;
								case 0x06:
									AppLog.warn(tag, "checkCard randomNum:"
											+ value);
									DebugLog.log("d", tag,
											"checkCard randomNum:" + value);
									randomNum2 = value;
									break;
								case 0x07:
									AppLog.warn(tag,
											"checkCard batchFlowNum:" + value);
									DebugLog.log("d", tag,
											"checkCard batchFlowNum:" + value);
									batchFlowNum2 = value;
									break;
								case 0x08:
									AppLog.warn(
											tag,
											"checkCard isSignAndPin:"
													+ value);
									DebugLog.log("d", tag,
											"checkCard isSignAndPin:"
													+ value);
									isSignAndPin2 = value;
									break;
								case 0x09:
									AppLog.warn(tag,
											"checkCard field36:" + value);
									DebugLog.log("d", tag,
											"checkCard field36:" + value);
									field362 = value;
									break;
								case -103:
									AppLog.warn(tag,
											"checkCard signTicketInfo:" + value);
									DebugLog.log("d", tag,
											"checkCard signTicketInfo:" + value);
									signTicketInfo2 = value;
									break;
								}
							}
						}

						result.put("errorCode", "9000");
						result.put("cardType", "02");
						result.put("cardSeqNum", cardSeqNum2);
						result.put("cardNumber", cardNumber2);
						result.put("icData", icData2);
						result.put("encTrack2Ex", encTrack2Ex2);
						result.put("expiryDate", expiryDate2);
						result.put("randomNum", randomNum2);
						result.put("batchFlowNum", batchFlowNum2);
						result.put("signTicketInfo", signTicketInfo2);
						result.put("isSignAndPin", isSignAndPin2);
						result.put("field36", field362);
						break;

					// Any other card-type byte leaves result empty, so the caller gets a map with
					// no errorCode.
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception gives errorCode 0012 in the map built so far, plus an "execute error"
			// broadcast.
			AppLog.error(tag, "error occurs trying to get swipe card Information.");
			DebugLog.log("d", tag, "error occurs trying to get swipe card Information.");

			e.printStackTrace();

			result.put("errorCode", "0012");

			broadcastError("ERROR_SWIPECARD", "execute error");

			return result;
		}

		return result;
	}

	/**
	 * params[0] 交易信息，最长10个字符
	 */
	private boolean confirmTransactionInternal(String... params) {
		// Stays false; the only true return is on status 90 00.
		boolean result = false;

		try {
			DebugLog.log("d", tag, "prepare to confirm transaction");

			// Without a connection the method returns false with no broadcast.
			if (!isConnected()) {
				AppLog.error(tag, "no connection avaliable");
				return false;
			}

			byte[] send = HexUtils.fromHex(commandSet
					.getCommand("CONFIRM_TRANSACTION"));

			// Without params, the template command is sent unchanged.
			if (params != null && params.length > 0) {
				DebugLog.log("d", tag, "confirm transaction message is "
						+ params[0]);
				StringBuffer buffer = new StringBuffer();

				String tmp = params[0];

				// The limit counts characters, not bytes; the GBK encoding in toHex can turn 10
				// characters into up to 20 bytes.
				if (tmp == null || tmp.length() > 10) {
					AppLog.error(tag, "message length is not consistent with format");

					DebugLog.log("d", tag,
							"message length is not consistent with format");

					broadcastError("ERROR_CONFIRMTRANSACTION",
							"parameter wrong");

					return result;
				}

				// For "OK", toHex gives "4F4B", so two data bytes follow the header.
				buffer.append(toHex(tmp));

				// Sized from the whole template plus the data, but only the first five template
				// bytes are copied into it.
				byte[] bBuffer = new byte[send.length + buffer.length() / 2];

				AppLog.error(tag, "message:" + buffer.toString());
				System.arraycopy(send, 0, bBuffer, 0, 5);

				// A non-empty message sets P2 (byte 3) to 0x01 and byte 4 to its byte count. An
				// empty string sets P2 to 0x02 and sends no data.
				if (buffer.length() > 0 && buffer.length() % 2 == 0) {
					byte[] bNumBuffer = HexUtils.fromHex(buffer.toString());
					System.arraycopy(bNumBuffer, 0, bBuffer, 5,
							bNumBuffer.length);
					bBuffer[3] = 0x01;
					bBuffer[4] = (byte) bNumBuffer.length;
				} else if (buffer.length() == 0) {
					bBuffer[3] = 0x02;
				}

				send = bBuffer;
			}

			byte[] retBuffer = new byte[300];

			int ret = exchange(send, send.length, retBuffer, 3000);

			// A P2 of 0x42 or 0x44 left by a short swipe reply becomes 0x87 here, not the 0x80 a
			// swipe restores. The next swipe then sends 0x87 and ignores any P2 flag.
			if (KeyConfig.getSwipeCardP2() == 0x42
					|| KeyConfig.getSwipeCardP2() == 0x44) {
				KeyConfig.setSwipeCardP2((byte) 0x87);
			}

			// Without a status word the method returns false, and only ret -3 is broadcast.
			if (ret < 2) {
				DebugLog.log("d", tag, "order interaction failed ret is " + ret);

				AppLog.error(tag, "order interaction failed");

				if (ret == -3) {
					AppLog.warn(tag, "command interaction timeout!");

					broadcastError("ERROR_CONFIRMTRANSACTION",
							"interaction timeout");
				}
			} else if (retBuffer[ret - 2] == (byte) 0x90
					&& retBuffer[ret - 1] == 0x00) {
				AppLog.info(tag, "operation executed success.");

				DebugLog.log("d", tag, "operation executed success.");

				return true;
			} else {
				DebugLog.log("d", tag,
						"confirm transaction error code is "
								+ HexUtils.toHex(new byte[] {
										retBuffer[ret - 2], retBuffer[ret - 1] }));

				broadcastError("ERROR_CONFIRMTRANSACTION",
						HexUtils.toHex(new byte[] { retBuffer[ret - 2],
								retBuffer[ret - 1] }));
			}
		} catch (Exception e) {
			DebugLog.log("d", tag, "error occurs trying to confirm transaction");

			AppLog.error(tag, "error occurs trying to confirm transaction");

			e.printStackTrace();

			broadcastError("ERROR_CONFIRMTRANSACTION", "execute error");

			return false;
		}

		return result;
	}

	/**
	 * Keeps the first six and last four characters and stars the rest, but only when the length is
	 * above 10; shorter values are fully starred. "1234567890123456" becomes "123456******3456",
	 * and a 10-character value becomes ten stars.
	 */
	private String maskCardNumber(String cardNumber) {
		if (cardNumber == null) {
			return null;
		}

		int len = cardNumber.length();
		StringBuilder masked = new StringBuilder(len);

		for (int i = 0; i < len; i++) {
			if (len > 10 && (i < 6 || i >= len - 4)) {
				masked.append(cardNumber.charAt(i));
			} else {
				masked.append('*');
			}
		}

		return masked.toString();
	}

	/**
	 * Encodes the message as GBK and writes each byte as two uppercase hex digits, high nibble
	 * first. Masking before the shift keeps negative bytes in range, so 0xC4 gives indexes 12 and
	 * 4, "C4". Returns null if encoding fails.
	 */
	private String toHex(String msg) {
		try {
			byte[] bArr = msg.getBytes("GBK");

			final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7',
					'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
			final int BIT_04 = 0x0f;
			final int BIT_48 = 0xf0;
			final int QFY = 4;

			final int BIN_QFY = 0;

			StringBuilder result = new StringBuilder(2 * bArr.length);

			for (int i = 0; i < bArr.length; i++) {
				result.append(digits[(bArr[i] & BIT_48) >> QFY]).append(
						digits[(bArr[i] & BIT_04) >> BIN_QFY]);
			}

			return result.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the worker's map as is, or null for a missing connection or a rejected parameter;
	 * the whole map, encPinblock included, is logged.
	 */
	public HashMap<String, String> getEncPinblock(String pinblock, byte mode,
			Object... params) {
		AppLog.debug(tag, "getEncPinblock invoked");
		HashMap<String, String> result = this.fetchEncPinblock(pinblock, mode,
				params);
		AppLog.warn(tag, "result:" + result);
		AppLog.debug(tag, "getEncPinblock invoked over");

		return result;
	}

	/**
	 * The caller gets the unmasked map. Only the copy used for logging has cardNumber masked, so
	 * the log shows at most its first six and last four characters.
	 */
	public HashMap<String, String> swipeCard(String amount, String transdate,
			byte type, byte timeout, Object... params) {
		AppLog.debug(tag, "swipeCard invoked");
		HashMap<String, String> result = this.swipeCardInternal(amount,
				transdate, type, timeout, params);
		HashMap<String, String> logResult = result;
		if (result != null && result.containsKey("cardNumber")) {
			logResult = new HashMap<String, String>(result);
			logResult.put("cardNumber",
					maskCardNumber(result.get("cardNumber")));
		}
		AppLog.warn(tag, "result:" + logResult);
		AppLog.debug(tag, "swipeCard invoked over");

		return result;
	}

	/**
	 * Passes params through unchanged; the result is true only when the device answers 90 00.
	 */
	public boolean confirmTransaction(String... params) {
		AppLog.debug(tag, "confirmTransaction invoked");
		boolean result = this.confirmTransactionInternal(params);
		AppLog.warn(tag, "result:" + result);
		AppLog.debug(tag, "confirmTransaction invoked over");

		return result;
	}
}
