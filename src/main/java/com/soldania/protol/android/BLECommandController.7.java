package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import com.soldania.android.bluetooth.DeviceListener;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.YeepayUtil;
import com.soldania.protol.android.icdata.Field55Test;
import com.soldania.protol.android.icdata.TlvData;
import java.util.ArrayList;
import java.util.List;

public class BLECommandController {

	/**
	 * These are result codes returned to the caller. They are separate from the check_* states
	 * reported by waitACK.
	 */
	private static byte RESULT_TIMEOUT = (byte) 1; // 超时
	private static byte RESULT_CRCERR = (byte) -1; // 校验和错
	private static byte RESULT_EXIT = (byte) 10; // 用户退出
	private static int check_exit = 3; // 用户退出
	static int check_false = 2; // 异常
	private static int check_timeout = 4; // 超时
	Logger logger = Logger.getInstance(BLECommandController.class);
	private BluetoothAdapter mBtAdapter;
	private Context context;
	private ICommandConstant CMD = new ICommandConstant();

	CommandAnalyze commandAnalyze;

	List bluetoothDeviceList;

	public boolean huifu = false;

	CommunicationListener listener;

	DeviceListener mBtDeviceSearchListener;

	public static int SWAP_CARD_STATUS = -1;

	public void startScanDevice(DeviceListener mBtDeviceSearchListener) {
		logger.debug("startScanDevice");
		this.mBtDeviceSearchListener = mBtDeviceSearchListener;
		// The same list is reused and emptied for each scan. Discovery starts only when an adapter
		// has been set.
		if (bluetoothDeviceList == null) {
			bluetoothDeviceList = new ArrayList<>();
		} else {
			bluetoothDeviceList.clear();
		}
		if (mBtAdapter != null) {
			logger.debug("startDiscovery");
			mBtAdapter.startDiscovery();
		}
	}

	// IC卡交易
	public CommandReturn statEmvSwiper(int cmdType, int mdm_index, int datetime_index, int arrTitle_length, byte[] FstTrack_formatcontrl,
			byte[] arrTitle, String oper_code, byte[] MobileNo, int Timeout_value, TransactionInfo trans) {
		logger.debug("IC卡交易命令");
		CommandReturn pr = new CommandReturn();

		String readCardMsg = YeepayUtil.getReadCardMsg(context);
		String inputCardMsg = YeepayUtil.getInputPinMsg(context);
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (FstTrack_formatcontrl[2] & 0xFF));

		byte[] tempp = null;
		// The top bit of the third control byte selects the Yeepay command variant, which also
		// carries the card-read and PIN prompt texts. The control array must have at least three
		// bytes.
		byte status = (byte) ((FstTrack_formatcontrl[2] & 0xFF) >> 7);

		if (status == 1) {
			logger.debug("易宝IC卡交易");
			tempp = CMD.getStatEmvSwiperCommandForYeepay((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
					arrTitle, oper_code, MobileNo, trans, Timeout_value, readCardMsg, inputCardMsg);
		} else {
			tempp = CMD.getStatEmvSwiperCommand((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl, arrTitle,
					oper_code, MobileNo, trans, Timeout_value);
		}
		// 发送读卡命令
		PendingCommand ret = waitACK(tempp);

		if (ret.state == BLECommandController.check_timeout) // 超时检测
		{
			pr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (ret.state == BLECommandController.check_exit) {
			pr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (ret.state == BLECommandController.check_false) {
			// A check_false with no data means the reply failed its checksum. With data present,
			// the device sent an error reply, which is parsed for its result code.
			if (ret.data == null) {
				pr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				pr = commandAnalyze.Parse_Preliminary(ret.data);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(pr.Return_Result));
			}
		} else {
			CommandReturn prl;
			listener.onWaitingOper();
			SWAP_CARD_STATUS = 0;
			// The read window is the device timeout plus 3 seconds, in milliseconds. For example,
			// a Timeout_value of 60 gives 63000. Each read restarts this window.
			byte[] Responsecmd = comm_read((Timeout_value + 3) * 1000);
			// The codes 0x84, 0x86, 0x88 and 0x8A only report progress, so the loop keeps reading.
			// Terminal codes return at once. A null read ends the loop and is reported as a
			// timeout.
			while (Responsecmd != null) {
				// 对应答命令进行分析
				pr = commandAnalyze.Parse_Preliminary(Responsecmd);
				if (pr.Return_Result == (byte) 0x84) {
					listener.onICWaitingOper();
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x86) {
					logger.debug("IC卡操作失败, 继续插卡");
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x88) { // 提示需要用户输入 PIN
					logger.debug("提示用户输入密码");
					// SWAP_CARD_STATUS is static and shared by all instances. It is 1 only while
					// the device waits for a PIN, and 0 otherwise.
					SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
				} else if (pr.Return_Result == (byte) 0x8A) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (pr.Return_Result == 88) {
					logger.debug("密码为空");
					listener.onError(88, "密码为空");
				} else if (pr.Return_Result == 89) {
					logger.debug("正常输入密码");
					listener.onError(89, "正常输入密码");
				} else if (pr.Return_Result == 90) {
					logger.debug("密码加密失败");
					listener.onError(90, "密码加密失败");
				} else if (pr.Return_Result == 91) {
					logger.debug("取消");
					listener.onError(91, "取消");
				} else if (pr.Return_Result == 92) {
					logger.debug("输入超时");
					listener.onError(92, "输入超时");
				} else if (pr.Return_Result == (byte) 0x8B) {
					logger.debug("读非接卡失败");
					return pr;
				} else if (pr.Return_Result == (byte) 0x87) {
					logger.debug("IC卡操作失败");
					return pr;
				} else if (pr.Return_Result == 0x01) {
					logger.debug("用户刷卡超时");
					return pr;
				} else if (pr.Return_Result == (byte) 0x91) { // 交易终止
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return pr;
				} else if (pr.Return_Result != 0x00) {
					logger.debug("未知应答： " + pr.Return_Result);
					return pr;
				} else {
					prl = commandAnalyze.parse_EmvSwiper(cmdType, pr.Return_RecvData, pr, null);
					// Tag 9F10 is checked only when bit 0x40 of the first control byte is clear
					// and the card type is 0x03. Only the first 9F10 tag counts, because of the
					// break below.
					if ((FstTrack_formatcontrl[0] & 0x40) != 0x40 && prl != null && prl.CardType == (byte) 0x03) {
						List<TlvData> tlvDataList = Field55Test.parseFiled55Data(Util.BinToHex(prl.emvDataInfo, 0, prl.emvDataInfo.length));
						boolean isFlag = false;
						for (TlvData td : tlvDataList) {
							if ("9F10".equalsIgnoreCase(td.getTag())) {
								isFlag = true;
								logger.debug("Dreamer 9F10: " + td.getValue());
								if (td.getValue().length() >= 22) {
									// Hex characters 18 to 22 are bytes 10 and 11 of the tag
									// value. Values shorter than 22 characters leave nfcQuickType
									// and nfcPayType unchanged.
									String temp9F10 = td.getValue().substring(18, 22);
									logger.debug("temp9F10: " + temp9F10);
									if ("0701".equalsIgnoreCase(temp9F10)) {
										logger.debug("apple pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 1;
									} else if ("0702".equalsIgnoreCase(temp9F10)) {
										logger.debug("android pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 0;
									} else {
										logger.debug("实体 pay");
										prl.nfcQuickType = 0;
									}
								}
								break;
							}
						}

						logger.debug("是否存在Tag9F10: " + isFlag);
					}
					// Return_PSAMTrack holds track 2 in its first t2mw bytes (t2mw << 1 hex
					// characters), and track 3 in the rest. The orignalTrackLenghts values are
					// used here as counts of hex characters.
					if (huifu) {
						int t2mw = prl.trackLengths[1];
						int t2md = prl.orignalTrackLenghts[1];

						String orignalData = Util.BinToHex(prl.Return_PSAMTrack, 0, prl.Return_PSAMTrack.length);

						String track2cipher = orignalData.substring(0, t2mw << 1);

						logger.debug("2磁道密文长度:" + t2mw + "2磁道明文长度:" + t2md);
						logger.debug("2磁道密文" + track2cipher);
						logger.debug("2磁道明文" + track2cipher.substring(0, t2md));

						int t3mw = prl.trackLengths[2];
						int t3md = prl.orignalTrackLenghts[2];
						if (t3mw > 0) {

							String track3cipher = orignalData.substring(t2mw << 1);
							logger.debug("3磁道密文长度:" + t3mw + "3磁道明文长度:" + t3md);
							logger.debug("3磁道密文" + track3cipher);
							logger.debug("3磁道明文" + track3cipher.substring(0, t3md));

							// When track 3 is present, the result is the first t2md characters of
							// track 2 followed by the first t3md characters of track 3. No padding
							// is added on this path.
							prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md) + track3cipher.substring(0, t3md));

							return prl;
						} else if (t2md % 2 == 1) {
							logger.debug("2磁道为奇数补0");
							t2md++;
							track2cipher += 0;
						}
						prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md));
					}
					return prl;

				}

				Responsecmd = comm_read((Timeout_value + 3) * 1000);
			}

			Timeout_error(pr);
		}
		return pr;

	}

	// IC卡交易，按客户选择命令格式
	public CommandReturn statEmvSwiper(int cmdType, int mdm_index, int datetime_index, int arrTitle_length, byte[] FstTrack_formatcontrl,
			byte[] arrTitle, String oper_code, byte[] MobileNo, int Timeout_value, TransactionInfo trans, Customer customer) {
		logger.debug("IC卡交易命令");
		CommandReturn pr = new CommandReturn();

		String readCardMsg = YeepayUtil.getReadCardMsg(context);
		String inputCardMsg = YeepayUtil.getInputPinMsg(context);
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (FstTrack_formatcontrl[2] & 0xFF));

		byte[] tempp = null;
		byte status = (byte) ((FstTrack_formatcontrl[2] & 0xFF) >> 7);

		if (status == 1) {
			logger.debug("易宝IC卡交易");
			tempp = CMD.getStatEmvSwiperCommandForYeepay((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
					arrTitle, oper_code, MobileNo, trans, Timeout_value, readCardMsg, inputCardMsg);
		} else {
			// This customer adds a fixed extra string to the command.
			if (customer != null && customer == Customer.DUO_DUO_FU) {
				tempp = CMD.getStatEmvSwiperCommand((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
						arrTitle, oper_code, MobileNo, trans, Timeout_value, "DF020101DF030100");
			} else {
				tempp = CMD.getStatEmvSwiperCommand((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
						arrTitle, oper_code, MobileNo, trans, Timeout_value);
			}

		}

		// 发送读卡命令
		PendingCommand ret = waitACK(tempp);

		if (ret.state == BLECommandController.check_timeout) // 超时检测
		{
			pr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (ret.state == BLECommandController.check_exit) {
			pr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (ret.state == BLECommandController.check_false) {
			if (ret.data == null) {
				pr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				pr = commandAnalyze.Parse_Preliminary(ret.data);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(pr.Return_Result));
			}
		} else {
			CommandReturn prl;
			listener.onWaitingOper();
			SWAP_CARD_STATUS = 0;
			byte[] Responsecmd = comm_read((Timeout_value + 3) * 1000);
			while (Responsecmd != null) {
				// 对应答命令进行分析
				pr = commandAnalyze.Parse_Preliminary(Responsecmd);
				if (pr.Return_Result == (byte) 0x84) {
					listener.onICWaitingOper();
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x86) {
					logger.debug("IC卡操作失败, 继续插卡");
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x88) { // 提示需要用户输入 PIN
					logger.debug("提示用户输入密码");
					SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
				} else if (pr.Return_Result == (byte) 0x8A) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (pr.Return_Result == (byte) 0x8B) {
					logger.debug("读非接卡失败");
					return pr;
				} else if (pr.Return_Result == (byte) 0x87) {
					logger.debug("IC卡操作失败");
					return pr;
				} else if (pr.Return_Result == (byte) 1) {
					logger.debug("用户刷卡超时");
					return pr;
				} else if (pr.Return_Result == (byte) 0x91) { // 交易终止
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return pr;
				} else if (pr.Return_Result != 0x00) {
					logger.debug("未知应答： " + pr.Return_Result);
					return pr;
				} else {
					// The customer is passed to the parser here. The other overload passes null.
					prl = commandAnalyze.parse_EmvSwiper(cmdType, pr.Return_RecvData, pr, customer);

					// The first two bytes are read as an unsigned big-endian number, zero-padded
					// to four decimal digits, and packed as BCD. For example, 0x01 0x2C is 300,
					// which becomes "0300" and then 0x03 0x00. emvDataInfo must hold at least two
					// bytes.
					if (prl != null && prl.emvDataInfo != null && customer != null && customer == Customer.DUO_DUO_FU) {
						// 将前两字节的数值改写为4位十进制数字的BCD形式
						byte[] tmp55 = new byte[prl.emvDataInfo.length];
						int len = 0, tmpSeq = 0;
						tmpSeq = ((tmpSeq | (0xFF & prl.emvDataInfo[0])) << 8) + (0xFF & prl.emvDataInfo[1]);
						StringBuffer sbBuf = new StringBuffer();
						String tmp = String.valueOf(tmpSeq);
						len = tmp.length();
						for (int n = len; n < 4; n++) {
							sbBuf.append("0");
						}
						tmp = sbBuf.append(tmp).toString();
						System.arraycopy(Util.HexToBin(tmp), 0, tmp55, 0, 2);
						System.arraycopy(prl.emvDataInfo, 2, tmp55, 2, prl.emvDataInfo.length - 2);

						prl.emvDataInfo = tmp55;
						logger.debug("tmp55: " + Util.BinToHex(tmp55));
					}

					// This runs after the rewrite, so the 9F10 lookup sees the rewritten bytes.
					if ((FstTrack_formatcontrl[0] & 0x40) != 0x40 && prl != null && prl.CardType == (byte) 0x03) {

						List<TlvData> tlvDataList = Field55Test.parseFiled55Data(Util.BinToHex(prl.emvDataInfo, 0, prl.emvDataInfo.length));

						boolean isFlag = false;
						for (TlvData td : tlvDataList) {
							if ("9F10".equalsIgnoreCase(td.getTag())) {
								isFlag = true;
								logger.debug("Dreamer 9F10: " + td.getValue());
								if (td.getValue().length() >= 22) {
									String temp9F10 = td.getValue().substring(18, 22);
									logger.debug("temp9F10: " + temp9F10);
									if ("0701".equalsIgnoreCase(temp9F10)) {
										logger.debug("apple pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 1;
									} else if ("0702".equalsIgnoreCase(temp9F10)) {
										logger.debug("android pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 0;
									} else {
										logger.debug("实体 pay");
										prl.nfcQuickType = 0;
									}
								}
								break;
							}
						}

						logger.debug("是否存在Tag9F10: " + isFlag);
					}
					if (huifu) {
						int t2mw = prl.trackLengths[1];
						int t2md = prl.orignalTrackLenghts[1];

						String orignalData = Util.BinToHex(prl.Return_PSAMTrack, 0, prl.Return_PSAMTrack.length);

						String track2cipher = orignalData.substring(0, t2mw << 1);

						logger.debug("2磁道密文长度:" + t2mw + "2磁道明文长度:" + t2md);
						logger.debug("2磁道密文" + track2cipher);
						logger.debug("2磁道明文" + track2cipher.substring(0, t2md));

						int t3mw = prl.trackLengths[2];
						int t3md = prl.orignalTrackLenghts[2];
						if (t3mw > 0) {

							String track3cipher = orignalData.substring(t2mw << 1);
							logger.debug("3磁道密文长度:" + t3mw + "3磁道明文长度:" + t3md);
							logger.debug("3磁道密文" + track3cipher);
							logger.debug("3磁道明文" + track3cipher.substring(0, t3md));

							prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md) + track3cipher.substring(0, t3md));

							return prl;
						} else if (t2md % 2 == 1) {
							logger.debug("2磁道为奇数补0");
							t2md++;
							track2cipher += 0;
						}
						prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md));
					}

					return prl;
				}

				Responsecmd = comm_read((Timeout_value + 3) * 1000);
			}

			Timeout_error(pr);
		}
		return pr;

	}

}
