package com.soldania.protol.android;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;

/**
 * Sends the card transaction command to the reader, waits for its acknowledgement, then reads
 * status frames until one of them decides the result.
 */
public class BLECommandController {

	Logger logger = Logger.getInstance(BLECommandController.class);

	public static int SWAP_CARD_STATUS = -1;

	private ICommandConstant CMD = new ICommandConstant();
	CommandAnalyze commandAnalyze;

	private int randomlength = 0;
	private boolean userstop;
	/**
	 * check_* values are the waitACK states; RESULT_* values are written into Return_Result.
	 */
	static int check_false = 2;
	private static int check_exit = 3;
	private static int check_timeout = 4;
	CommunicationListener listener;
	private static byte RESULT_TIMEOUT = 1;
	private static byte RESULT_CRCERR = -1;
	private static byte RESULT_EXIT = 10;

	public CommandReturn statEmvSwiperI21(byte authType, byte[] tdkIndex,
									   byte[] disperseFactor, String cardNo,
									   byte[] amount, int timeout, TransactionInfo transactionInfo) {
		logger.debug("IC卡交易命令");
		CommandReturn comret = new CommandReturn();
		userstop = false;
		// 按位展开tdkIndex[0]
		String binaryStr = Util.byteToBinaryStr(tdkIndex[0]);
		char[] peopleBinary = binaryStr.toCharArray();
		boolean[] flags = new boolean[8];
		// flags[k] takes the character at index 7 - k, so flags[0] comes from the last character
		// of the binary string. For example, "00000001" sets only flags[0]. The string must have
		// at least 8 characters or the indexing throws.
		for (int i = flags.length - 1; i >= 0; i--) {
			if (peopleBinary[i] == '1') {
				flags[flags.length - 1 - i] = true;
			} else {
				flags[flags.length - 1 - i] = false;
			}
		}
		// flags[0]决定随机数是否由双方产生
		byte[] randomNumber = null;
		// When flag 0 is clear, no random number goes into the command and randomlength is 8; when
		// it is set, disperseFactor is sent and randomlength is 4. The length is kept on the
		// instance, so it outlasts this call and the next call overwrites it.
		if (!flags[0]) {
			randomNumber = null;
			randomlength = 8;
		} else {
			this.randomlength = 4;
			randomNumber = disperseFactor;
		}
		byte[] command = CMD.getStatEmvSwiperCommandI21(timeout, authType,
				tdkIndex, randomNumber, cardNo, amount, transactionInfo);


		PendingCommand pendingCommand = waitACK(command);

		// The waitACK state picks the path: timeout and exit return at once, and any state other
		// than check_false goes on to read status frames.
		if (pendingCommand.state == check_timeout) {
			comret.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pendingCommand.state == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pendingCommand.state != check_false) {
			listener.onWaitingOper();
			// This loop leaves only through the break on a null read; every status either
			// continues reading or returns, so the userstop check below runs only when a read
			// returns null.
			while (true) {

				// Wait time is timeout + 3, then times 1000. For example, a timeout of 60 gives
				// 63000, three units more than the timeout placed in the command.
				byte[] data1 = comm_read((timeout + 3) * 1000);

				if (data1 == null) {
					break;
				}

				comret = commandAnalyze.Parse_Preliminary(data1);

				// These statuses are progress prompts; each informs the listener and keeps reading
				// for the next frame.
				if (comret.Return_Result == -124) {
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					listener.onError(-2001, "IC卡操作失败, 继续插卡");
					continue;

				} else if (comret.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
					continue;
				} else if (comret.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					listener.onWaitingPin();
					continue;

				} else if (comret.Return_Result == -117) {
					logger.debug("使用非接卡");
					// SWAP_CARD_STATUS is static, so setting it affects every instance, and this
					// method never resets it.
					SWAP_CARD_STATUS = 0;
					listener.onQueryIcRecord(22, "非接卡已接触");
					continue;

				} else if (comret.Return_Result == -118) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onQueryIcRecord(22, "非接卡已接触");
					continue;
				} else if (comret.Return_Result == -119) {
					logger.debug("请移除卡片");
					listener.onRemoveCard(0, "请移除卡片");
					continue;

				} else if (comret.Return_Result == -116) {
					logger.debug("读非接卡失败");
					return comret;
				} else if (comret.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return comret;
				} else if (comret.Return_Result == 1) {
					logger.debug("用户刷卡超时");
					listener.onTimeout();
					return comret;

				} else if (data1[3] == 9 && data1[3] == 7) {
					comret.Return_Result = 1;
					return comret;
				} else if (comret.Return_Result == 0) {

					logger.debug("cardbyte data length: " + data1.length);
					// If parsing throws, the exception is only printed. The caller then gets the
					// status from the preliminary parse with only the fields copied before the
					// failure.
					try {
						ReturnData returnData = parseStatEmvSwiperSecondEx(data1,
								timeout, null, null);

						// Return_Result is replaced by the acknowledgement result from the full
						// parse, so it may no longer be 0.
						comret.Return_Result = returnData.getAckResult();
						comret.orignalTrack = returnData.getData();
						comret.Return_PSAMNo = returnData.getKsn();
						comret.encTrack = returnData.getCardData();
						comret.Return_PSAMTrack = returnData.getCardData();

						comret.trackLengths = returnData
								.getCardTrackEncypedLength();

						comret.orignalTrackLengths = returnData
								.getCardTrackLength();

						StringBuffer buf = new StringBuffer();
						// Track lengths are logged only when exactly three are present; anything
						// else is logged as null.
						if (null != comret.trackLengths && comret.trackLengths.length == 3) {
							int track1Length1 = comret.trackLengths[0];
							buf.append("track1Length1:" + track1Length1 + "\n");

							int track1Length2 = comret.trackLengths[1];
							buf.append("track1Length2:" + track1Length2 + "\n");

							int track1Length3 = comret.trackLengths[2];
							buf.append("track1Length3:" + track1Length3 + "\n");
						} else {
							buf.append("comret.trackLengths is null");
						}
						if (null != comret.orignalTrackLengths && comret.orignalTrackLengths.length == 3) {
							buf.append("orignalTrack1Length1:"
									+ comret.orignalTrackLengths[0] + "\n");

							buf.append("orignalTrack1Length2:"
									+ comret.orignalTrackLengths[1] + "\n");

							buf.append("orignalTrack1Length3:"
									+ comret.orignalTrackLengths[2] + "\n");
						} else {
							buf.append("comret.orignalTrackLengths is null");
						}
						logger.debug("statEmvSwiperI21 buf.toString()" + buf.toString());

						comret.Return_PSAMRandom = returnData.getRandomData();
						comret.Return_CardNo = returnData.getCardNoData();
						comret.Return_ENCCardNo = returnData.getCardNoData();
						comret.Return_PAN = returnData.getPan();
						comret.cardexpiryDate = returnData.getCardValidDate();
						comret.Return_PSAMMAC = returnData.getMac();
						comret.CardType = returnData.getCardType();// 判断是IC卡还是有CP卡
						comret.Return_PSAMRandom = returnData.getRandomData();
						comret.CardSerial = returnData.getCardSeriNo();

						comret.emvDataInfo = returnData.getIc55Data();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Any status not handled above also ends here, returning the preliminary parse
				// unchanged.
				return comret;
			}
			// A null read after userstop is set is taken as a user stop and clears the flag;
			// otherwise it is reported through Timeout_error.
			if (userstop) {
				userstop = false;
			} else {
				Timeout_error(comret);
			}
		} else {

			// The reply was rejected; with no data it counts as a checksum error, and otherwise
			// the device's own reply is parsed and returned.
			if (pendingCommand.data == null) {
				comret.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				try {
					comret = commandAnalyze
							.Parse_Preliminary(pendingCommand.data);

				} catch (Exception e) {
					e.printStackTrace();
				}
				logger.debug("应答信息错误，应答结果为" + Util.toHex(comret.Return_Result));
			}
		}

		return comret;
	}


	public CommandReturn statEmvSwiperI21(byte authType, byte[] tdkIndex,
									   byte[] disperseFactor, String cardNo,
									   byte[] amount, int timeout, TransactionInfo transactionInfo, Customer customer) {
		logger.debug("IC卡交易命令");
		CommandReturn comret = new CommandReturn();
		userstop = false;
		// 按位展开tdkIndex[0]
		String binaryStr = Util.byteToBinaryStr(tdkIndex[0]);
		char[] peopleBinary = binaryStr.toCharArray();
		boolean[] flags = new boolean[8];
		for (int i = flags.length - 1; i >= 0; i--) {
			if (peopleBinary[i] == '1') {
				flags[flags.length - 1 - i] = true;
			} else {
				flags[flags.length - 1 - i] = false;
			}
		}
		byte[] randomNumber = null;
		if (!flags[0]) {
			logger.debug("随机数由示例设备产生，所以传null");
			randomNumber = null;
			randomlength = 8;
		} else {
			logger.debug("随机数由双方产生");
			this.randomlength = 4;
			randomNumber = disperseFactor;
		}
		byte[] command = CMD.getStatEmvSwiperCommandI21(timeout, authType,
				tdkIndex, randomNumber, cardNo, amount, transactionInfo, customer);


		PendingCommand pendingCommand = waitACK(command);

		if (pendingCommand.state == check_timeout) {
			comret.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pendingCommand.state == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pendingCommand.state != check_false) {
			listener.onWaitingOper();
			while (true) {

				byte[] data1 = comm_read((timeout + 3) * 1000);

				if (data1 == null) {
					break;
				}

				comret = commandAnalyze.Parse_Preliminary(data1);

				if (comret.Return_Result == -124) {
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					listener.onError(-2001, "IC卡操作失败, 继续插卡");
					continue;

				} else if (comret.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
					continue;
				} else if (comret.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					listener.onWaitingPin();
					continue;

				} else if (comret.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -116) {
					logger.debug("读非接卡失败");
					return comret;
				} else if (comret.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return comret;
				} else if (comret.Return_Result == 1) {
					logger.debug("用户刷卡超时");
					listener.onTimeout();
					return comret;

				} else if (data1[3] == 9 && data1[3] == 7) {
					comret.Return_Result = 1;
					return comret;
				} else if (comret.Return_Result == 0) {

					logger.debug("cardbyte data length: " + data1.length);

					// There is no try block here, so a parse failure propagates to the caller.
					ReturnData returnData = parseStatEmvSwiperSecondEx(data1,
							timeout, null, customer);

					comret.Return_Result = returnData.getAckResult();
					comret.orignalTrack = returnData.getData();
					comret.Return_PSAMNo = returnData.getKsn();
					comret.encTrack = returnData.getCardData();
					comret.Return_PSAMTrack = returnData.getCardData();

					comret.trackLengths = returnData
							.getCardTrackEncypedLength();


					comret.orignalTrackLengths = returnData
							.getCardTrackLength();

					StringBuffer buf = new StringBuffer();
					if (null != comret.trackLengths && comret.trackLengths.length == 3) {
						int track1Length1 = comret.trackLengths[0];
						buf.append("track1Length1:" + track1Length1 + "\n");

						int track1Length2 = comret.trackLengths[1];
						buf.append("track1Length2:" + track1Length2 + "\n");

						int track1Length3 = comret.trackLengths[2];
						buf.append("track1Length3:" + track1Length3 + "\n");
					} else {
						buf.append("comret.trackLengths is null");
					}
					if (null != comret.orignalTrackLengths && comret.orignalTrackLengths.length == 3) {
						buf.append("orignalTrack1Length1:"
								+ comret.orignalTrackLengths[0] + "\n");

						buf.append("orignalTrack1Length2:"
								+ comret.orignalTrackLengths[1] + "\n");

						buf.append("orignalTrack1Length3:"
								+ comret.orignalTrackLengths[2] + "\n");
					} else {
						buf.append("comret.orignalTrackLengths is null");
					}
					logger.debug("statEmvSwiperI21 Customer buf.toString()" + buf.toString());

					comret.Return_PSAMRandom = returnData.getRandomData();
					comret.Return_CardNo = returnData.getCardNoData();
					comret.Return_ENCCardNo = returnData.getCardNoData();
					comret.orignalTrackLengths = returnData.getCardTrackLength();
					comret.Return_PAN = returnData.getPan();
					comret.cardexpiryDate = returnData.getCardValidDate();
					comret.Return_PSAMMAC = returnData.getMac();
					comret.CardType = returnData.getCardType();// 判断是IC卡还是有CP卡
					comret.CardSerial = returnData.getCardSeriNo();

					comret.emvDataInfo = returnData.getIc55Data();

				}

				return comret;
			}
			if (userstop) {
				userstop = false;
			} else {
				Timeout_error(comret);
			}
		} else {

			if (pendingCommand.data == null) {
				comret.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				comret = commandAnalyze
						.Parse_Preliminary(pendingCommand.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(comret.Return_Result));
			}
		}

		return comret;
	}


	public CommandReturn statEmvSwiperI21(byte authType, byte[] tdkIndex,
									   byte[] disperseFactor, String cardNo,
									   byte[] amount, int timeout, TransactionInfo transactionInfo, ProtocolType protocolType) {
		logger.debug("IC卡交易命令");
		CommandReturn comret = new CommandReturn();
		userstop = false;
		// 按位展开tdkIndex[0]
		String binaryStr = Util.byteToBinaryStr(tdkIndex[0]);
		char[] peopleBinary = binaryStr.toCharArray();
		boolean[] flags = new boolean[8];
		for (int i = flags.length - 1; i >= 0; i--) {
			if (peopleBinary[i] == '1') {
				flags[flags.length - 1 - i] = true;
			} else {
				flags[flags.length - 1 - i] = false;
			}
		}
		// flags[0]决定随机数是否由双方产生
		byte[] randomNumber = null;
		if (!flags[0]) {
			randomNumber = null;
			randomlength = 8;
		} else {
			this.randomlength = 4;
			randomNumber = disperseFactor;
		}
		// The command is built exactly as in the first overload; protocolType is used only when
		// parsing the card data.
		byte[] command = CMD.getStatEmvSwiperCommandI21(timeout, authType,
				tdkIndex, randomNumber, cardNo, amount, transactionInfo);


		PendingCommand pendingCommand = waitACK(command);

		if (pendingCommand.state == check_timeout) {
			comret.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pendingCommand.state == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pendingCommand.state != check_false) {
			listener.onWaitingOper();
			while (true) {

				byte[] data1 = comm_read((timeout + 3) * 1000);

				if (data1 == null) {
					break;
				}

				comret = commandAnalyze.Parse_Preliminary(data1);

				if (comret.Return_Result == -124) {
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					listener.onError(-2001, "IC卡操作失败, 继续插卡");
					continue;

				} else if (comret.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
					continue;
				} else if (comret.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onNfcSwipingcard();
					continue;

				} else if (comret.Return_Result == -116) {
					logger.debug("读非接卡失败");
					return comret;
				} else if (comret.Return_Result == -119) {
					logger.debug("请移除卡片");
					listener.onRemoveCard(0, "请移除卡片");
					continue;

				}else if(comret.Return_Result== -120){
					logger.debug("提示用户输入密码");
					listener.onWaitingPin();
					continue;

				}
				else if (comret.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return comret;
				} else if(comret.Return_Result == -118){
					// 继续等待设备的下一条数据
					continue;
				}else if(comret.Return_Result == -117){
					logger.debug("读非接卡失败");
					return comret;
				}
				else if (comret.Return_Result == 1) {
					logger.debug("用户刷卡超时");
					listener.onTimeout();
					return comret;

				} else if (data1[3] == 9 && data1[3] == 7) {
					comret.Return_Result = 1;
					return comret;
				} else if (comret.Return_Result == 0) {

					logger.debug("cardbyte data length: " + data1.length);
					ReturnData returnData = parseStatEmvSwiperSecondEx(data1,
							timeout, protocolType,null);
					comret.Return_Result = returnData.getAckResult();
					comret.orignalTrack = returnData.getData();
					// When the reply carries no KSN, the PSAM number is used instead.
					if(returnData.getKsn()==null){
						comret.Return_PSAMNo = returnData.getPasmNo();
					}else {
						comret.Return_PSAMNo = returnData.getKsn();
					}
					comret.encTrack = returnData.getCardData();
					comret.Return_PSAMTrack = returnData.getCardData();

					comret.trackLengths = returnData
							.getCardTrackEncypedLength();


					comret.orignalTrackLengths = returnData
							.getCardTrackLength();

					StringBuffer buf = new StringBuffer();
					if (null != comret.trackLengths && comret.trackLengths.length == 3) {
						int track1Length1 = comret.trackLengths[0];
						buf.append("track1Length1:" + track1Length1 + "\n");

						int track1Length2 = comret.trackLengths[1];
						buf.append("track1Length2:" + track1Length2 + "\n");

						int track1Length3 = comret.trackLengths[2];
						buf.append("track1Length3:" + track1Length3 + "\n");
					} else {
						buf.append("comret.trackLengths is null\n");
					}
					if (null != comret.orignalTrackLengths && comret.orignalTrackLengths.length == 3) {
						buf.append("orignalTrack1Length1:"
								+ comret.orignalTrackLengths[0] + "\n");

						buf.append("orignalTrack1Length2:"
								+ comret.orignalTrackLengths[1] + "\n");

						buf.append("orignalTrack1Length3:"
								+ comret.orignalTrackLengths[2] + "\n");
					} else {
						buf.append("comret.orignalTrackLengths is null\n");
					}
					logger.debug("statEmvSwiperI21 ProtocolType buf.toString(): " + buf.toString());
					// Return_PSAMTrack holds track 2 and then track 3, one after the other, split
					// by trackLengths[1] and [2]. For example, with lengths {0, 24, 40} and 64
					// bytes, track 2 is bytes 0 to 23 and track 3 is bytes 24 to 63. Track 2 may
					// come out empty; track 3 is set only when its length is above zero and fits
					// in the bytes left.
					if (null != comret.trackLengths && comret.trackLengths.length == 3
							&& null != comret.Return_PSAMTrack
							&& comret.trackLengths[1] >= 0
							&& comret.trackLengths[1] <= comret.Return_PSAMTrack.length) {
						comret.Return_Track2 = new byte[comret.trackLengths[1]];

						System.arraycopy(comret.Return_PSAMTrack, 0,
								comret.Return_Track2, 0,
								comret.Return_Track2.length);

						if (comret.trackLengths[2] > 0
								&& comret.trackLengths[2] <= comret.Return_PSAMTrack.length - comret.trackLengths[1]) {
							comret.Return_Track3 = new byte[comret.trackLengths[2]];

							System.arraycopy(comret.Return_PSAMTrack,
									comret.trackLengths[1], comret.Return_Track3,
									0, comret.Return_Track3.length);
						}

					}

					comret.Return_PSAMRandom = returnData.getRandomData();
					comret.Return_CardNo = returnData.getCardNoData();
					comret.Return_ENCCardNo = returnData.getCardNoData();
					comret.Return_PAN = returnData.getPan();
					comret.cardexpiryDate = returnData.getCardValidDate();
					comret.Return_PSAMMAC = returnData.getMac();
					comret.CardType = returnData.getCardType();// 判断是IC卡还是有CP卡
					comret.Return_PSAMRandom = returnData.getRandomData();
					comret.CardSerial = returnData.getCardSeriNo();
					comret.ksn = returnData.getKsn();
					comret.emvDataInfo = returnData.getIc55Data();
					comret.name = returnData.getName();

				}
				return comret;
			}
			if (userstop) {
				userstop = false;
			} else {
				Timeout_error(comret);
			}
		} else {

			if (pendingCommand.data == null) {
				comret.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				comret = commandAnalyze
						.Parse_Preliminary(pendingCommand.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(comret.Return_Result));
			}
		}

		return comret;
	}

}
