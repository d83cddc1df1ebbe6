package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.SecurityUtils;
import com.soldania.protol.android.icdata.Field55Test;
import com.soldania.protol.android.icdata.TlvData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BLECommandController {
	private boolean userstop;

	Logger logger = Logger.getInstance(BLECommandController.class);
	static int check_false = 2;
	private static int check_exit = 3, check_timeout = 4;
	private static byte RESULT_TIMEOUT = 0x01, RESULT_CRCERR = (byte) 0xff,
			RESULT_EXIT = 0x0A;
	private ICommandConstant CMD = new ICommandConstant();

	public static int SWAP_CARD_STATUS = -1;

	private BluetoothAdapter mBtAdapter;

	CommunicationListener listener;

	CommandAnalyze commandAnalyze;

	public CommandReturn statEmvSwiperI21ForHanxin(byte softPboc,
			byte[] trackType, byte[] random, String protocalVersion,
			byte[] field33Data, int amount, TransactionInfo tradeinfo) {

		logger.debug("IC卡交易命令");
		logger.debug("statEmvSwiperI21ForHanxin");
		CommandReturn cr = new CommandReturn();
		PendingCommand pending;
		byte[] trackMode8 = trackType;

		byte[] timeData = null;

		this.userstop = false;

		String binary = Util.byteToBinaryStr(trackMode8[0]);

		char[] arr = binary.toCharArray();

		boolean[] random_04 = new boolean[8];

		for (int i = 7; i >= 0; i--) {
			if (arr[i] == '1') {
				random_04[7 - i] = true;
			} else {
				random_04[7 - i] = false;
			}
		}

		if (random_04[0] == false) {

			randomlength = 8;
		} else {
			randomlength = 4;
			timeData = random;
		}

		pending = waitACK(CMD.getStatEmvSwiperCommandI21ForHanxin(amount,
				softPboc, trackMode8, timeData, protocalVersion, field33Data,
				tradeinfo));

		if (pending.state == check_timeout) {
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pending.state == check_exit) {
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pending.state != check_false) {
			// 发送成功
			this.listener.onWaitingOper();
			byte[] data = null;

			while (true) {

				int wait_time = (amount + 3) * 1000;
				data = comm_read(wait_time);

				if (data == null) {
					if (userstop) {
						this.userstop = false;
					} else {
						Timeout_error(cr);
					}
					return cr;
				}

				cr = commandAnalyze.Parse_Preliminary(data);
				if (cr.Return_Result == -124) {
					this.listener.onICWaitingOper();
				} else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"IC卡操作失败, 继续插卡");
				} else if (cr.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"磁条卡操作失败, 继续刷卡");
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.listener.onWaitingPin();
				} else {
					break;
				}
			}

			if (cr.Return_Result == -121) {
				logger.debug("IC卡操作失败");
			} else if (cr.Return_Result == RESULT_TIMEOUT) {
				logger.debug("用户刷卡超时");
				this.listener.onTimeout();
			} else if (cr.Return_Result == 0) {

				logger.debug("cardbyte data: "
						+ Util.BinToHex(data, 0, data.length));

				ReturnData integrateData = parseStatEmvSwiperSecondEx(data,
						amount, null, Customer.HAN_XIN);

				// 应答结果
				cr.Return_Result = integrateData.getAckResult();
				// 原始银行卡数据
				cr.orignalTrack = integrateData.getData();
				// 终端号
				cr.Return_PSAMNo = integrateData.getKsn();
				cr.encTrack = integrateData.getCardData();
				// 三磁道数据
				cr.Return_PSAMTrack = integrateData.getCardData();

				cr.trackLengths = integrateData.getCardTrackEncypedLength();

				cr.trackLengths = integrateData.getCardTrackEncypedLength();

				cr.orignalTrackLengths = integrateData
						.getCardTrackLength();

				// 交易唯一标识号
				cr.Return_PSAMRandom = integrateData.getRandomData();

				// 卡号
				cr.Return_CardNo = integrateData.getCardNoData();
				// PAN
				cr.Return_ENCCardNo = integrateData.getCardNoData();
				cr.Return_PAN = integrateData.getPan();
				// 卡有效期
				cr.cardexpiryDate = integrateData.getCardValidDate();

				cr.Return_PSAMMAC = integrateData.getMac();

				cr.CardType = integrateData.getCardType();

				cr.Return_PSAMRandom = integrateData.getRandomData();

				if (integrateData.getRandom() != null)
					cr.Return_PSAMRandom = integrateData.getRandom();

				cr.CardSerial = integrateData.getCardSeriNo();

				cr.emvDataInfo = integrateData.getIc55Data();
			}
		} else {

			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				this.listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {

				cr = commandAnalyze.Parse_Preliminary(pending.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(cr.Return_Result));
			}
		}
		return cr;
	}

	public CommandReturn statEmvSwiperi36(byte mode, int samount, int supportPrefixValue,
			int choiceIcVersion, byte[] trackMode, byte[] iS_cardrandom,
			String commTerminalNo, byte[] commField33Data, int secPeriod,
			TransactionInfo statinfo, ProtocolType type, String encpwd) {

		logger.debug("I36交易命令");
		CommandReturn cr = new CommandReturn();

		byte[] trackMode8 = trackMode;

		byte[] cardrandom = null;
		userstop = false;

		String binary = Util.byteToBinaryStr(trackMode8[0]);

		char[] arr = binary.toCharArray();

		boolean[] random_04 = new boolean[8];

		for (int i = 7; i >= 0; i--) {
			if (arr[i] == '1') {
				random_04[7 - i] = true;
			} else {
				random_04[7 - i] = false;
			}
		}

		if (random_04[0] == false) {

			randomlength = 8;
		}else{
			randomlength = 4;
			cardrandom = iS_cardrandom;
		}


		PendingCommand pending = waitACK(CMD.getStatEmvSwiperCommandi36(
				mode,
				samount,
				supportPrefixValue, choiceIcVersion,
				trackMode8,
				cardrandom,
				commTerminalNo, commField33Data, statinfo, secPeriod, encpwd));

		if (pending.state == check_timeout) {
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pending.state == check_exit) {
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pending.state != check_false) {

			// 发送成功
			this.listener.onWaitingOper();
			byte[] data = null;

			while (true) {

				int wait_time = (secPeriod + 3) * 1000;

				data = comm_read(wait_time);

				if (data == null) {
					if (userstop) {
						userstop = false;
						return cr;
					} else {
						Timeout_error(cr);
					}
					return cr;
				}

				cr = commandAnalyze.Parse_Preliminary(data);

				if (cr.Return_Result == -124) {
					this.listener.onICWaitingOper();
				} else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"IC卡操作失败, 继续插卡");
				} else if (cr.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"磁条卡操作失败, 继续刷卡");
				}else if (cr.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					this.listener.onNfcSwipingcard();
				}else if (cr.Return_Result == -116) {//读非接卡失败
					logger.debug("读非接卡失败");
					return cr;
				}else if (cr.Return_Result == -119) {//请移除卡片
					logger.debug("请移除卡片");
					this.listener.onRemoveCard(0,
							"请移除卡片");
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.listener.onWaitingPin();
				} else if (cr.Return_Result == -118) {
					// 非接读卡中，继续等待
				}
				else {
					break;
				}
			}

			if (cr.Return_Result == -121) {
				logger.debug("IC卡操作失败");
			} else if (cr.Return_Result == -117) {
				logger.debug("读非接卡失败");
			}else if (cr.Return_Result == RESULT_TIMEOUT) {
				logger.debug("用户刷卡超时");
				this.listener.onTimeout();
			}else if (data[3] == 9 && data[3] == 7) {
				cr.Return_Result = 1;
			}
			else if (cr.Return_Result == 0) {

				logger.debug("cardbyte data: "
						+ Util.BinToHex(data, 0, data.length));

				ReturnData integrateData = parseStatEmvSwiperSecondEx(data,
						secPeriod, type, null);

				// 应答结果
				cr.Return_Result = integrateData.getAckResult();
				// 原始银行卡数据
				cr.orignalTrack = integrateData.getData();
				// 终端号
				if (integrateData.getKsn() == null) {
					cr.Return_PSAMNo = integrateData.getPasmNo();
				} else {
					cr.Return_PSAMNo = integrateData.getKsn();
				}

				cr.encTrack = integrateData.getCardData();

				// 三磁道数据
				cr.Return_PSAMTrack = integrateData.getCardData();

				cr.trackLengths = integrateData.getCardTrackEncypedLength();

				cr.orignalTrackLengths = integrateData.getCardTrackLength();

				StringBuffer buf = new StringBuffer();

				if (cr.trackLengths != null && cr.trackLengths.length == 3) {
					buf.append("track1Length1:" + cr.trackLengths[0] + "\n");
					buf.append("track1Length2:" + cr.trackLengths[1] + "\n");
					buf.append("track1Length3:" + cr.trackLengths[2] + "\n");
				} else {
					buf.append("comret.trackLengths is null" + "\n");
				}

				if (cr.orignalTrackLengths != null
						&& cr.orignalTrackLengths.length == 3) {
					buf.append("orignalTrack1Length1:"
							+ cr.orignalTrackLengths[0] + "\n");
					buf.append("orignalTrack1Length2:"
							+ cr.orignalTrackLengths[1] + "\n");
					buf.append("orignalTrack1Length3:"
							+ cr.orignalTrackLengths[2] + "\n");
				} else {
					buf.append("comret.orignalTrackLengths is null" + "\n");
				}

				logger.debug("statEmvSwiperI21 ProtocolType buf.toString(): "
						+ buf.toString());

				// 从磁道数据中拆出二磁道、三磁道
				if (cr.trackLengths != null && cr.trackLengths.length == 3
						&& cr.Return_PSAMTrack != null
						&& cr.trackLengths[1] >= 0 && cr.trackLengths[2] >= 0
						&& cr.trackLengths[1] <= cr.Return_PSAMTrack.length
						&& cr.trackLengths[2] <= cr.Return_PSAMTrack.length
								- cr.trackLengths[1]) {
					cr.Return_Track2 = new byte[cr.trackLengths[1]];
					System.arraycopy(cr.Return_PSAMTrack, 0, cr.Return_Track2,
							0, cr.Return_Track2.length);
					if (cr.trackLengths[2] > 0) {
						cr.Return_Track3 = new byte[cr.trackLengths[2]];
						System.arraycopy(cr.Return_PSAMTrack,
								cr.trackLengths[1], cr.Return_Track3, 0,
								cr.Return_Track3.length);
					}
				}

				// 交易唯一标识号
				cr.Return_PSAMRandom = integrateData.getRandomData();

				// 卡号
				cr.Return_CardNo = integrateData.getCardNoData();
				// PAN
				cr.Return_ENCCardNo = integrateData.getCardNoData();
				cr.Return_PAN = integrateData.getPan();
				// 卡有效期
				cr.cardexpiryDate = integrateData.getCardValidDate();

				cr.Return_PSAMMAC = integrateData.getMac();

				cr.CardType = integrateData.getCardType();

				cr.Return_PSAMRandom = integrateData.getRandomData();

				cr.CardSerial = integrateData.getCardSeriNo();

				cr.emvDataInfo = integrateData.getIc55Data();

				cr.name = integrateData.getName();

				if ((trackMode8[0] & 0x40) != 0x40
						&& cr != null && cr.CardType == 3) {

					List<TlvData> list = Field55Test.parseFiled55Data(Util
							.BinToHex(cr.emvDataInfo, 0, cr.emvDataInfo.length));

					boolean has9F10 = false;

					for (TlvData tlvdata : list) {

						if ("9F10".equalsIgnoreCase(tlvdata.getTag())) {
							has9F10 = true;

							logger.debug("Sparrow 9F10: " + tlvdata.getValue());

							if (tlvdata.getValue().length() >= 22) {

								String temp9F10 = tlvdata.getValue().substring(
										18, 22);

								logger.debug("temp9F10: " + temp9F10);

								if ("0701".equalsIgnoreCase(temp9F10)) {
									logger.debug("apple pay");

									has9F10 = true;
									cr.nfcQuickType = 1;
									cr.nfcPayType = 1;
								} else if ("0702"
										.equalsIgnoreCase(temp9F10)) {

									logger.debug("android pay");
									has9F10 = true;
									cr.nfcQuickType = 1;
									cr.nfcPayType = 0;
								} else {
									logger.debug("实体 pay");
									has9F10 = true;
									cr.nfcQuickType = 0;
								}

							}

							break;
						}

					}

					logger.debug("是否存在Tag9F10: " + has9F10);
				}

			}
		} else {

			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				this.listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {

				cr = commandAnalyze.Parse_Preliminary(pending.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(cr.Return_Result));
			}
		}
		return cr;
	}

	private int randomlength = 0;

	public void stopSearchDevices() {
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
	}

	public CommandReturn syncTime(Date date) {

		logger.debug("syncTime");

		byte[] reqBuf = new byte[ICommandConstant.SYNC_TIME.length + 7];

		SimpleDateFormat simpleformat = new SimpleDateFormat("yyyyMMddHHmmss");

		String format = simpleformat.format(date);

		byte[] dataBcd = Util.StringToBcd(format);

		// 导入包头
		System.arraycopy(ICommandConstant.SYNC_TIME, 0, reqBuf, 0,
				ICommandConstant.SYNC_TIME.length);

		System.arraycopy(dataBcd, 0, reqBuf,
				ICommandConstant.SYNC_TIME.length, dataBcd.length);

		comm_sendcmd(reqBuf);

		CommandReturn cr = null;

		byte[] receiveData = comm_read(NORMAL_TIMEOUT);

		if (receiveData != null) {

			logger.debug("receiveData: "
					+ Util.BinToHex(receiveData, 0, receiveData.length));

			cr = parseSyncTime(receiveData);

		} else {
			logger.debug("获取数据异常");
		}

		return cr;

	}
	
	private static int NORMAL_TIMEOUT = 5000;

	public CommandReturn transPin(byte[] pin, byte[] ksn) {

		byte[] reqBuf = new byte[pin.length + 3 + 1 + ksn.length];

		reqBuf[0] = (byte) ((pin.length + 1 + 1 + ksn.length) / 255);
		reqBuf[1] = (byte) ((pin.length + 1 + 1 + ksn.length) % 255);

		reqBuf[2] = (byte) pin.length;

		System.arraycopy(pin, 0, reqBuf, 3, pin.length);

		reqBuf[pin.length + 3] = (byte) ksn.length;

		System.arraycopy(ksn, 0, reqBuf, pin.length + 4, ksn.length);

		logger.debug("transPin");

		byte[] data_t = new byte[ICommandConstant.TRANS_PIN.length
				+ reqBuf.length];

		// 导入包头
		System.arraycopy(ICommandConstant.TRANS_PIN, 0, data_t, 0,
				ICommandConstant.TRANS_PIN.length);

		System.arraycopy(reqBuf, 0, data_t,
				ICommandConstant.TRANS_PIN.length, reqBuf.length);

		comm_sendcmd(data_t);

		CommandReturn cr = null;

		byte[] receiveData = comm_read(NORMAL_TIMEOUT);

		if (receiveData != null) {

			logger.debug("receiveData: "
					+ Util.BinToHex(receiveData, 0, receiveData.length));

			cr = parseTransPin(receiveData);

		} else {
			logger.debug("获取数据异常");
		}

		return cr;
	}

	public CommandReturn transPinForKshua(String ksn, String pan, String pin) {

		String formatamount = "0" + pan.length() + pan;

		if (formatamount.length() < 16) {

			int length_plus = 16 - formatamount.length();
			for (int i = 0; i < length_plus; i++) {
				formatamount += "F";
			}
		}

		logger.debug("补位后的密码");

		byte[] paninfomationl = Util.HexToBin(formatamount);

		byte[] pinkeyl = Util.HexToBin(pin);

		for (int i = 0; i < pinkeyl.length; i++) {
			paninfomationl[i] = (byte) (paninfomationl[i] ^ pinkeyl[i]);
		}

		logger.debug("格式化后的pin:");

		String ksndes = ksn.substring(0, 16);

		logger.debug("ksndes:" + ksndes);

		byte[] masterkeyl = "12345678".getBytes();
		byte[] ksrndesll = Util
				.HexToBin(ksndes + ksndes);

		SecurityUtils secu = new SecurityUtils();

		byte[] temppinkey = secu.subKey(ksrndesll, masterkeyl);

		pinkeyl = temppinkey;

		logger.debug("本次临时密钥:");

		CommandReturn cr = transPin(masterkeyl, secu.encryptoCBCKey2(
				paninfomationl, pinkeyl));
		
		return cr;
	}

	public CommandReturn updateHomeScreen(String size,String base64str){
		byte[] data = ICommandConstant.updateHomeScreenCommand(size,base64str);
		comm_sendcmd(data);

		CommandReturn cr = new CommandReturn();

		byte[] data_r = this.comm_read(NORMAL_TIMEOUT);

		
		if (data_r != null) {
			cr = commandAnalyze.Parse_Preliminary(data_r);
			logger.debug("返回结果："+cr.Return_Result);
		} else {
			Timeout_error(cr);
		}
		return cr;
	}
	
	public CommandReturn updateTerminalParameters(int update_flag, int aidcount,
			byte[] update_infomation) {

		logger.debug("IC卡参数下载命令");

		CommandReturn cr = new CommandReturn();

		comm_sendcmd(CMD.getUpdateTerminalParametersCommand(update_flag, aidcount,
				update_infomation));

		byte[] data_r = this.comm_read(NORMAL_TIMEOUT);

		if (data_r != null) {
			cr = commandAnalyze.Parse_Preliminary(data_r);

		} else {
			Timeout_error(cr);
		}

		return cr;
	}

	/**
	 * 上送一笔脱机交易记录
	 */
	public CommandReturn uploadOfflineTradeRecord(byte record_index) {
		logger.debug("uploadOfflineTradeRecord");
		CommandReturn cr = new CommandReturn();
		byte[] data_t = new byte[ICommandConstant.UPLOAD_OFFLINE_TRADE_RECORD.length
				+ 1];

		System.arraycopy(ICommandConstant.UPLOAD_OFFLINE_TRADE_RECORD, 0,
				data_t, 0, ICommandConstant.UPLOAD_OFFLINE_TRADE_RECORD.length);

		data_t[data_t.length - 1] = record_index;

		comm_sendcmd(data_t);

		byte[] data_r = this.comm_read(NORMAL_TIMEOUT);

		if (data_r != null) {
			logger.debug("receiveData: "
					+ Util.BinToHex(data_r, 0, data_r.length));
			if (data_r[5] == (byte) 0x00) {
				parseUploadOfflineTradeRecord(cr, data_r);
			} else if (data_r[5] == (byte) 0x84) {// 已插入IC卡(无操作)状态
				listener.onUploadOfflineTradeRecord(1, "已插入IC卡，请勿拔出");
			} else if (data_r[5] == (byte) 0x86) {// IC卡操作失败
				listener.onUploadOfflineTradeRecord(2,
						"IC卡操作失败，请重新挥卡或者刷卡");
			} else if (data_r[5] == (byte) 0x8a) {// NFC通道读取数据中
				listener.onUploadOfflineTradeRecord(3, "NFC通道读取数据中，请勿拿走卡片");
			} else if (data_r[5] == (byte) 0x96) {// 脱机交易记录为空
				listener.onUploadOfflineTradeRecord(6, "脱机交易记录为空");
			} else if (data_r[5] == (byte) 0x01) {// 用户刷卡超时
				listener.onTimeout();
			} else {
				logger.debug("获取数据异常");
				listener.onUploadOfflineTradeRecord(4, "应答未知");
			}

		} else {
			logger.debug("获取数据异常");
			listener.onUploadOfflineTradeRecord(5, "未收到数据");
		}

		return cr;
	}
}
