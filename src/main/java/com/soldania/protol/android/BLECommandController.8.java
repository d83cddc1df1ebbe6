package com.soldania.protol.android;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.protol.android.icdata.Field55Test;
import com.soldania.protol.android.icdata.TlvData;
import java.util.List;

public class BLECommandController {

	Logger logger = Logger.getInstance(BLECommandController.class);

	/**
	 * These states must match the values waitACK puts in PendingCommand.state.
	 */
	static int check_false = 2; // 应答信息校验错误

	private static int check_exit = 3; // 用户退出

	private static int check_timeout = 4;// 命令超时 请注意连接问题
	private static byte RESULT_TIMEOUT = 0x01;// 命令超时 请注意连接问题
	private static byte RESULT_CRCERR = -1;// 校验和错误
	private static byte RESULT_EXIT = 0x0A;// 用户退出

	public static int SWAP_CARD_STATUS = -1;
	
	private ICommandConstant CMD = new ICommandConstant();
	
	public boolean huifu = false;
	
	/**
	 * IC卡交易命令：发送命令并等待应答，之后循环读取过程指令直至得到交易结果。
	 * 
	 * @return 交易结果
	 */
	public CommandReturn statEmvSwiper(int transType, int transNo, int transFunc,
			int pinKeyIndex, byte[] electFlag, byte[] ifAmout, String ScriptData,
			byte[] timestamp, int btPrintPage, TransactionInfo ti, Customer customer, String readCardMsg, String inputCardMsg) {

		logger.debug("IC卡交易命令");
		CommandReturn cr = new CommandReturn();
		byte[] data = null;
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (electFlag[2] & 0xFF));
		
		
		// flag[2]最高位为1时发送带提示信息的命令
		if ((byte)((electFlag[2] & 0xFF)>>7) == (byte)1){
			
			logger.debug("客户甲IC卡交易");
			data = CMD.getStatEmvSwiperCommandForYeepay((byte) transType, transNo,
					transFunc, pinKeyIndex, electFlag, ifAmout, ScriptData, timestamp, ti, btPrintPage, readCardMsg, inputCardMsg);
		}
		
		else if (customer != null && customer == Customer.DUO_DUO_FU) {
			data = CMD.getStatEmvSwiperCommand(
					(byte) transType, transNo, transFunc, pinKeyIndex,
					electFlag, ifAmout, ScriptData, timestamp, ti,
					btPrintPage, "DF020101DF030100");
		} else if (customer != null && customer == Customer.ZHONG_HUI) {
			logger.debug("客户乙IC卡交易");
			data = CMD.getStatEmvSwiperCommandForYeepay((byte) transType, transNo,
					transFunc, pinKeyIndex, electFlag, ifAmout, ScriptData, timestamp, ti, btPrintPage, readCardMsg, inputCardMsg);
		}
		else {
			data = CMD.getStatEmvSwiperCommand(
					(byte) transType, transNo, transFunc, pinKeyIndex,
					electFlag, ifAmout, ScriptData, timestamp, ti,
					btPrintPage);
		}

		// Any state other than timeout, exit or check error is treated as a valid acknowledgement.
		PendingCommand pending = waitACK(data);
		if (pending.state == check_timeout) { // 请求超时
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
			return cr;
		}
		if (pending.state == check_exit) { // 用户退出
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
			return cr;
		}

		if (pending.state == check_false) { // 应答信息校验码错误
			// Null data means the checksum failed. Otherwise the device's reply is parsed and its
			// result is passed back to the caller.
			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				cr = commandAnalyze.Parse_Preliminary(pending.data);
				logger.debug("应答信息错误，应答结果为"
						+ Util.toHex(cr.Return_Result));
			}
			return cr;
		}
		/* 正确接收后则继续接收表示正在执行过程的过程指令 */
		listener.onWaitingOper();
		// Reset before polling so a value from an earlier transaction is not reported.
		this.SWAP_CARD_STATUS = 0;
		// The listed progress codes keep the loop waiting. Result 0 leaves the loop to parse the
		// final data, and every other code returns the progress result as it is.
		while (true) {
			// 等待时间为 btPrintPage + 3 秒
			byte[] bytes = comm_read((btPrintPage + 3) * 1000);
			if (bytes == null) {
				Timeout_error(cr);
				return cr;
			} else {
				cr = commandAnalyze.Parse_Preliminary(bytes);
				if (cr.Return_Result == -124) {
					listener.onICWaitingOper();
					this.SWAP_CARD_STATUS = 0;
				}
				else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.SWAP_CARD_STATUS = 0;
					// 提示用户输入密码
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					// This is the only place SWAP_CARD_STATUS becomes 1. It is a static field, so
					// every instance shares it.
					this.SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
					// 使用非接卡
				} else if (cr.Return_Result == -118) {
					logger.debug("使用非接卡");
					this.SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (cr.Return_Result == -117) {
					logger.debug("读非接卡失败");
					return cr;
				} else if (cr.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return cr;
				} else if (cr.Return_Result == 0x01) {
					logger.debug("用户刷卡超时");
					return cr;
				} else if (cr.Return_Result == -111) {
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return cr;
				} else if (cr.Return_Result == 0) {
					break;
				} else {
					logger.debug("未知应答： " + cr.Return_Result);
					return cr;
				}
			}
		}

		cr = commandAnalyze.parse_EmvSwiper(transType,
				cr.Return_RecvData, cr,customer);
		
		if(cr != null && cr.emvDataInfo != null && (customer != null && customer == Customer.DUO_DUO_FU))
		{
			byte[] tmp55 = new byte[cr.emvDataInfo.length];
			
			// The first two bytes are a big-endian binary length, rewritten below as four decimal
			// digits packed two per byte. For example, 0x01 0x2C is 300, which becomes "0300" and
			// then 0x03 0x00. Only lengths 0 to 9999 fit in the two bytes copied back, and
			// emvDataInfo must hold at least two bytes.
			int length = ((cr.emvDataInfo[0] & 0x000000FF) << 8)+(cr.emvDataInfo[1] & 0x000000FF);
			
			// 将前两字节的长度改写为十进制数字的BCD形式
			StringBuffer tmp = new StringBuffer();
			String tmpstr = String.valueOf(length);
			
			for(int i = tmpstr.length(); i<4;i++){
				tmp.append("0");
			}
			tmp.append(tmpstr);
			
			byte b[] = Util.HexToBin(tmp.toString());
			
			System.arraycopy(b, 0, tmp55, 0, 2);
			
			// Everything after the length prefix is copied unchanged, so tmp55 keeps the original
			// array size.
			System.arraycopy(cr.emvDataInfo,  2, tmp55,  2, cr.emvDataInfo.length-2);
			
			cr.emvDataInfo = tmp55;
			logger.debug("tmp55: " +Util.BinToHex(tmp55));
		}

		// Tag 9F10 is inspected only when bit 0x40 of electFlag[0] is clear, a result exists, and
		// CardType is 3.
		if (((electFlag[0] & 0x40) == 0x40) || cr == null || cr.CardType != 3) {

		} else {
			List<TlvData> tlv = Field55Test.parseFiled55Data(Util.BinToHex(
					cr.emvDataInfo, 0, cr.emvDataInfo.length));
			boolean hasTag9F10 = false;
			for (TlvData tlvData : tlv) {
				if ("9F10".equalsIgnoreCase(tlvData.getTag())) {
					hasTag9F10 = true;
					logger.debug("Rover 9F10: " + tlvData.getValue());
					if (tlvData.getValue().length() >= 22) {
						String temp9F10 = null;
						// Hex characters 18 to 21 are value bytes 9 and 10. The length check keeps
						// the substring in range, since the value needs at least 11 bytes. Only
						// the first 9F10 tag is examined, because of the break.
						temp9F10 = tlvData.getValue().substring(18, 22);
						logger.debug("temp9F10: " + temp9F10);
						if ("0701".equalsIgnoreCase(temp9F10)) {
							logger.debug("apple pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 1;
							hasTag9F10 = true;
						} else if ("0702".equalsIgnoreCase(temp9F10)) {
							logger.debug("android pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 0;
							hasTag9F10 = true;
						} else {
							logger.debug("实体 pay");
							cr.nfcQuickType = 0;
							hasTag9F10 = true;
						}
					}
					break;
				}
			}
			logger.debug("是否存在Tag9F10: " + hasTag9F10);
		}
		
		// 按明文长度截取并拼接磁道数据
		if(huifu){
			//获取2磁道密文长度及明文长度
			byte track2Len = cr.trackLengths[1];
			int orignal2TrackLenght = cr.orignalTrackLenghts[1];
			//磁道数据转为十六进制字符串
			String psamTrackMsg = Util.BinToHex(cr.Return_PSAMTrack, 0, cr.Return_PSAMTrack.length);
			//获取2磁道
			String psamTrack2 = psamTrackMsg.substring(0, track2Len << 1);
			logger.debug("2磁道密文长度:" + track2Len + "2磁道明文长度:" + orignal2TrackLenght);
			logger.debug("2磁道密文" + psamTrack2);
			logger.debug("2磁道明文" + psamTrack2.substring(0, orignal2TrackLenght));
			byte track3Len = cr.trackLengths[2];
			int orignal3TrackLenght = cr.orignalTrackLenghts[2];
			//拼2和3磁道
			if(track3Len > 0){
				// 获取3磁道
				String psamTrack3 = psamTrackMsg.substring(track2Len << 1);
				logger.debug("3磁道密文长度:" + track3Len + "3磁道明文长度:" + orignal3TrackLenght);
				logger.debug("3磁道密文" + psamTrack3);
				logger.debug("3磁道明文" + psamTrack3.substring(0, orignal3TrackLenght));
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght) + psamTrack3.substring(0, orignal3TrackLenght));
			}
			else{
				// HexToBin needs whole bytes, so an odd digit count gets a trailing '0' character.
				// For example, 37 digits are padded to 38, giving 19 bytes.
				if(orignal2TrackLenght % 2 == 1){
					logger.debug("2磁道为奇数补0");
					orignal2TrackLenght ++;
					psamTrack2 = psamTrack2 + 0;
				}
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght));
			}
		}
		
		return cr;
	}
	
	/**
	 * 发送带读卡/输入提示信息的IC卡交易命令，并循环读取过程指令直至得到交易结果。
	 * 
	 * @return 交易结果
	 */
	public CommandReturn statEmvSwiper(int transType, int transNo, int transFunc,
			int pinKeyIndex, byte[] electFlag, byte[] ifAmout, String ScriptData,
			byte[] timestamp, int btPrintPage, TransactionInfo ti, String readCardMsg, String inputCardMsg) {

		logger.debug("IC卡交易命令");
		CommandReturn cr = new CommandReturn();
		byte[] data = null;
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (electFlag[2] & 0xFF));
		
		
		// This overload always sends the prompt-message command, whatever electFlag[2] holds.
		data = CMD.getStatEmvSwiperCommandForYeepay((byte) transType, transNo,
				transFunc, pinKeyIndex, electFlag, ifAmout, ScriptData, timestamp, ti, btPrintPage, readCardMsg, inputCardMsg);

		PendingCommand pending = waitACK(data);
		if (pending.state == check_timeout) { // 请求超时
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
			return cr;
		}
		if (pending.state == check_exit) { // 用户退出
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
			return cr;
		}

		if (pending.state == check_false) { // 应答信息校验码错误
			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				cr = commandAnalyze.Parse_Preliminary(pending.data);
				logger.debug("应答信息错误，应答结果为"
						+ Util.toHex(cr.Return_Result));
			}
			return cr;
		}
		/* 正确接收后则继续接收表示正在执行过程的过程指令 */
		listener.onWaitingOper();
		this.SWAP_CARD_STATUS = 0;
		while (true) {
			// 等待时间为 btPrintPage + 3 秒
			byte[] bytes = comm_read((btPrintPage + 3) * 1000);
			if (bytes == null) {
				Timeout_error(cr);
				return cr;
			} else {
				cr = commandAnalyze.Parse_Preliminary(bytes);
				if (cr.Return_Result == -124) {
					listener.onICWaitingOper();
					this.SWAP_CARD_STATUS = 0;
				}
				else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.SWAP_CARD_STATUS = 0;
					// 提示用户输入密码
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
					// 使用非接卡
				} else if (cr.Return_Result == -118) {
					logger.debug("使用非接卡");
					this.SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (cr.Return_Result == -117) {
					logger.debug("读非接卡失败");
					return cr;
				} else if (cr.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return cr;
				} else if (cr.Return_Result == 0x01) {
					logger.debug("用户刷卡超时");
					return cr;
				} else if (cr.Return_Result == -111) {
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return cr;
				} else if (cr.Return_Result == 0) {
					break;
				} else {
					logger.debug("未知应答： " + cr.Return_Result);
					return cr;
				}
			}
		}

		// No customer is passed, so the customer-specific length rewrite is never applied here.
		cr = commandAnalyze.parse_EmvSwiper(transType,
				cr.Return_RecvData, cr,null);

		if (((electFlag[0] & 0x40) == 0x40) || cr == null || cr.CardType != 3) {

		} else {
			List<TlvData> tlv = Field55Test.parseFiled55Data(Util.BinToHex(
					cr.emvDataInfo, 0, cr.emvDataInfo.length));
			boolean hasTag9F10 = false;
			for (TlvData tlvData : tlv) {
				if ("9F10".equalsIgnoreCase(tlvData.getTag())) {
					hasTag9F10 = true;
					logger.debug("Rover 9F10: " + tlvData.getValue());
					if (tlvData.getValue().length() >= 22) {
						String temp9F10 = null;
						temp9F10 = tlvData.getValue().substring(18, 22);
						logger.debug("temp9F10: " + temp9F10);
						if ("0701".equalsIgnoreCase(temp9F10)) {
							logger.debug("apple pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 1;
							hasTag9F10 = true;
						} else if ("0702".equalsIgnoreCase(temp9F10)) {
							logger.debug("android pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 0;
							hasTag9F10 = true;
						} else {
							logger.debug("实体 pay");
							cr.nfcQuickType = 0;
							hasTag9F10 = true;
						}
					}
					break;
				}
			}
			logger.debug("是否存在Tag9F10: " + hasTag9F10);
		}
		
		// 按明文长度截取并拼接磁道数据
		if(huifu){
			//获取2磁道密文长度及明文长度
			byte track2Len = cr.trackLengths[1];
			int orignal2TrackLenght = cr.orignalTrackLenghts[1];
			//磁道数据转为十六进制字符串
			String psamTrackMsg = Util.BinToHex(cr.Return_PSAMTrack, 0, cr.Return_PSAMTrack.length);
			//获取2磁道
			String psamTrack2 = psamTrackMsg.substring(0, track2Len << 1);
			logger.debug("2磁道密文长度:" + track2Len + "2磁道明文长度:" + orignal2TrackLenght);
			logger.debug("2磁道密文" + psamTrack2);
			logger.debug("2磁道明文" + psamTrack2.substring(0, orignal2TrackLenght));
			byte track3Len = cr.trackLengths[2];
			int orignal3TrackLenght = cr.orignalTrackLenghts[2];
			//拼2和3磁道
			if(track3Len > 0){
				// 获取3磁道
				String psamTrack3 = psamTrackMsg.substring(track2Len << 1);
				logger.debug("3磁道密文长度:" + track3Len + "3磁道明文长度:" + orignal3TrackLenght);
				logger.debug("3磁道密文" + psamTrack3);
				logger.debug("3磁道明文" + psamTrack3.substring(0, orignal3TrackLenght));
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght) + psamTrack3.substring(0, orignal3TrackLenght));
			}
			else{
				if(orignal2TrackLenght % 2 == 1){
					logger.debug("2磁道为奇数补0");
					orignal2TrackLenght ++;
					psamTrack2 = psamTrack2 + 0;
				}
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght));
			}
		}
		
		return cr;
	}
	
	
	
	CommunicationListener listener;
	CommandAnalyze commandAnalyze;
}
