package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.elvotro.mackey.ConstantMacKey;
import com.soldania.android.bluetooth.BluetoothConnection;
import com.soldania.android.bluetooth.DeviceSearchListener;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.cswiper4.CommandConstant;
import java.util.ArrayList;
import java.util.List;

public class BLECommandController {
	private static BLECommandController m_Instance = null;
	private static int NORMAL_TIMEOUT = 5000;
	static int check_false = 2;
	private static int check_exit = 3;
	private static int check_timeout = 4;
	private static byte RESULT_TIMEOUT = 1;
	private static byte RESULT_CRCERR = -1;
	private static byte RESULT_EXIT = 10;
	private boolean userstop;
	private Context context;
	private BluetoothAdapter mBtAdapter;
	List bltDevicesList;
	private BluetoothConnection bluetoothService;

	protected byte[] check_key = Util.HexToBin(ConstantMacKey.getMacKey(customer.ordinal()));

	/**
	 * 设置MAC秘钥
	 */
	public void setCheckKey(int type) {
		// A type with no MAC key sets check_key to null rather than keeping the old key.
		if (ConstantMacKey.getMacKey(type) != null)
			check_key = Util.hexStringToByteArray(ConstantMacKey.getMacKey(type));
		else
			check_key = null;
		logger.debug("check_key set: " + (check_key != null));
	}

	DeviceSearchListener dsl;

	/**
	 * 蓝牙广播接收器
	 */
	private BroadcastReceiver mReceiver = new BluetoothReceiver(this);

	Logger logger = Logger.getInstance(BLECommandController.class);
	CommunicationListener listener;
	CommandAnalyze commandAnalyze;
	private ICommandConstant CMD = new ICommandConstant();

	private boolean conectStyle = false;

	public void setConectStyle(boolean conectStyle) {
		this.conectStyle = conectStyle;
	}

	public boolean isConectStyle() {
		return conectStyle;
	}

	public boolean isConnected() {
		return bluetoothService.isConnected();
	}

	public int getTerminalType() {
		int return_Result = -1;
		logger.debug("获取终端类型");
		ReturnData ret = getTerminalTypeRe();
		byte ackResult = ret.getAckResult();
		logger.debug("ackResult: " + ackResult);
		// 判断获取数据的返回值
		if (ackResult == 0) {
			byte terminalType[] = ret.getData();
			logger.debug("成功：" + ackResult);
			return_Result = terminalType[0];
		} else {
			logger.debug("应答结果:" + ackResult);
		}

		return return_Result;
	}

	public int getTerminalTypeI21() {
		int return_Result = -1;
		logger.debug("获取终端类型");
		CommandReturn cr = getTerminalTypeReI21();
		byte ackResult = cr.Return_Result;
		logger.debug("ackResult: " + ackResult);
		// 判断获取数据的返回值
		if (ackResult == 0) {
			logger.debug("成功：" + ackResult);
			// This returns 0 on success, not the terminal type; the parsed fields stay in the
			// CommandReturn from getTerminalTypeReI21().
			return_Result = 0;
		} else {
			logger.debug("应答结果:" + ackResult);
		}
		return return_Result;
	}

	public CommandReturn getTerminalTypeReI21() {
		logger.debug("getTerminalTypeRe");
		CommandReturn cr = new CommandReturn();
		comm_sendcmd(CMD.GET_TERMINAL_TYPE);
		byte[] receiveData;
		receiveData = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("res[5] = " + receiveData[5]);
			logger.debug("res[3] = " + receiveData[3]);
			// The checks run in this order. Status -103 at byte 5 wins first, then the 9/7 pair at
			// bytes 3 and 4 maps to 10. Only status 0 is parsed. Any other reply leaves
			// Return_Result at its default. Replies must hold at least six bytes.
			if (receiveData[5] == -103) {
				cr.Return_Result = -103;
			} else if ((receiveData[3] == 9)
					&& (receiveData[4] == 7)) {
				cr.Return_Result = 10;
			} else if (receiveData[5] == 0x00) {
				logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
				parseTerminalTypeI21(cr, receiveData);
			} else {
				logger.debug("获取数据异常");
			}

		}
		return cr;
	}

	public CommandReturn getTerminalTypeReI21(String adddress) {
		logger.debug("getTerminalTypeRe");
		CommandReturn cr = new CommandReturn();
		byte[] receiveData;
		comm_sendcmd(CMD.GET_TERMINAL_TYPE, adddress);
		receiveData = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("res[5] = " + receiveData[5]);
			logger.debug("res[3] = " + receiveData[3]);
			// Same order of checks as the no-argument overload; only the send names the target
			// address.
			if (receiveData[5] == -103) {
				cr.Return_Result = -103;
			} else if ((receiveData[3] == 9)
					&& (receiveData[4] == 7)) {
				cr.Return_Result = 10;
			} else if (receiveData[5] == 0x00) {
				logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
				parseTerminalTypeI21(cr, receiveData);
			} else {
				logger.debug("获取数据异常");
			}

		}
		return cr;
	}

	public CommandReturn getTerminalTypeReNew() {
		logger.debug("getTerminalTypeRe");
		CommandReturn cr = null;
		ReturnData ret = null;
		byte receiveData[];
		comm_sendcmd(ICommandConstant.GET_TERMINAL_TYPE);
		receiveData = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseTerminalTypeNew(receiveData);
			// A reply without a terminal number counts as too short, so the KSN command is used
			// instead and its result is returned whole.
			if (ret.getTerminalNum() == null) {
				logger.debug("设备类型命令获取数据信息太少，改用ksn命令");
				cr = Get_ExtPsamNo();
			} else {
				cr = new CommandReturn();
				cr.Return_UNIONPAY21 = ret.getReturn_UNIONPAY21();
				cr.Return_Result = ret.getAckResult();
				cr.deviceType = ret.getTerminalType();
				cr.btMac = ret.getMacAddress();
				cr.versionDate = ret.getVersionDate();
				cr.btVersion = ret.getBtVersion();
				cr.btName = ret.getBtName();
				cr.terminalNum = ret.getTerminalNum();
				cr.versionNum = ret.getVersionNum();
				cr.Return_PSAMNo = ret.getPsamNum();
				cr.TMK = ret.isTMK();
				cr.PINkey = ret.isPINkey();
				cr.MACkey = ret.isMACkey();
				cr.DESkey = ret.isDESkey();
				// With no PSAM number in the reply, the terminal number is used for both the PSAM
				// number and the KSN.
				if (cr.Return_PSAMNo == null) {
					cr.Return_PSAMNo = ret.getTerminalNum();
					cr.ksn = ret.getTerminalNum();
				}
				if ((cr.Return_TerSerialNo == null) && (ret.getTerminalNum() != null)) {
					// The serial number gets its own copy of the terminal number bytes, not a
					// shared reference.
					cr.Return_TerSerialNo = new byte[ret.getTerminalNum().length];
					System.arraycopy(ret.getTerminalNum(), 0, cr.Return_TerSerialNo, 0,
							ret.getTerminalNum().length);
				}
			}
		}
		// This is null when nothing was received.
		return cr;
	}

	/**
	 * 获取金额键值对
	 *
	 * @param moneysnum
	 * @return
	 */
	public CommandReturn get_money(int moneysnum) {
		CommandReturn cr = new CommandReturn();
		byte[] b = ICommandConstant.RQUEST_MONEY;
		b[3] = (byte) moneysnum;
		PendingCommand RecvData = waitACK(b);
		if (RecvData.state == check_timeout) {
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (RecvData.state == check_exit) {
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (RecvData.state == check_false) {
			// A failed check with no data means the checksum did not match. The listener is told
			// with code -1. A failed check that has data is parsed for the device's result code.
			if (RecvData.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				cr = commandAnalyze.Parse_Preliminary(RecvData.data);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(cr.Return_Result));
			}
		} else {
			byte[] receiveData;
			// The wait grows with the count: moneysnum 2 gives (2 + 3) * 1000 = 5000 ms.
			receiveData = comm_read((moneysnum + 3) * 1000);
			if (receiveData != null) {
				cr = commandAnalyze.Parse_Preliminary(receiveData);
				logger.debug("返回结果：" + cr.Return_Result);
				if ((cr.Return_RecvData != null) && (cr.Return_Result == 0)) {
					logger.debug("Return_RecvData:" + Util.BinToHex(cr.Return_RecvData));
				}
			} else {
				Timeout_error(cr);
			}
		}
		return cr;
	}

	public CommandReturn getkek(byte[] result) {
		logger.debug("getkek");
		// Frame layout: command header, a 2-byte big-endian length, one zero byte, an 8-byte fixed
		// header, the caller's bytes, then a 5-byte fixed trailer. The length counts 1 + 8 + 5 +
		// result.length; for 128 bytes that is 142, sent as 0x00 0x8E.
		byte[] comdata = new byte[ICommandConstant.GET_KEK.length + 2 + 1 + 8 + result.length + 5];
		System.arraycopy(ICommandConstant.GET_KEK, 0, comdata, 0, ICommandConstant.GET_KEK.length);
		comdata[ICommandConstant.GET_KEK.length] = (byte) ((result.length + 14) / 256);
		comdata[ICommandConstant.GET_KEK.length + 1] = (byte) ((result.length + 14) % 256);
		int startPos = ICommandConstant.GET_KEK.length + 2;
		comdata[startPos] = 0x00;
		startPos += 1;
		byte[] modhead = Util.hexStringToByteArray("3082008902820080");
		System.arraycopy(modhead, 0, comdata, startPos, modhead.length);
		startPos += modhead.length;
		System.arraycopy(result, 0, comdata, startPos, result.length);
		startPos += result.length;
		byte[] exp = Util.hexStringToByteArray("0203010001");
		System.arraycopy(exp, 0, comdata, startPos, exp.length);
		comm_sendcmd(comdata);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parsekek(receiveData);
		}
		return ret;
	}

	public CommunicationListener getlistener() {
		return listener;
	}

	public CommandReturn initStore() {

		logger.debug("initStore");
		// Frame is header, length 0x0003, then three zero filler bytes, which are the three bytes
		// the length counts.
		byte[] comdata = new byte[ICommandConstant.INIT_STORE.length + 2 + 1 + 2];

		System.arraycopy(ICommandConstant.INIT_STORE, 0, comdata, 0, ICommandConstant.INIT_STORE.length);

		int startPos = ICommandConstant.INIT_STORE.length;

		// 数据长度
		comdata[startPos] = 0x00;
		startPos += 1;
		comdata[startPos] = 0x03;
		startPos += 1;

		// 填充
		comdata[startPos] = 0x00;
		startPos += 1;
		comdata[startPos] = 0x00;
		startPos += 1;
		comdata[startPos] = 0x00;

		comm_sendcmd(comdata);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseSyncTime(receiveData);
		}
		return ret;
	}

	/**
	 * 打开设备连接
	 *
	 * @param adress
	 *           String
	 * @return 0 成功，-1 失败
	 */
	public int openDevice(String adress) {
		logger.debug("Bluetooth openDevice: " + adress);
		int ret = 0;
		if (!mBtAdapter.isEnabled()) {
			// The pause gives the adapter time after enable() before discovery is checked and the
			// connect starts.
			mBtAdapter.enable();
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		if (mBtAdapter != null) {
			// Discovery is cancelled before connecting; a scan still running would compete with
			// the connection.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
		}
		bluetoothService.setConectStyle(conectStyle);
		boolean flag = bluetoothService.connect(adress);
		if (flag) {
			ret = 0;
			// The address is kept only when the connect succeeds.
			currentMac = adress;
		} else {
			ret = -1;
		}
		return ret;
	}

	String currentMac;

	public CommandReturn longdataTest() {
		// userstop is set before the reset and send, so it is already set while they run.
		userstop = true;
		comm_reset();
		comm_sendcmd(ICommandConstant.LONGDATA);
		CommandReturn ret = new CommandReturn();
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData != null) {
			ret = commandAnalyze.Parse_Preliminary(receiveData);
		}
		return ret;
	}

	/**
	 * PSAM加密
	 *
	 * @param mKey
	 * @param alorithm
	 * @param randData
	 * @return
	 */
	public byte[] psamEnc(int mKey, byte[] alorithm, byte[] randData) {
		logger.debug("psamEnc()");
		comm_sendcmd(CommandConstant.RRQUEST_PSAMENC(mKey, alorithm, randData));
		byte[] receiveData = comm_read(NORMAL_TIMEOUT);
		byte[] ret = null;
		if (receiveData != null) {
			// Accepted only with at least 8 bytes, bytes 3 and 4 equal to 2 and 4, and status 0 at
			// byte 5.
			if ((receiveData.length >= 8) && (receiveData[3] == 2)
					&& (receiveData[4] == 4)) {
				if (receiveData[5] == 0) {
					// Bytes 6 and 7 are a big-endian payload length; 0x01 0x10 gives 272. The
					// payload is copied only when that many bytes follow byte 8; otherwise null is
					// returned.
					int dataLen = (((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF));
					if (dataLen <= receiveData.length - 8) {
						ret = new byte[dataLen];
						System.arraycopy(receiveData, 8, ret, 0, ret.length);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * PSAM解密
	 *
	 * @param mKey
	 * @param alorithm
	 * @param randData
	 * @return
	 */
	public byte[] psamDec(int mKey, byte[] alorithm, byte[] randData) {
		logger.debug("psamDec()");
		comm_sendcmd(CommandConstant.RRQUEST_PSAMDEC(mKey, alorithm, randData));
		byte[] receiveData = comm_read(NORMAL_TIMEOUT);
		byte[] ret = null;
		if (receiveData != null) {
			// Same checks as psamEnc, except byte 4 must be 34.
			if ((receiveData.length >= 8) && (receiveData[3] == 2)
					&& (receiveData[4] == 34)) {
				if (receiveData[5] == 0) {
					int dataLen = (((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF));
					if (dataLen <= receiveData.length - 8) {
						ret = new byte[dataLen];
						System.arraycopy(receiveData, 8, ret, 0, ret.length);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 公钥修复，多个结果只要有一个修复成功则返回成功
	 *
	 * @return 0 修复成功，1 无需修复，-1 失败
	 */
	public int publickeyRepair() {
		logger.debug("公钥修复");
		int ret = -1;
		boolean rwuuslt = false;
		new CommandReturn();
		CommandReturn cr = Get_ExtPsamNo();
		try {
			if (cr != null) {
				String versionNum = new String();
				String verstr = Util.BytesToString(cr.Return_TerVersion, 0, cr.Return_TerVersion.length);
				logger.debug("verstr" + verstr);
				// Takes the four characters after the first 'v'; "v5.06" yields 5.06, which is
				// below 5.07 and so triggers the repair. A string too short for this throws and
				// the method returns -1.
				versionNum = verstr.substring(verstr.indexOf("v") + 1, verstr.indexOf("v") + 5);
				logger.debug("verstr" + versionNum);
				double ver = Double.valueOf(versionNum);
				logger.debug("ver:" + ver);
				if (ver < 5.07) {

					// Pass 0 writes the current publicKey and pass 1 writes publicKey3 into slot
					// i. Either pass succeeding makes the result 0.
					for (int i = 0; i < 2; i++) {
						switch (i) {
						case 1:
							publicKey = publicKey3;
							break;
						}
						cr = updateTerminalParameters(0x00, i, publicKey);
						if (cr.Return_Result == 0) {
							rwuuslt = true;// 只要有一个成功
						}
					}
				} else {
					// 版本不低于5.07不用修复
					ret = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		if (rwuuslt) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * 查询IC卡记录
	 *
	 * @param firstByte
	 * @param secondByte
	 * @param commandFlag
	 * @return
	 */
	public CommandReturn queryIcRecord(byte firstByte, byte secondByte, byte commandFlag) {
		logger.debug("queryIcRecord");
		CommandReturn cr = new CommandReturn();
		// Frame is header, commandFlag, length 0x0002, then the two caller bytes.
		byte[] comdata = new byte[ICommandConstant.QUERY_IC_RECORD.length + 5];
		System.arraycopy(ICommandConstant.QUERY_IC_RECORD, 0, comdata, 0, ICommandConstant.QUERY_IC_RECORD.length);
		int startPos = ICommandConstant.QUERY_IC_RECORD.length;
		comdata[startPos] = commandFlag;
		startPos += 1;
		// 数据长度
		comdata[startPos] = 0x00;
		comdata[startPos + 1] = 0x02;
		startPos += 2;
		comdata[startPos] = firstByte;
		comdata[startPos + 1] = secondByte;
		comm_sendcmd(comdata);
		listener.onQueryIcRecord(0, "请挥卡或者插入IC卡");
		// 循环读取，直到收到最终应答
		while (true) {
			byte receiveData[] = comm_read(NORMAL_TIMEOUT);
			if (receiveData == null) {
				logger.debug("获取数据异常");
				listener.onQueryIcRecord(5, "未收到数据");
				continue;
			}
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			if (receiveData[5] == 0x00) {
				parseIcRecord(cr, receiveData);
			} else if (receiveData[5] == -124) {
				listener.onQueryIcRecord(1, "已插入IC卡，请勿拔出");
				continue;
			} else if (receiveData[5] == -122) {
				listener.onQueryIcRecord(2, "IC卡操作失败，请重新挥卡或者刷卡");
				continue;
			} else if (receiveData[5] == -118) {
				listener.onQueryIcRecord(3, "NFC通道读取数据中，请勿拿走卡片");
				continue;
			} else if (receiveData[5] != 1) {
				logger.debug("获取数据异常");
				listener.onQueryIcRecord(4, "应答未知");
				continue;
			} else {
				listener.onTimeout();
			}
			return cr;
		}
	}

	/**
	 * IC卡回写
	 *
	 * @param trade_params
	 * @return
	 */
	public CommandReturn secondIssuanceRe(String fromICerror, byte[] trade_params) {
		logger.debug("IC卡回写命令");
		CommandReturn cr = new CommandReturn();
		byte[] sendData = CMD.getSecondIssuanceCommand(fromICerror, trade_params);
		comm_sendcmd(sendData);
		// The wait is 10 seconds longer than the normal 5000 ms, 15000 ms in all.
		byte receiveData[] = comm_read(NORMAL_TIMEOUT + 10000);
		if (receiveData != null) {
			if ((receiveData[3] == 9)
					&& (receiveData[4] == 7)) {
				cr.Return_Result = 1;
			} else {
				byte[] rubishdata = receiveData;
				logger.debug("recvdata 解析返回数据: " + Util.BinToHex(rubishdata, 0, rubishdata.length));
				cr = commandAnalyze.Parse_Preliminary(receiveData);
				if (cr.Return_Result == 0) {
					logger.debug("解析返回数据");
					cr = commandAnalyze.Parse_resuiltScriptIC(receiveData, cr);
				}
			}
		} else {
			Timeout_error(cr);
		}
		return cr;
	}

	/**
	 * 设置显示信息
	 *
	 * @param TerminalKey
	 * @return
	 */
	public CommandReturn setShowMsg(byte[] TerminalKey) {
		logger.debug("setShowMsg");
		byte[] buf = new byte[ICommandConstant.SET_SHOW_MSG.length + TerminalKey.length];
		System.arraycopy(ICommandConstant.GET_TERMINAL_PARAMETERS, 0, buf, 0,
				ICommandConstant.GET_TERMINAL_PARAMETERS.length);
		System.arraycopy(TerminalKey, 0, buf, ICommandConstant.GET_TERMINAL_PARAMETERS.length,
				TerminalKey.length);
		comm_sendcmd(buf);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseTerminalParameters(receiveData);
		}
		return ret;
	}

	/**
	 * 搜索设备
	 */
	public void searchDevices(DeviceSearchListener deviceSearchListener) {
		logger.debug("searchDevices");
		this.dsl = deviceSearchListener;
		// Earlier scan results are dropped so each search starts with an empty list.
		if (null == bltDevicesList) {
			bltDevicesList = new ArrayList();
		} else {
			bltDevicesList.clear();
		}
		if (mBtAdapter != null) {
			logger.debug("startDiscovery");
			mBtAdapter.startDiscovery();
		}
	}

	/**
	 * 释放资源
	 *
	 */
	public void release() {
		logger.debug("Bluetooth closeResource");
		if (mReceiver != null) {
			try {
				// The receiver is nulled after unregistering, so a second release() skips this
				// step.
				context.unregisterReceiver(mReceiver);
				logger.debug("unregisterReceiver");
				mReceiver = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		bluetoothService.close();
		// Clears the shared instance so the next use does not reuse this closed one.
		m_Instance = null;
	}

	/**
	 * Save list data
	 *
	 * @param save_data
	 * @return
	 */
	public CommandReturn saveListData(byte[] save_data) {
		logger.debug("saveListData");
		byte[] buf = new byte[ICommandConstant.INIT_STORE.length + save_data.length];
		System.arraycopy(ICommandConstant.INIT_STORE, 0, buf, 0, ICommandConstant.INIT_STORE.length);
		System.arraycopy(save_data, 0, buf, ICommandConstant.INIT_STORE.length, save_data.length);
		comm_sendcmd(buf);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseSyncTime(receiveData);
		}
		return ret;
	}

	/**
	 * 终端参数更新
	 *
	 * @param save_data
	 * @return
	 */
	public CommandReturn saveParameters(byte[] save_data) {
		logger.debug("saveParameters");
		byte[] buf = new byte[ICommandConstant.SAVE_PARAMETER.length + save_data.length];
		System.arraycopy(ICommandConstant.SAVE_PARAMETER, 0, buf, 0, ICommandConstant.SAVE_PARAMETER.length);
		System.arraycopy(save_data, 0, buf, ICommandConstant.SAVE_PARAMETER.length, save_data.length);
		comm_sendcmd(buf);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseSyncTime(receiveData);
		}
		return ret;
	}

	public void setlistener(CommunicationListener listener) {
		this.listener = null;
		this.listener = listener;
	}
}
