/*
 * Builds the argument bytes for each reader command and sends them through one CorresponseUtil.
 * sendRequest receives a command code and a timeout level, and any nonzero result is turned into
 * an MPOSException by buildException. Methods that wait for a report (status, flag, verify,
 * confirm, ACK) go through ReportUploader.upload instead and read the status byte at index 2 of
 * the response. Every method reads the reply from the static CorresponseUtil.lastResponse, so a
 * reply has to be read before the next request replaces it.
 */
package com.dralero.mpos.bluetooth;

import com.dralero.mpos.command.CommandCodes;
import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.command.ReportUploader;
import com.dralero.mpos.exception.MPOSException;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MposCommand {

	/**
	 * One instance serves every request from this object and is also handed to each ReportUploader
	 * that this class creates.
	 */
	private CorresponseUtil corresponseUtil = new CorresponseUtil();

	/**
	 * 发送交易命令
	 * 
	 * @param tradetype
	 *            交易类型
	 * @param keyId
	 *            密钥ID
	 * @param tradeId
	 *            流水号（传空时，自动填空格）
	 * @param tradeAmount
	 *            交易金额，长度必须为12
	 * @return true交易命令发送成功
	 * @throws MPOSException
	 *             参数非法或设备返回错误
	 */
	public boolean sendTransaction(int tradetype, int keyId, byte[] tradeId,
			String tradeAmount) throws MPOSException {
		// Checked before the trade id; a null amount fails here before any other check.
		if (tradeAmount.length() != 12) {
			throw new MPOSException((byte) 4,
					"非法数据：金额长度必须为12");
		}
		if (tradeId != null && tradeId.length != 10) {
			throw new MPOSException((byte) 4,
					"非法数据：交易类型长度必须为10");
		}
		byte[] arg = new byte[26];
		// Trade type becomes the first argument byte: 1→03, 2→04, 3→07, 4→01, 5→02, and any other
		// value also gives 07, the same as type 3.
		switch (tradetype) {
		case 1:
			arg[0] = 0x03;
			break;
		case 2:
			arg[0] = 0x04;
			break;
		case 3:
			arg[0] = 0x07;
			break;
		case 4:
			arg[0] = 0x01;
			break;
		case 5:
			arg[0] = 0x02;
			break;
		default:
			arg[0] = 0x07;
		}
		byte[] key_id_value = new byte[3];
		// key_id_value is freshly allocated and so all zero, which leaves argument bytes 1 to 3
		// zero.
		System.arraycopy(key_id_value, 0, arg, 1, 3);

		arg[4] = 0x00;
		// Only the low eight bits of keyId are sent; for example, 258 becomes 0x02.
		arg[5] = (byte) keyId;

		// 流水号（传空时，自动填空格）
		if (tradeId == null) {
			// A null trade id becomes ten ASCII spaces, which fill argument bytes 6 to 15.
			tradeId = new byte[10];
			for (int i = 0; i < tradeId.length; i++) {
				tradeId[i] = 0x20;
			}
		}
		System.arraycopy(tradeId, 0, arg, 6, tradeId.length);

		// The converted amount is copied from offset 16; bytes 22 to 25 that follow are fixed at
		// 00 00 00 01.
		byte[] amountByte = StringUtil.hexStringToByte(tradeAmount);
		System.arraycopy(amountByte, 0, arg, 16, amountByte.length);

		arg[22] = 0x00;
		arg[23] = 0x00;

		arg[24] = 0x00;
		arg[25] = 0x01;

		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_TRANSACTION, arg, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			// Validation failures carry code 4, but a device refusal is rebuilt from the device
			// reply.
			throw buildException(CorresponseUtil.lastResponse);
		}
		
		return true;
	}

	/**
	 * 查询当前状态
	 * 
	 * @return 状态字节 -1:通讯异常
	 */
	public int queryStatusByte(int timeout) {
		ReportUploader reportUploader = new ReportUploader(corresponseUtil);
		boolean result = reportUploader.upload(CommandCodes.CODE_QUERY_STATUS, timeout);
		if (result) {
			// Masked to 0..255, so the -1 failure value never collides with a real status.
			return CorresponseUtil.lastResponse[2] & 0xff;
		} else {
			// 通讯异常
			return -1;
		}
	}

	/**
	 * 读块
	 * 
	 * @return 返回读块命令的参数
	 * @throws MPOSException
	 */
	public byte[] readBlock() throws MPOSException {

		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_READ_BLOCK, null, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		// Returns the array held in lastResponse as it is, with no parsing.
		return CorresponseUtil.lastResponse;
	}

	/**
	 * 写TLV数据到设备
	 * 
	 * @param tlvs
	 *            TLV系列
	 * @return true 写tlv命令发送成功
	 * @throws MPOSException
	 *             args非法
	 */
	public boolean writeTlv(byte[] tlvs) throws MPOSException {
		if (tlvs == null) {
			throw new MPOSException((byte) 4, "非法数据：tlv数据不能为空");
		}
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_WRITE_TLV, tlvs, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		return true;
	}

	/**
	 * 等待安全认证命令结果
	 * 
	 * @param timeout
	 *            超时时间
	 * @return true 认证成功
	 * @throws MPOSException
	 *             认证错误
	 */
	public boolean verifyResult(int timeout) throws MPOSException {
		ReportUploader reportUploader = new ReportUploader(corresponseUtil);
		boolean result = reportUploader.upload(CommandCodes.CODE_VERIFY_RESULT, timeout);

		if (result) {
			byte ef = CorresponseUtil.lastResponse[2];
			Logger.d("" + ef);

			// A report that arrives with a nonzero status throws, but no report at all returns
			// false, so callers have to handle both outcomes.
			if (ef == 0x00) {
				return true;
			} else {
				throw buildException(CorresponseUtil.lastResponse);
			}
		}
		return false;
	}

	/**
	 * 快速读取密钥状态
	 * 
	 * @return {Key status}+key data
	 * 
	 *         <pre>
	 *         Key status：1 byte
	 *         0：未下载密钥。
	 *         1：已下载密钥。
	 * 
	 *         Key ID：1 byte 密钥ID，取下载密钥时返回"密钥ID"的值。
	 * 
	 * 
	 * 
	 *         Key data：0（未下载密钥）
	 * </pre>
	 * @throws MPOSException
	 */
	public byte[] readKeyInfo() throws MPOSException {
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_READ_KEY_INFO,
				null, 0, CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		// The caller has to parse the reply itself, starting with the key-status byte described
		// above.
		return CorresponseUtil.lastResponse;
	}

    /**
     *  设置输入联机PIN参数
     *  
     * @param pinType PIN类型 1：密码明文结构，2：密码密文结构(3DES)，3：密码密文结构(AES),4:密码密文结构SM4
     * @param firstPinMinLen 密码输入最小位数
     * @param firstPinMaxLen 密码输入最大位数（明文模式时必须和minPin相同）
     * @param tradeType 交易类型，固定10位字节
     * @param amount 金额，固定6位字节
     * @param pinPosition PIN位置 0:客户输入，1:终端前台页面输入PIN，2：终端后台（或键盘）输入PIN
     * @param pinKey 密码密文密钥，密码明文结构下为空（密码密文结构下不可以为空）
     * @return 是否成功
     * @throws MPOSException
     *             非法参数异常
     */
    public boolean setPinParams(int pinType,int firstPinMinLen,int firstPinMaxLen,byte[]  tradeType,byte[] amount,byte pinPosition,byte[] pinKey) throws MPOSException {
        // Allowed lengths are 4 ≤ min ≤ max ≤ 12; for example, min 6 and max 4 is rejected.
        if(firstPinMaxLen>12||firstPinMinLen<4||firstPinMaxLen<firstPinMinLen){
            throw new MPOSException((byte) 4, "非法数据：pin允许输入个数的参数有误");
        }
        if(tradeType.length != 10){
            throw new MPOSException((byte) 4, "非法数据：交易类型长度必须为10");
        }

        if(amount.length != 6){
            throw new MPOSException((byte) 4, "非法数据：金额长度必须为6");
        }

        byte[] arg = null;

        // The layout is 8 bytes of FF padding, pin type (8), min (9), max (10), trade type (11 to
        // 20), amount (21 to 26), position (27), key length (28) and then the key from 29. A
        // 16-byte key gives 45 bytes with byte 28 set to 16.
        if(pinKey == null){
            arg = new byte[29];
            arg[28] = (byte)0;
        }
        else{
            arg = new byte[pinKey.length+29];
            arg[28] = (byte)pinKey.length;
        }

        /**
         *  密码不足时的填充数据
         */
        byte[] icPinChart = new byte[8];
        for(int i =0;i<icPinChart.length;i++){
            icPinChart[i] = (byte)0xff;
        }
        System.arraycopy(icPinChart,0,arg,0,8);


        arg[8] = (byte)pinType;
        // 密码输入最小位数
        arg[9] = (byte)firstPinMinLen;
        // 密码输入最大位数（明文模式时必须和minPin相同）
        arg[10] = (byte)firstPinMaxLen;
        // 交易类型，固定10位字节
        System.arraycopy(tradeType,0,arg,11,10);
        // 金额，固定6位字节

        System.arraycopy(amount,0,arg,21,6);

        // PIN位置 0:客户输入，1:终端前台页面输入PIN，2：终端后台（或键盘）输入PIN",示例：01
        arg[27] = pinPosition;
        // 密码密文密钥，密码明文结构下为空（密码密文结构下不可以为空）
        if(pinKey != null){
            arg[28] = (byte) pinKey.length;
            System.arraycopy(pinKey,0,arg,29,pinKey.length);
        }
        int ret = corresponseUtil.sendRequest(CommandCodes.CODE_SET_PIN_PARAMS, arg, 0,
                CorresponseUtil.TimeoutLevel.SHORT);
        if (ret != 0) {
            throw buildException(CorresponseUtil.lastResponse);
        }
        return true;

    }

	/**
	 * 获取设置的标志位
	 * 
	 * @param timeout
	 *            超时时间
	 * @return 标志位的值
	 */
	public int getFlag(int timeout) {

		ReportUploader reportUploader = new ReportUploader(corresponseUtil);
		// Same pattern as queryStatusByte: returns the unsigned status byte, or -1 if no report
		// came.
		boolean result = reportUploader.upload(CommandCodes.CODE_GET_FLAG, timeout);
		if (result) {
			return CorresponseUtil.lastResponse[2] & 0xff;
		} else {
			// 通讯异常
			return -1;
		}
	}

	/**
	 * 读取设备信息
	 * 
	 * @return 设备信息
	 * @throws MPOSException
	 *             参考MPOSException
	 */
	public byte[] readInfo() throws MPOSException {
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_READ_INFO, null, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		// Returns the array held in lastResponse as it is.
		return CorresponseUtil.lastResponse;
	}

	/**
	 * 发送写数据命令
	 * 
	 * @param data
	 *            要写的数据内容
	 * @return true 写数据成功
	 * @throws MPOSException
	 *             异常
	 */
	public boolean writeData(byte[] data) throws MPOSException {
		// Data is passed to sendRequest without a null check.
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_WRITE_DATA, data, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		return true;
	}

	/**
	 * 确认码发送指令，以等待刷到卡后的返回结果
	 * 
	 * @param timeout
	 *            超时的时间
	 * @return 是否成功
	 * @throws MPOSException
	 *             设备返回错误
	 */
	public boolean confirmCode(int timeout) throws MPOSException {
		ReportUploader reportUploader = new ReportUploader(corresponseUtil);
		boolean result = reportUploader.upload(CommandCodes.CODE_CONFIRM_CODE, timeout);
		if (result) {
			byte ef = CorresponseUtil.lastResponse[2];
			if (ef == 0x00) {
				return true;
			} else {
				throw buildException(CorresponseUtil.lastResponse);
			}
		}
		// false means no report came; a report with a nonzero status throws instead.
		return false;
	}

	/**
	 * 明文输入3DES 密钥载入
	 * 
	 * @param masterKey
	 *            主密钥
	 * @param workKey
	 *            工作密钥
	 * @param macKey
	 *            Mac密钥
	 * @return 密钥是否导入成功
	 * @throws MPOSException
	 *             非法参数异常
	 */
	public boolean loadKeys(byte[] masterKey, byte[] workKey, byte[] macKey)
			throws MPOSException {
		if (masterKey == null || workKey == null || macKey == null) {
			throw new MPOSException((byte) 4, "非法数据：key数据错误");
		}
		// Two leading bytes, then for each key a 2-byte length (00 10) and 20 bytes: 68 in all.
		byte[] args = new byte[8 + 20 * 3];
		args[3] = 0x10;
		// Each key has to be at least 20 bytes long; only the first 20 are copied, and a shorter
		// key makes arraycopy throw before anything is sent.
		System.arraycopy(masterKey, 0, args, 4, 20);
		args[24] = 0x00;
		args[25] = 0x10;
		System.arraycopy(workKey, 0, args, 26, 20);
		args[46] = 0x00;
		args[47] = 0x10;
		System.arraycopy(macKey, 0, args, 48, 20);
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_LOAD_KEYS, args, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		return true;
	}

	/**
	 * SDAIntialKey
	 * 
	 * @param ksn
	 *            最多16字节，不足16字节后面补0
	 * @param strIPEK
	 *            长度必须为4字节
	 * @return true 命令发送成功，false 参数非法
	 * @throws MPOSException
	 *             设备返回错误
	 */
	public boolean loadKsn(byte[] ksn, byte[] strIPEK) throws MPOSException {
		// Unlike the other methods, bad arguments return false here instead of throwing
		// MPOSException.
		if (ksn == null || strIPEK == null || strIPEK.length != 4
				|| ksn.length > 16) {
			return false;
		}
		byte[] args = new byte[24];
		args[0] = 0x07;
		args[2] = 0x03;
		args[3] = 0x10;
		// A KSN shorter than 16 bytes leaves the rest of its slot zero; for example, 10 bytes fill
		// 4 to 13, and 14 to 19 stay 0 before the IPEK at 20.
		System.arraycopy(ksn, 0, args, 4, ksn.length);
		System.arraycopy(strIPEK, 0, args, 20, 4);

		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_LOAD_KSN, args, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}

		return true;
	}

	/**
	 * 读取刷卡数据 返回数据  
	 *         	第一位 type:交易类型  0:读取普通数据,1：IC卡数据，2：NFC卡数据 
	 *          Pan长度 1Byte
	 *			主账号
	 *			F域长度 1Byte
	 *			F域数据
	 * @return 银行卡相关数据
	 * @throws MPOSException
	 */
	public byte[] readCardData() throws MPOSException {
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_READ_CARD_DATA, null,
				0, CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		// Returns the array held in lastResponse, whose layout is the one described above.
		return CorresponseUtil.lastResponse;
	}

	/**
	 * IC设备返回数据时调用此函数，返回指令
	 * 
	 * @param argsData
	 *            发送给刷卡器的指令
	 * @return true 命令发送成功
	 * @throws MPOSException
	 *             args非法
	 */
	public boolean sendTlv(byte[] argsData) throws MPOSException {
		// Null is rejected here, but an empty array is passed on.
		if (argsData == null) {
			throw new MPOSException((byte) 4, "非法数据：tlv数据不能为空");
		}

		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_SEND_TLV, argsData,
				0, CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}
		return true;
	}

	/**
	 * 检查ACK数据
	 * 
	 * @param timeout
	 *            超时时间
	 * @return true 成功读取ACK,ACK数据正确 false ACK状态不正确或通讯异常
	 * @throws MPOSException
	 *             参见MPOSException
	 */
	public boolean checkAck(int timeout) throws MPOSException {
		ReportUploader reportUploader = new ReportUploader(corresponseUtil);
		boolean result = reportUploader.upload(CommandCodes.CODE_CHECK_ACK, timeout);
		boolean bl = false;
		if (result) {

			byte ef = CorresponseUtil.lastResponse[2];
			Logger.d("" + ef);
			// checkAck
			if (ef == 0x00) {
				bl = true;
			} else if (ef == 0x33) {
				// Status 0x33 gives false without an exception. A missing report also gives false,
				// so false alone does not say which case happened.
				bl = false;
				Logger.d("AE");
			} else {
				throw buildException(CorresponseUtil.lastResponse);
			}
		}
		return bl;
	}

	/**
	 * 读取应答数据
	 * 
	 * @return
	 * @throws MPOSException
	 */
	public byte[] readReply() throws MPOSException {
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_READ_REPLY, null,
				0, CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}

		return CorresponseUtil.lastResponse;
	}

	/**
	 * 读取非接应答数据
	 * 
	 * @return
	 * @throws MPOSException
	 */
	public byte[] readContactlessReply() throws MPOSException {
		int ret = corresponseUtil.sendRequest(CommandCodes.CODE_16_3, null,
				0, CorresponseUtil.TimeoutLevel.SHORT);
		if (ret != 0) {
			throw buildException(CorresponseUtil.lastResponse);
		}

		return CorresponseUtil.lastResponse;
	}

	/**
	 * 发送16进制数据命令
	 * 
	 * @param args
	 *            命令内容
	 * @return true 命令发送成功
	 * @throws MPOSException
	 *             设备返回错误
	 */
	public boolean sendHexCommand(String args) throws MPOSException {
		boolean state = false;
		try {
			// The catch also covers sendRequest, so anything thrown while converting or sending
			// comes back as code 4; only a nonzero result reaches buildException below.
			byte[] data = HexUtil.toByte(args);
			state = corresponseUtil.sendRequest(CommandCodes.CODE_HEX_COMMAND, data, 0,
					CorresponseUtil.TimeoutLevel.SHORT) == 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MPOSException((byte) 4, "非法数据：命令内容错误");
		}

		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 复位数据协议
	 * 
	 * @return true 数据传输协议复位成功
	 * @throws MPOSException
	 */
	public boolean resetDevice() throws MPOSException {

		// No argument bytes are sent; success is only a zero result from sendRequest.
		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_RESET_DEVICE,
				null, 0, CorresponseUtil.TimeoutLevel.SHORT) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 发送商户信息
	 * 
	 * @return true 命令发送成功
	 * @throws MPOSException
	 */
	public boolean sendMerchantInfo(String name, String code, String command)
			throws MPOSException {
		byte[] data = new byte[52];

		try {
			// getBytes() uses the platform default charset. A null name, code or command throws
			// inside the try, which reports it as code 4.
			byte[] nameByte = name.getBytes();
			byte[] codeByte = code.getBytes();
			byte[] commandByte = StringUtil.hexStr2Bytes(command);

			// Each field fills its slot of 20, 16 and 16 bytes: a shorter one is padded with zeros,
			// a longer one is cut.
			System.arraycopy(nameByte, 0, data, 0, Math.min(nameByte.length, 20));
			System.arraycopy(codeByte, 0, data, 20, Math.min(codeByte.length, 16));
			System.arraycopy(commandByte, 0, data, 36, Math.min(commandByte.length, 16));
		} catch (Exception e) {
			e.printStackTrace();
			throw new MPOSException((byte) 4, "非法数据：商户信息错误");
		}

		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_MERCHANT_INFO, data,
				0, CorresponseUtil.TimeoutLevel.SHORT) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 发送类型(1字节)+tag内容
	 * 
	 * @param type
	 * @param tag
	 * @return true 命令发送成功
	 * @throws MPOSException
	 */
	public boolean sendCommandWithTag(int type, byte[] tag)
			throws MPOSException {
		// The command byte goes first and the tag bytes follow; with a null tag the buffer is just
		// the type byte.
		byte[] buffer = null;
		if (tag != null) {
			buffer = new byte[tag.length + 1];
			System.arraycopy(tag, 0, buffer, 1, tag.length);
		} else {
			buffer = new byte[1];
		}
		buffer[0] = (byte) type;
		Logger.i(StringUtil.byte2HexStr(buffer));

		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_TAG_COMMAND, buffer,
				0, CorresponseUtil.TimeoutLevel.SHORT) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 发送类型(1字节)+数据内容
	 * 
	 * @return true 命令发送成功
	 * @throws MPOSException
	 */
	public boolean sendPrefixedData(int type, byte[] content)
			throws MPOSException {
		// Built the same way as sendCommandWithTag, but sent under a different command code.
		byte[] buffer = null;

		if (content != null) {
			buffer = new byte[content.length + 1];

			System.arraycopy(content, 0, buffer, 1, content.length);

		} else {
			buffer = new byte[1];
		}
		buffer[0] = (byte) type;
		Logger.i(StringUtil.byte2HexStr(buffer));

		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_PREFIXED_DATA, buffer,
				0, CorresponseUtil.TimeoutLevel.SHORT) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 设置终端模式
	 * 
	 * @param type
	 * @return
	 * @throws MPOSException
	 */
	public boolean setMode(int type) throws MPOSException {
		// Only the low eight bits of type are sent.
		byte[] buffer = new byte[1];
		buffer[0] = (byte) type;

		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_SET_MODE, buffer,
				0, CorresponseUtil.TimeoutLevel.SHORT) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 向终端传递持卡人信息
	 * 
	 * @param nameTag
	 * @param name
	 * @param codeTag
	 * @param code
	 * @param modeTag
	 * @param mode
	 * @param cardType
	 * @return
	 * @throws MPOSException
	 * @throws IOException
	 */
	public boolean sendThreeFields(int nameTag, String name, int codeTag,
			String code, int modeTag, String mode, int cardType)
			throws MPOSException, IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// Each field is encoded as tag, length and GBK bytes, and a null field becomes 00 00. For
		// example, tag 0x01 with "AB" gives 01 02 41 42.
		if (name == null) {
			outputStream.write(0x00);
			outputStream.write(0x00);
		} else {
			// GBK lookup can throw UnsupportedEncodingException, which is an IOException and the
			// reason this method declares it.
			byte[] nameBuf = name.getBytes("GBK");
			outputStream.write(nameTag);
			// write(int) keeps only the low eight bits, so tag and length each take exactly one
			// byte.
			outputStream.write(nameBuf.length);
			outputStream.write(nameBuf);
		}

		if (code == null) {
			outputStream.write(0x00);
			outputStream.write(0x00);
		} else {
			byte[] codeBuf = code.getBytes("GBK");
			outputStream.write(codeTag);
			outputStream.write(codeBuf.length);
			outputStream.write(codeBuf);
		}

		if (mode == null) {
			outputStream.write(0x00);
			outputStream.write(0x00);
		} else {
			byte[] modeBuf = mode.getBytes("GBK");
			outputStream.write(modeTag);
			outputStream.write(modeBuf.length);
			outputStream.write(modeBuf);
		}

		// The card type byte always comes last, after the three fields.
		outputStream.write(cardType);

		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_THREE_FIELDS,
				outputStream.toByteArray(), 0, CorresponseUtil.TimeoutLevel.SHORT) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * 初始化设备
	 * 
	 * @return true 初始化成功
	 * @throws MPOSException
	 */
	public boolean initDevice() throws MPOSException {
		// Unlike the other requests, this one first marks the reply state in CorresponseUtil and
		// uses TimeoutLevel.ONE instead of SHORT.
		CorresponseUtil.markReplyReceived();
		boolean state = corresponseUtil.sendRequest(CommandCodes.CODE_INIT_DEVICE, null,
				0, CorresponseUtil.TimeoutLevel.ONE) == 0;
		if (state) {
			return true;
		} else {
			throw buildException(CorresponseUtil.lastResponse);
		}
	}

	/**
	 * Returns the exception rather than throwing it, so every caller writes throw. With a
	 * non-empty reply it becomes code 2 with reply byte 2 as the device error; with no reply it
	 * becomes code 21, a communication failure.
	 */
	private MPOSException buildException(byte[] data) {
		if (CorresponseUtil.lastResponse != null
				&& CorresponseUtil.lastResponse.length > 0) {
			Logger.d("MPOSException:"
					+ HexUtil.toString(CorresponseUtil.lastResponse));
			return new MPOSException(2, data[2]);
		} else {
			// 通讯异常
			return new MPOSException((byte) 21,
					"通讯异常");
		}
	}
}
