package com.soldania.protol.android;

import android.text.TextUtils;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mixes static and instance builders; the instance methods read no field except logger and keep no
 * state between calls, so any instance builds the same bytes.
 */
public class ICommandConstant {
	/**
	 * Each constant is parsed once, at class load, from upper-cased hex text. The arrays are
	 * public, static and mutable, so a caller that writes into one changes it for every later
	 * user; builders that patch a byte, such as RQUEST_CARD, parse a new array on each call
	 * instead.
	 */
	public static byte[] TRANS_PIN = TypeConversion.hexStringToByte("00022004".toUpperCase());
	//query i/c card trans record
	public static byte[] QUERY_IC_RECORD = TypeConversion.hexStringToByte("000401".toUpperCase());
	//upload ic card trans record(offline)
	public static byte[] UPLOAD_OFFLINE_TRADE_RECORD = TypeConversion.hexStringToByte("000941040001".toUpperCase());
	// init store
	public static byte[] INIT_STORE = TypeConversion.hexStringToByte("00093604".toUpperCase());
	/**
	 * Same first four bytes as the header RQUEST_DISPLAY writes when DISPLAYMODE is 4, but without
	 * the two length bytes.
	 */
	public static byte[] SET_SHOW_MSG = TypeConversion.hexStringToByte("000D0004".toUpperCase());

	/**
	 * These two, like GET_KEK and DOWN_RSA_WK, are four-byte prefixes with no length field, unlike
	 * the six-byte headers such as GET_ICDETAIL that end in a zero length.
	 */
	public static byte[] GET_TERMINAL_PARAMETERS = TypeConversion.hexStringToByte("00093404".toUpperCase());
	public static byte[] SAVE_PARAMETER = TypeConversion.hexStringToByte("00093304".toUpperCase());

	public static byte[] GET_KEK = TypeConversion.hexStringToByte("0002c004".toUpperCase());
	public static byte[] DOWN_RSA_WK = TypeConversion.hexStringToByte("0002c104".toUpperCase());
	public static byte[] GET_ICDETAIL = TypeConversion.hexStringToByte("0002b0100000".toUpperCase());
	public static byte[] GET_CHECKSUM = TypeConversion.hexStringToByte("000939100000".toUpperCase());

	/**
	 * RQUEST_GETKSN and I21_RRQUEST_GETKSN hold identical bytes, as do RQUEST_BATLEVEL and
	 * GET_BATTERY_STATUS. RQUEST_GETKSN starts with the pair in Trans_cmd.CMD_PSAMNO, and
	 * RQUEST_GEEXTTKSN with CMD_EXTPSAMNO.
	 */
	public static byte[] RQUEST_GETKSN = TypeConversion.hexStringToByte("000200040000".toUpperCase());
	public static byte[] RQUEST_GEEXTTKSN = TypeConversion.hexStringToByte("000280040000".toUpperCase());
	public static byte[] I21_RRQUEST_GETKSN = TypeConversion.hexStringToByte("000200040000".toUpperCase());
	/**
	 * Starts with the pair in Trans_cmd.CMD_GETVT.
	 */
	public static byte[] RQUEST_VT = TypeConversion.hexStringToByte("000212040000".toUpperCase());
	public static byte[] RQUEST_EXIT = TypeConversion.hexStringToByte("000907040000".toUpperCase());
	/**
	 * Starts with the same six bytes as RQUEST_EXIT and continues with a long fixed payload.
	 */
	public static byte[] LONGDATA = TypeConversion.hexStringToByte("00090704000000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF21".toUpperCase());
	public static byte[] RQUEST_BATLEVEL = TypeConversion.hexStringToByte("000908040000".toUpperCase());
	public static byte[] RQUEST_PRTSTATE = TypeConversion.hexStringToByte("000b00040000".toUpperCase());
	public static byte[] RQUEST_RETRANS = TypeConversion.hexStringToByte("000909040000".toUpperCase());
	public static byte[] RQUEST_MONEY = TypeConversion.hexStringToByte("000c00240000".toUpperCase());
	/**
	 * Only three bytes: the group pair and command byte, with no mode or length.
	 */
	public static byte[] SHOW_QRCODE = TypeConversion.hexStringToByte("000220".toUpperCase());
	public static byte[] DES_ENC = TypeConversion.hexStringToByte("00020404".toUpperCase());
	public static byte[] GET_TERMINAL_TIME = TypeConversion.hexStringToByte("000932040000".toUpperCase());
	/**
	 * The header already carries a length of 7, though the array holds no data bytes after it.
	 */
	public static byte[] SYNC_TIME = TypeConversion.hexStringToByte("000931040007".toUpperCase());
	public static byte[] GET_TERMINAL_TYPE = TypeConversion.hexStringToByte("00091b040000".toUpperCase());
	public static byte[] GET_BATTERY_STATUS = TypeConversion.hexStringToByte("000908040000".toUpperCase());
	/**
	 * Per-instance logger, used only by getStatEmvSwiperCommandForYeepay and
	 * getStatEmvSwiperCommandi36; the static builders cannot reach it.
	 */
	private Logger logger=Logger.getInstance(ICommandConstant.class);

	/**
	 * Parses a new six-byte array and overwrites index 3 with the low eight bits of i, so i of 5
	 * gives 00 03 01 05 00 00, and i of 261 also writes 05. The length field stays zero. The pair
	 * 03 01 matches Trans_cmd.CMD_CARD.
	 */
	public byte[] RQUEST_CARD(int i) {
		byte[] cmdFullBytes = TypeConversion.hexStringToByte("000301000000".toUpperCase());
		cmdFullBytes[0x03] = (byte) i;
		return cmdFullBytes;
	}

	/**
	 * Same scheme as RQUEST_CARD; the pair 03 00 matches Trans_cmd.CMD_CARDNO.
	 */
	public byte[] RQUEST_GETCARDNO(int i) {
		byte[] cmdFullBytes = TypeConversion.hexStringToByte("000300000000".toUpperCase());
		cmdFullBytes[0x03] = (byte) i;
		return cmdFullBytes;
	}

	/**
	 * Same scheme as RQUEST_CARD, with index 3 taking the low byte of i.
	 */
	public byte[] RQUEST_GETCASH(int i) {
		byte[] cmdFullBytes = TypeConversion.hexStringToByte("000C00300000".toUpperCase());
		cmdFullBytes[0x03] = (byte) i;
		return cmdFullBytes;
	}

	/**
	 * The header's length field 0001 counts the single byte appended from i, giving a seven-byte
	 * command.
	 */
	public byte[] RQUEST_GETRANDOM(int i) {
		return TypeConversion.hexStringToByte(("000202040001" + Util.toHex((byte) i)).toUpperCase());
	}

	/**
	 * Writes the header, PAYTYPE, a fixed 00, SENDTYPE unless it is -1, and SENDDATA as a length
	 * byte plus data (00 when null). RECVDATA follows as a length byte plus data, but is left out
	 * entirely when null. Eight bytes from Util.xor(DATAINFO) come last. The pair 02 06 matches
	 * Trans_cmd.CMD_MAC.
	 */
	public byte[] GET_MAC(int PAYTYPE, int SENDTYPE, byte[] SENDDATA,
						  byte[] RECVDATA, byte[] DATAINFO) {

		// Base 9 covers the six header bytes, PAYTYPE, the fixed 00 and the SENDDATA length byte,
		// which is written even when SENDDATA is null; 10 adds the SENDTYPE byte.
		int reLen = 0;
		if (SENDTYPE == -1)
			reLen += 9;
		else
			reLen += 10;
		if (SENDDATA != null)
			reLen += SENDDATA.length;
		// The +1 is RECVDATA's own length byte, which exists only when RECVDATA is non-null.
		if (RECVDATA != null)
			reLen += RECVDATA.length + 1;
		if (DATAINFO != null)
			reLen += 8;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x06;
		tmp[i ++] = (byte) 0x04;
		// Length of everything after the header. Example: SENDTYPE -1, a 4-byte SENDDATA, null
		// RECVDATA and a non-null DATAINFO give reLen 9+4+8=21, so these two bytes read 00 0F.
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) PAYTYPE;

		tmp[i ++] = (byte) 0x00;

		if(SENDTYPE != -1)
			tmp[i ++] = (byte) SENDTYPE;


		if(SENDDATA != null){
			tmp[i ++] = (byte) SENDDATA.length;
			System.arraycopy(SENDDATA, 0, tmp, i, SENDDATA.length);
			i += SENDDATA.length;
		}else{
			tmp[i ++] = 0x00;
		}

		if(RECVDATA != null){
			tmp[i ++] = (byte) RECVDATA.length;
			System.arraycopy(RECVDATA, 0, tmp, i, RECVDATA.length);
			i += RECVDATA.length;
		}

		// Only the first eight bytes of Util.xor's result are copied, so that result must hold at
		// least eight bytes or arraycopy throws.
		if (DATAINFO != null)
			System.arraycopy(Util.xor(DATAINFO), 0, tmp,
					i, 8);

		return tmp;
	}

	// MACTYPE 0：DATAINFO 异或后取8字节；1：DATAINFO 原样写入
	public byte[] GET_MAC_ForAndpay(int MACTYPE, int PAYTYPE, int SENDTYPE, byte[] SENDDATA,
									byte[] RECVDATA, byte[] DATAINFO) {

		// SENDDATA's length byte is counted both in the base and in the +1 beside SENDDATA, and
		// the -1 at the end removes the second count. RECVDATA's length byte is the unconditional
		// +1. Example: SENDTYPE -1, a 3-byte SENDDATA, null RECVDATA and MACTYPE 0 give
		// 9+4+0+1+8-1=21, matching the 8+4+1+8 bytes written.
		int reLen = 0;
		if (SENDTYPE == -1)
			reLen += 9;
		else
			reLen += 10;
		if (SENDDATA != null)
			reLen += SENDDATA.length + 1;
		else
			reLen += 1;
		if (RECVDATA != null)
			reLen += RECVDATA.length;
		reLen += 1;
		// A MACTYPE other than 0 or 1 leaves DATAINFO out of both the size and the body.
		if (DATAINFO != null){
			if (MACTYPE == 0)
				reLen += 8;
			else if (MACTYPE == 1)
				reLen += DATAINFO.length;
		}
		reLen -= 1;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x06;
		tmp[i ++] = (byte) 0x04;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) PAYTYPE;

		tmp[i ++] = (byte) 0x00;

		if(SENDTYPE != -1)
			tmp[i ++] = (byte) SENDTYPE;

		if(SENDDATA != null){
			tmp[i ++] = (byte) SENDDATA.length;
			System.arraycopy(SENDDATA, 0, tmp, i, SENDDATA.length);
			i += SENDDATA.length;
		}else{
			tmp[i ++] = 0x00;
		}

		if(RECVDATA != null){
			tmp[i ++] = (byte) RECVDATA.length;
			System.arraycopy(RECVDATA, 0, tmp, i, RECVDATA.length);
			i += RECVDATA.length;
		}else
			tmp[i ++] = 0x00;

		if (DATAINFO != null){
			if (MACTYPE == 0)
				System.arraycopy(Util.xor(DATAINFO), 0, tmp, i, 8);
			else if (MACTYPE == 1)
				System.arraycopy(DATAINFO, 0, tmp, i, DATAINFO.length);
		}

		return tmp;
	}

	/**
	 * Writes 01 after PAYTYPE where GET_MAC writes 00, has no SENDDATA field, and always writes a
	 * RECVDATA length byte. A non-null DATAINFO reserves 16 trailing bytes.
	 */
	public byte[] RQUEST_CHECKMAC(int PAYTYPE, int SENDTYPE, byte[] RECVDATA,
								  byte[] DATAINFO) {

		int reLen = 0;
		if (SENDTYPE == -1)
			reLen += 9;
		else
			reLen += 10;
		if (RECVDATA != null)
			reLen += RECVDATA.length;
		if (DATAINFO != null)
			reLen += 16;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x06;
		tmp[i ++] = (byte) 0x04;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) PAYTYPE;

		tmp[i ++] = 0x01;

		if(SENDTYPE != -1)
			tmp[i ++] = (byte) SENDTYPE;

		if(RECVDATA != null){
			tmp[i ++] = (byte) RECVDATA.length;
			System.arraycopy(RECVDATA, 0, tmp, i, RECVDATA.length);
			i += RECVDATA.length;
		}else
			tmp[i ++] = 0x00;

		// 前部数据异或得8字节，其后接原数据末尾8字节
		if (DATAINFO != null && DATAINFO.length > 8){

			// Example: a 24-byte DATAINFO gives k of 16; the first 16 bytes go through Util.xor,
			// eight bytes of that result are written, then bytes 16 to 23 follow unchanged. A
			// non-null DATAINFO of eight bytes or fewer still reserves 16 bytes, which stay zero.
			int k = DATAINFO.length - 8;
			byte[] kdf = new byte[k];
			System.arraycopy(DATAINFO, 0, kdf, 0, k);

			System.arraycopy(Util.xor(kdf), 0, tmp, i, 8);

			i+=8;
			System.arraycopy(DATAINFO, k, tmp, i, 8);
		}
		return tmp;
	}

	/**
	 * Static, so it needs no instance. Same layout as GET_MAC without the RECVDATA field, except
	 * that a null indata writes a 00 length byte; DESTYPE -1 omits its byte.
	 */
	public static byte[] RQUEST_GETMAC(int MODE, int DESTYPE, byte[]indata, byte[] REQDATA){

		int reLen = 0;
		if (DESTYPE == -1)
			reLen += 9;
		else
			reLen += 10;
		if (indata != null)
			reLen += indata.length;
		if (REQDATA != null)
			reLen += 8;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x06;
		tmp[i ++] = (byte) 0x04;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) MODE;

		tmp[i ++] = 0x00;

		if(DESTYPE != -1)
			tmp[i ++] = (byte) DESTYPE;

		if (indata != null){
			tmp[i++] = (byte) indata.length;
			System.arraycopy(indata, 0, tmp, i, indata.length);
			i += indata.length;
		}else
			tmp[i ++] = 0x00;

		if (REQDATA != null)
			System.arraycopy(Util.xor(REQDATA), 0, tmp, i, 8);

		return tmp;
	}

	// DES 为 true 时 REQDATA 原样写入，否则异或后取8字节
	public static byte[] RQUEST_GETMAC(int MODE, int DESTYPE, byte[]indata, byte[] REQDATA, boolean DES){

		// With DES false, this builds the same bytes as the four-argument RQUEST_GETMAC.
		int reLen = 0;
		if (DESTYPE == -1)
			reLen += 9;
		else
			reLen += 10;
		if (indata != null)
			reLen += indata.length;
		if (REQDATA != null){
			if (DES){
				reLen += REQDATA.length;
			}else
				reLen += 8;
		}

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x06;
		tmp[i ++] = (byte) 0x04;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) MODE;

		tmp[i ++] = 0x00;

		if(DESTYPE != -1)
			tmp[i ++] = (byte) DESTYPE;

		if (indata != null){
			tmp[i++] = (byte) indata.length;
			System.arraycopy(indata, 0, tmp, i, indata.length);
			i += indata.length;
		}else
			tmp[i ++] = 0x00;

		if (REQDATA != null){

			if (DES){
				System.arraycopy(REQDATA, 0, tmp, i, REQDATA.length);
			}else{
				System.arraycopy(Util.xor(REQDATA), 0, tmp, i, 8);
			}

		}

		return tmp;
	}

	/*
	 * 密钥更新：非空的密钥依次以标签 01、02、03 带长度写入
	 * PAYTYPE 支付方式
	 */
	public static byte[] RQUEST_RENEWKEY(int PAYTYPE, byte[] YSPK,
								  byte[] YPIK, byte[] YSK){

		// Size is 8 (six header bytes, PAYTYPE and the key-count byte) plus, for each non-null
		// key, a tag, a length byte and the key. Example: a 16-byte YSPK alone gives 16+2+8=26
		// bytes and a length field of 00 14.
		int reLen = 0;

		if (YSPK != null)
			reLen += YSPK.length + 2;
		if (YPIK != null)
			reLen += YPIK.length + 2;
		if (YSK != null)
			reLen += YSK.length + 2;

		reLen += 8;

		byte[] tmp = new byte[reLen];

		int i = 0;
		int j = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x10;
		tmp[i ++] = (byte) 0x04;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) PAYTYPE;

		if(YSPK != null)
			j ++;
		if(YPIK != null)
			j ++;
		if(YSK != null)
			j ++;


		// j counts the non-null keys, 0 to 3, and equals the number of tagged entries written
		// below.
		tmp[i ++] = (byte) j;

		if(YSPK != null){

			tmp[i ++] = 0x01;
			// Each key length is stored in one byte, so the cast keeps only its low eight bits.
			tmp[i++] = (byte) YSPK.length;
			System.arraycopy(YSPK, 0, tmp, i, YSPK.length);
			i += YSPK.length;
		}

		if(YPIK != null){

			tmp[i ++] = 0x02;
			tmp[i++] = (byte) YPIK.length;
			System.arraycopy(YPIK, 0, tmp, i, YPIK.length);
			i += YPIK.length;
		}

		if(YSK != null){

			tmp[i ++] = 0x03;
			tmp[i++] = (byte) YSK.length;
			System.arraycopy(YSK, 0, tmp, i, YSK.length);
			i += YSK.length;
		}

		return tmp;
	}

	/*
	 *  用户输入
	 *  PAYTYPE 支付方式
	 *  DATATYPE 输入类型
	 *  MINLEN 需要输入数据的最小长度
	 *  MAXLEN 需要输入数据的最大长度
	 *  C、D 依次带长度写入，为空时写 00
	 *  SENDMODE 发送模式
	 */
	public byte[] RQUEST_USERINPUT(int PAYTYPE, int DATATYPE, int MINLEN, int MAXLEN,
								   byte[] C, byte[] D, int SENDMODE){

		// 12 covers the six header bytes, the four fixed bytes PAYTYPE, DATATYPE, MINLEN and
		// MAXLEN, and the length bytes of C and D. Example: a 3-byte C and null D give 15 bytes,
		// with a length field of 00 09.
		int reLen = 0;
		if(C != null){
			reLen += C.length;
		}

		if(D != null)
			reLen += D.length;

		reLen += 12;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		// (byte) -0x79 is 0x87; SENDMODE takes the mode slot in the header.
		tmp[i ++] = (byte) -0x79;
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen -6) / 256);
		tmp[i ++] = (byte) ((reLen -6) % 256);

		tmp[i ++] = (byte) PAYTYPE;
		tmp[i ++] = (byte) DATATYPE;
		tmp[i ++] = (byte) MINLEN;
		tmp[i ++] = (byte) MAXLEN;

		if(C != null){
			tmp[i ++] = (byte) C.length;
			System.arraycopy(C, 0, tmp, i, C.length);
			i += C.length;
		}else
			tmp[i++] = 0x00;

		if(D != null){
			tmp[i ++] = (byte) D.length;
			System.arraycopy(D, 0, tmp, i, D.length);
			i += D.length;
		}else{
			tmp[i ++] = 0x00;
		}
		return tmp;
	}

	/*
	 * 连续操作 - 扩展 - 控制
	 * PAYTYPE 支付通道
	 * disPlay2、SENDDATA、SENDDATA2 依次带长度写入，为空时写 00
	 */
	public byte[] RQUEST_ExtCtrlConOper(int PAYTYPE, int isOnOff, int netGroup, int isScreen,
										byte isVtKey, byte[] disPlay2, byte[] SENDDATA,
										byte[] SENDDATA2, int SENDMODE){
		// 14 covers the six header bytes, five fixed bytes and three length bytes. Example: all
		// three arrays null gives 14 bytes, with a length field of 00 08.
		int reLen = 0;
		if(disPlay2 != null)
			reLen += disPlay2.length;
		if(SENDDATA != null)
			reLen += SENDDATA.length;
		if(SENDDATA2 != null)
			reLen += SENDDATA2.length;

		reLen += 14;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		// (byte) -0x6D is 0x93, matching Trans_cmd.CMD_EXTCTRLCONOPER.
		tmp[i ++] = (byte) -0x6D;
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen -6) / 256);
		tmp[i ++] = (byte) ((reLen -6) % 256);

		tmp[i ++] = (byte) PAYTYPE;
		// Body order is PAYTYPE, isVtKey, isOnOff, netGroup, isScreen, which is not the parameter
		// order.
		tmp[i ++] = isVtKey;
		tmp[i ++] = (byte) isOnOff;
		tmp[i ++] = (byte) netGroup;
		tmp[i ++] = (byte) isScreen;

		if(disPlay2 != null){
			tmp[i ++] = (byte) disPlay2.length;

			System.arraycopy(disPlay2, 0, tmp, i, disPlay2.length);
			i += disPlay2.length;
		}else{
			tmp[i ++] = 0x00;
		}

		if(SENDDATA != null){
			tmp[i ++] = (byte) SENDDATA.length;

			System.arraycopy(SENDDATA, 0, tmp, i, SENDDATA.length);
			i += SENDDATA.length;
		}else{
			tmp[i++] = 0x00;
		}

		if(SENDDATA2 != null){
			tmp[i ++] = (byte) SENDDATA2.length;

			System.arraycopy(SENDDATA2, 0, tmp, i, SENDDATA2.length);
			i += SENDDATA2.length;
		}else{
			tmp[i ++] = 0x00;
		}

		return tmp;
	}

	/**
	 * 连续操作 - 扩展
	 */
	public byte[] RQUEST_ExtConOper(int PAYTYPE, byte[] disPlay2, byte[] SENDDATA,
									byte[] MACDATA, int SENDMODE){
		// Reuses RQUEST_ConOper and only replaces the command byte with 0x88, matching
		// Trans_cmd.CMD_EXTCONOPER; every other byte is identical.
		byte[] tmp = RQUEST_ConOper(PAYTYPE, disPlay2, SENDDATA, MACDATA, SENDMODE);
		tmp[2] = -0x78;
		return tmp;
	}

	public byte[] RQUEST_Standby(int PAYTYPE, byte[] REQTIME,
								 int SENDMODE){
		// 8 covers the six header bytes, PAYTYPE and the REQTIME length byte. Example: a 2-byte
		// REQTIME gives 10 bytes and a length field of 00 04.
		int reLen = 0;

		if (REQTIME != null){
			reLen += REQTIME.length;
		}
		reLen += 8;

		byte[] tmp = new byte[reLen];
		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x09;
		tmp[i ++] = 0x0A; //主命令
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen -6) / 256);
		tmp[i ++] = (byte) ((reLen -6) % 256);

		tmp[i ++] = (byte) PAYTYPE;
		if (REQTIME != null){
			tmp[i ++] = (byte) REQTIME.length;
			// i is not advanced after the copy because REQTIME is the last field.
			System.arraycopy(REQTIME, 0, tmp, i, REQTIME.length);
		}else{
			tmp[i ++] = 0x00;
		}
		return tmp;
	}

	/**
	 * 连续操作
	 * PAYTYPE 支付通道
	 * disPlay2、SENDDATA、MACDATA 依次带长度写入，为空时写 00
	 */
	public byte[] RQUEST_ConOper(int PAYTYPE, byte[] disPlay2, byte[] SENDDATA,
								 byte[] MACDATA, int SENDMODE){
		// 10 covers the six header bytes, PAYTYPE and the three length bytes. The pair 02 08
		// matches Trans_cmd.CMD_CONOPER.
		int reLen = 0;

		if(disPlay2 != null)
			reLen += disPlay2.length;
		if(SENDDATA != null)
			reLen += SENDDATA.length;
		if(MACDATA != null)
			reLen += MACDATA.length;

		reLen += 10;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		tmp[i ++] = (byte) 0x08;
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen -6) / 256);
		tmp[i ++] = (byte) ((reLen -6) % 256);

		tmp[i ++] = (byte) PAYTYPE;

		if(disPlay2 != null){
			tmp[i ++] = (byte) disPlay2.length;

			System.arraycopy(disPlay2, 0, tmp, i, disPlay2.length);
			i += disPlay2.length;
		}else{
			tmp[i ++] = 0x00;
		}

		if(SENDDATA != null){
			tmp[i ++] = (byte) SENDDATA.length;

			System.arraycopy(SENDDATA, 0, tmp, i, SENDDATA.length);
			i += SENDDATA.length;
		}else{
			tmp[i ++] = 0x00;
		}

		// MACDATA is the last field, so a null MACDATA leaves the final byte at 00 without
		// advancing i.
		if(MACDATA == null)
			tmp[i] = 0x00;
		else{
			tmp[i ++] = (byte) MACDATA.length;
			System.arraycopy(MACDATA, 0, tmp, i, MACDATA.length);
		}

		return tmp;
	}

	public byte[] RQUEST_UPDATETMK(int PAYTYPE, byte[] KEYDATA){
		// KEYDATA must not be null, because its length sizes the array. The 7 covers the six
		// header bytes plus PAYTYPE, and the length field is key length + 1: a 16-byte key gives
		// 23 bytes and length 00 11.
		byte[] tmp = new byte[7 + KEYDATA.length];
		int i = 0;
		tmp[i++] = (byte) 0x00;
		tmp[i++] = (byte) 0x09;
		tmp[i++] = (byte) 0x26;
		tmp[i++] = (byte) 0x05;
		tmp[i++] = (byte) ((KEYDATA.length + 1) / 256);
		tmp[i++] = (byte) ((KEYDATA.length + 1) % 256);
		tmp[i++] = (byte) PAYTYPE;
		if(KEYDATA != null)
			System.arraycopy(KEYDATA, 0, tmp, i, KEYDATA.length);

		return tmp;
	}

	public byte[] RQUEST_UPDATETMK2(byte[] KEYDATA){
		// No PAYTYPE byte here, so the length field equals the key length and KEYDATA sits right
		// after the six-byte header.
		byte[] tmp = new byte[6 + KEYDATA.length];
		int i = 0;
		tmp[i++] = (byte) 0x00;
		tmp[i++] = (byte) 0x09;
		tmp[i++] = (byte) 0x37;
		tmp[i++] = (byte) 0x04;
		tmp[i++] = (byte) ((KEYDATA.length) / 256);
		tmp[i++] = (byte) ((KEYDATA.length) % 256);
		if(KEYDATA != null)
			System.arraycopy(KEYDATA, 0, tmp, i, KEYDATA.length);

		return tmp;
	}

	//读取卡数据
	public byte[] RRQUEST_CARDDATA(int PAYTYPE, byte[] INDATA,
									byte[] RETDATA, int SENDMODE){
		// 9 covers the six header bytes, PAYTYPE and the two length bytes; RETDATA is copied last,
		// so i is not advanced after it.
		int reLen = 0;

		if(INDATA != null)
			reLen += INDATA.length;

		if(RETDATA != null)
			reLen += RETDATA.length;

		reLen += 9;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		tmp[i ++] = (byte) 0x03;
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);

		tmp[i ++] = (byte) PAYTYPE;
		if(INDATA != null){
			tmp[i ++] = (byte) INDATA.length;
			System.arraycopy(INDATA, 0, tmp, i, INDATA.length);
			i += INDATA.length;
		}else
			tmp[i ++] = 0x00;

		if(RETDATA != null){
			tmp[i ++] = (byte) RETDATA.length;
			System.arraycopy(RETDATA, 0, tmp, i, RETDATA.length);
		}else
			tmp[i ++] = 0x00;

		return tmp;
	}

	//发送PIN密文
	public byte[] RQUEST_GETPIN(int PAYTYPE, int SENDTYPE, byte[] CARDNO,
								byte[] PINDATA, byte[] PINKEY, int SENDMODE){
		// 17 covers the six header bytes, PAYTYPE, the CARDNO and PINDATA length bytes and an
		// eight-byte key block; 18 adds SENDTYPE. The pair 02 05 matches Trans_cmd.CMD_PIN.
		int reLen = 0;
		if (SENDTYPE == -1)
			reLen += 17;
		else
			reLen += 18;

		if(CARDNO != null)
			reLen += CARDNO.length;

		if(PINDATA != null)
			reLen += PINDATA.length;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		tmp[i ++] = (byte) 0x05;
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen - 6) /256);
		tmp[i ++] = (byte) ((reLen - 6) %256);

		tmp[i ++] = (byte) PAYTYPE;

		if(SENDTYPE != -1)
			tmp[i ++] = (byte) SENDTYPE;

		if(CARDNO != null){
			tmp[i ++] = (byte) CARDNO.length;
			System.arraycopy(CARDNO, 0, tmp, i, CARDNO.length);
			i += CARDNO.length;
		}else
			tmp[i ++] = 0x00;

		if(PINDATA != null){
			tmp[i ++] = (byte) PINDATA.length;
			System.arraycopy(PINDATA, 0, tmp, i, PINDATA.length);
			i += PINDATA.length;
		}else
			tmp[i ++] = 0x00;

		// 不足8字节时右对齐，前补0
		byte[] tmp_key = new byte[8];
		// Example: a 6-byte PINKEY is copied at offset 2 behind two zero bytes. A null PINKEY
		// leaves eight zero bytes, and a key longer than eight bytes makes arraycopy throw an
		// IndexOutOfBoundsException.
		if (PINKEY != null)
			System.arraycopy(PINKEY, 0, tmp_key, PINKEY.length < 8 ? 8 - PINKEY.length : 0, PINKEY.length);
		System.arraycopy(tmp_key, 0, tmp, i, 8);

		return tmp;
	}

	//计算des密文
	public byte[] RQUEST_GETDES(int PAYTYPE, int SENDTYPE, byte[] MACDATA, int SENDMODE){

		// 8 covers the six header bytes, PAYTYPE and the MACDATA length byte; 9 adds SENDTYPE. The
		// two branches below differ only in that SENDTYPE byte and the console print. The pair 02
		// 07 matches Trans_cmd.CMD_DES.
		int reLen = 0;
		if (SENDTYPE == -1)
			reLen += 8;
		else
			reLen += 9;

		if(MACDATA != null)
			reLen += MACDATA.length;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		tmp[i ++] = 0x07;
		tmp[i ++] = (byte) SENDMODE;
		tmp[i ++] = (byte) ((reLen - 6) /256);
		tmp[i ++] = (byte) ((reLen - 6) %256);
		tmp[i ++] = (byte) PAYTYPE;

		if (SENDTYPE == -1){
			// Prints a fixed line to standard output each time SENDTYPE is -1.
			System.out.println("示例支付");
			if(MACDATA == null)
				tmp[i ++] = 0x00;
			else{
				tmp[i ++] = (byte) MACDATA.length;
				System.arraycopy(MACDATA, 0, tmp, i, MACDATA.length);
			}
		}else{
			tmp[i ++] = (byte) SENDTYPE;
			if(MACDATA == null)
				tmp[i ++] = 0x00;
			else{
				tmp[i ++] = (byte) MACDATA.length;
				System.arraycopy(MACDATA, 0, tmp, i, MACDATA.length);
			}
		}
		return tmp;
	}

	//数据加密
	public byte[] RQUEST_GETDATAENC(int PAYTYPE, int ENCMODE, byte[] INDATA, byte[] MACDATA){

		// 17 covers the six header bytes, PAYTYPE, ENCMODE, the INDATA length byte and eight more
		// bytes, which stay zero when MACDATA is null. A non-null MACDATA adds another 8 and is
		// copied at its own length, with no length byte.
		int reLen = 17;
		if (INDATA != null)
			reLen += INDATA.length;
		if (MACDATA != null)
			reLen += 8;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = 0x00;
		tmp[i ++] = 0x02;
		tmp[i ++] = 0x04;
		tmp[i ++] = 0x04;
		tmp[i ++] = (byte) ((reLen - 6) / 256);
		tmp[i ++] = (byte) ((reLen - 6) % 256);
		tmp[i ++] = (byte) PAYTYPE;
		tmp[i ++] = (byte) ENCMODE;

		if (INDATA != null){
			tmp[i ++] = (byte) INDATA.length;
			System.arraycopy(INDATA, 0, tmp, i, INDATA.length);
			i += INDATA.length;
		}else
			tmp[i ++] = 0x00;

		if (MACDATA != null)
			System.arraycopy(MACDATA, 0, tmp, i, MACDATA.length);

		return tmp;
	}

	//显示屏显示
	public byte[] RQUEST_DISPLAY(byte[] DISPLAYDATA, int DISPLAYMODE){

		// The data has no length byte of its own: the header length equals its size, and it starts
		// at index 6. Example: 10 bytes of data give a 16-byte command with a length field of 00
		// 0A.
		int reLen = 0;
		if (DISPLAYDATA != null)
			reLen += DISPLAYDATA.length;

		reLen += 6;

		byte[] tmp = new byte[reLen];

		tmp[0] = 0x00;
		tmp[1] = 0x0D;
		tmp[2] = 0x00;
		tmp[3] = (byte) DISPLAYMODE;

		tmp[4] = (byte) ((reLen -6) / 256);
		tmp[5] = (byte) ((reLen -6) % 256);

		if (DISPLAYDATA != null)
			System.arraycopy(DISPLAYDATA, 0, tmp, 6, DISPLAYDATA.length);

		return tmp;
	}

	//显示屏显示，带配置字节
	public byte[] RQUEST_DISPLAYI36(byte[] DISPLAYDATA, int CONFIG, int DISPLAYMODE){

		// Same as RQUEST_DISPLAY, with CONFIG at index 6 included in the length, so the data moves
		// to index 7.
		int reLen = 0;
		if (DISPLAYDATA != null)
			reLen += DISPLAYDATA.length;

		reLen += 7;

		byte[] tmp = new byte[reLen];

		tmp[0] = 0x00;
		tmp[1] = 0x0D;
		tmp[2] = 0x00;
		tmp[3] = (byte) DISPLAYMODE;

		tmp[4] = (byte) ((reLen -6) / 256);
		tmp[5] = (byte) ((reLen -6) % 256);

		tmp[6] = (byte) CONFIG;

		if (DISPLAYDATA != null)
			System.arraycopy(DISPLAYDATA, 0, tmp, 7, DISPLAYDATA.length);

		return tmp;
	}

	//打印机操作
	public byte[] RQUEST_PRTDATA(int PRTTYPE, int PRTCONTENT, int SENDMODE, byte[] INDATA){

		// Here SENDMODE goes to index 7, while index 3 is fixed at 05. The length is INDATA's size
		// + 2 for the type byte and SENDMODE.
		int reLen = 0;
		if (INDATA != null)
			reLen += INDATA.length;

		reLen += 8;

		byte[] tmp = new byte[reLen];

		tmp[0] = 0x00;
		tmp[1] = 0x0B;
		tmp[2] = 0x01;
		tmp[3] = 0x05;
		tmp[4] = (byte) ((reLen -6) / 256);
		tmp[5] = (byte) ((reLen -6) % 256);

		// 高4位 PRTTYPE，低4位 PRTCONTENT
		tmp[6] = (byte) ((byte) (PRTTYPE << 4) & 0xF0 | (byte) PRTCONTENT & 0x0F);

		tmp[7] = (byte) SENDMODE;

		if (INDATA != null)
			System.arraycopy(INDATA, 0, tmp, 8, INDATA.length);

		return tmp;
	}

	public byte[] RQUEST_RENEWVT(byte[] KEYDATA, byte[] MACDATA){

		// 8 covers the six header bytes and the two length bytes. Example: a 16-byte KEYDATA and a
		// 4-byte MACDATA give 28 bytes and a length field of 00 16.
		int reLen = 0;
		if(KEYDATA != null)
			reLen += KEYDATA.length;
		if (MACDATA != null)
			reLen += MACDATA.length;

		reLen += 8;

		byte[] tmp = new byte[reLen];

		int i = 0;
		tmp[i ++] = (byte) 0x00;
		tmp[i ++] = (byte) 0x02;
		tmp[i ++] = (byte) 0x11;
		tmp[i ++] = (byte) 0x04;
		tmp[i ++] = (byte) ((reLen -6) / 256);
		tmp[i ++] = (byte) ((reLen -6) % 256);

		if(KEYDATA != null){
			tmp[i ++] = (byte) KEYDATA.length;
			System.arraycopy(KEYDATA, 0, tmp, i, KEYDATA.length);
			i += KEYDATA.length;
		}else
			tmp[i ++] = 0x00;

		if (MACDATA != null){
			tmp[i ++] = (byte) MACDATA.length;
			System.arraycopy(MACDATA, 0, tmp, i, MACDATA.length);
		}else
			tmp[i ++] = 0x00;
		return tmp;
	}

	//透传指令
	public byte[] RQUEST_ThroughOrders(int RQUEST_MODE, int SUBINDEX,
								 byte[] SENDDATA, int SENDMODE){
		// SENDDATA must not be null, because its length sizes the array. The length field is
		// SENDDATA's size + 2 for RQUEST_MODE and SUBINDEX; an empty SENDDATA gives an 8-byte
		// command with length 00 02.
		byte[] tmp = new byte[8 + SENDDATA.length];

		tmp[0] = 0x00;
		tmp[1] = 0x02;
		tmp[2] = (byte) 0xff;
		tmp[3] = (byte) SENDMODE;
		tmp[4] = (byte) ((tmp.length -6) / 256);
		tmp[5] = (byte) ((tmp.length -6) % 256);
		tmp[6] = (byte) RQUEST_MODE;
		tmp[7] = (byte) SUBINDEX;

		if (SENDDATA.length > 0)
			System.arraycopy(SENDDATA, 0, tmp, 8, SENDDATA.length);
		return tmp;
	}

	public byte[] getSecondIssuanceCommand(String response, byte[] ex){
		// The response bytes, encoded with the platform default charset, come before ex. In the
		// length, the response always counts as two bytes. Example: response "00" and a 3-byte ex
		// give Len 5, so the text is 00092314, 0005, 3030 and then ex's hex.
		StringBuffer sb = new StringBuffer("00092314");
		int Len = 0;
		String hexString = "";

		if(ex != null){
			Len = ex.length;
			hexString = Util.BinToHex(ex, 0, ex.length);
		}
		if(response!=null){
			Len += 2;
			byte[] messageBytes = response.getBytes();
			String messageHexString = Util.BinToHex(messageBytes, 0, messageBytes.length);
			hexString = messageHexString + hexString;
		}

		sb.append(toHexString2Byte(Len))
				.append(hexString);

		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	public byte[] getUpdateTerminalParametersCommand(int paramType, int paramIndex, byte[] paramData){
		// paramType and paramIndex must each be below 256, so that toHexString yields two digits
		// and the +2 in the length stays right. Example: type 1, index 2 and 4 data bytes give
		// 00092210 0006 01 02 followed by eight hex digits.
		StringBuffer sb = new StringBuffer("00092210");
		String lenStr = toHexString2Byte(paramData.length + 2);
		String typeStr = toHexString(paramType);
		String indexStr = toHexString(paramIndex);
		String dataStr = Util.BinToHex(paramData, 0, paramData.length);
		sb.append(lenStr).append(typeStr).append(indexStr).append(dataStr);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	public byte[] getStatEmvSwiperCommand(byte typeByte, int firstOption, int secondOption, int thirdOption,
										  byte[] flagBytes, byte[] optionalData, String message, byte[] extData,
										  TransactionInfo info, int sendMode){
		// Body order: length, type, flagBytes, the timestamp, three option bytes, optional data,
		// message, info block and ext data, where each variable part is preceded by its one-byte
		// length. message and info must not be null.
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(Util.BinToHex(new byte[]{(byte) sendMode}, 0, 1));
		int optionalLen = 0;
		if (optionalData != null)
			optionalLen = optionalData.length;
		int messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen = 0;
		if (extData != null)
			extLen = extData.length;
		// The constant 16 covers the type byte, four flag bytes, seven timestamp bytes, three
		// option bytes and the optional-length byte, so it matches only a four-byte flagBytes.
		// Example: infoLen 10, no optional data, a 4-byte message and no ext data give 33, written
		// as 0021.
		String lenStr = toHexString2Byte(infoLen + (optionalLen + 16 + 1 + messageLen + 1) + 1 + extLen);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		// The 14 decimal digits are parsed as hex pairs, so each pair of digits becomes one byte
		// (12 becomes 0x12), seven bytes in all.
		String timeStr = Util.formatDate(new Date(), "yyyyMMddHHmmss");
		String firstStr = toHexString(firstOption);
		String secondStr = toHexString(secondOption);
		String thirdStr = toHexString(thirdOption);
		String optionalLenStr;
		String optionalStr;
		if (optionalLen != 0){
			optionalLenStr = toHexString(optionalData.length);
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		}else{
			optionalStr = "";
			optionalLenStr = "00";
		}
		String messageLenStr = toHexString(messageLen);
		String messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		String infoLenStr = toHexString(info.getLength());
		// The info data is appended as text straight into the hex string, between its length byte
		// and the ext field.
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		sb.append(lenStr).append(typeStr).append(flagStr).append(timeStr).append(firstStr).append(secondStr)
				.append(thirdStr).append(optionalLenStr).append(optionalStr).append(messageLenStr).append(messageStr)
				.append(infoLenStr).append(allData).append(extLenStr).append(extStr);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	// extraHex 为十六进制字符串，原样追加在末尾
	public byte[] getStatEmvSwiperCommand(byte typeByte, int firstOption, int secondOption, int thirdOption,
										  byte[] flagBytes, byte[] optionalData, String message, byte[] extData,
										  TransactionInfo info, int sendMode, String extraHex){
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(Util.BinToHex(new byte[]{(byte) sendMode}, 0, 1));
		int optionalLen = 0;
		if (optionalData != null)
			optionalLen = optionalData.length;
		int messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen = 0;
		if (extData != null)
			extLen = extData.length;
		// The length counts extraHex as one byte per two characters, and extraHex is appended
		// last, so an odd number of digits leaves the count short by the half byte.
		String lenStr = toHexString2Byte(infoLen + (optionalLen + 16 + 1 + messageLen + 1) + 1 + extLen
				+ extraHex.length() / 2);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		String timeStr = Util.formatDate(new Date(), "yyyyMMddHHmmss");
		String firstStr = toHexString(firstOption);
		String secondStr = toHexString(secondOption);
		String thirdStr = toHexString(thirdOption);
		String optionalLenStr;
		String optionalStr;
		if (optionalLen != 0){
			optionalLenStr = toHexString(optionalData.length);
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		}else{
			optionalStr = "";
			optionalLenStr = "00";
		}
		String messageLenStr = toHexString(messageLen);
		String messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		String infoLenStr = toHexString(info.getLength());
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		sb.append(lenStr).append(typeStr).append(flagStr).append(timeStr).append(firstStr).append(secondStr)
				.append(thirdStr).append(optionalLenStr).append(optionalStr).append(messageLenStr).append(messageStr)
				.append(infoLenStr).append(allData).append(extLenStr).append(extStr).append(extraHex);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	/**
	 * Same layout as getStatEmvSwiperCommand, except that two prompts, each a length byte plus
	 * bytes, sit between the option bytes and the optional data: first the read-card text, then
	 * the input-card text.
	 */
	public byte[] getStatEmvSwiperCommandForYeepay(byte typeByte, int firstOption, int secondOption, int thirdOption,
												   byte[] flagBytes, byte[] optionalData, String message,
												   byte[] extData, TransactionInfo info, int sendMode,
												   String readCardMsg, String inputCardMsg){
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(Util.BinToHex(new byte[]{(byte) sendMode}, 0, 1));
		int optionalLen;
		if (optionalData != null)
			optionalLen = optionalData.length;
		else
			optionalLen = 0;
		int messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen;
		if (extData != null)
			extLen = extData.length;
		else
			extLen = 0;

		// 读卡提示：数字字母按默认编码，其他字符按 gb2312 编码
		int readCardLen;
		byte[] readCardBytes;
		if (readCardMsg != null && !TextUtils.isEmpty(readCardMsg)){
			try {
				char[] chars = readCardMsg.toCharArray();
				List<byte[]> parts = new ArrayList<>();
				int count = 0;
				for (int k = 0; k < chars.length; k++){
					if (Util.isDigitorLetter(chars[k])){
						// The cap applies only to digits and letters: the loop stops when count
						// already exceeds 16, so 20 ASCII letters give 17 bytes. Other characters,
						// encoded as gb2312, are never capped in this loop.
						if (count > 16)
							break;
						parts.add(String.valueOf(chars[k]).getBytes());
						count += String.valueOf(chars[k]).getBytes().length;
					}else{
						parts.add(String.valueOf(chars[k]).getBytes("gb2312"));
						count += String.valueOf(chars[k]).getBytes("gb2312").length;
					}
				}
				readCardBytes = new byte[count];
				int pos = 0;
				for (int k = 0; k < parts.size(); k++){
					System.arraycopy(parts.get(k), 0, readCardBytes, pos, parts.get(k).length);
					pos += parts.get(k).length;
				}
				readCardLen = readCardBytes.length;
			} catch (UnsupportedEncodingException e) {
				readCardBytes = null;
				readCardLen = 0;
			}
		}else{
			readCardLen = 0;
			readCardBytes = null;
		}

		// 输入卡号提示：编码同上
		int inputCardLen;
		byte[] inputCardBytes;
		if (inputCardMsg != null && !TextUtils.isEmpty(inputCardMsg)){
			try {
				char[] chars = inputCardMsg.toCharArray();
				List<byte[]> parts = new ArrayList<>();
				int count = 0;
				for (int k = 0; k < chars.length; k++){
					if (Util.isDigitorLetter(chars[k])){
						if (count > 16)
							break;
						parts.add(String.valueOf(chars[k]).getBytes());
						count += String.valueOf(chars[k]).getBytes().length;
					}else{
						// Characters that are not digits or letters stop once count exceeds 15:
						// nine two-byte gb2312 characters give 16 bytes, and the ninth is dropped.
						if (count > 15)
							break;
						parts.add(String.valueOf(chars[k]).getBytes("gb2312"));
						count += String.valueOf(chars[k]).getBytes("gb2312").length;
					}
				}
				inputCardBytes = new byte[count];
				int pos = 0;
				for (int k = 0; k < parts.size(); k++){
					System.arraycopy(parts.get(k), 0, inputCardBytes, pos, parts.get(k).length);
					pos += parts.get(k).length;
				}
				inputCardLen = inputCardBytes.length;
			} catch (UnsupportedEncodingException e) {
				inputCardBytes = null;
				inputCardLen = 0;
			}
		}else{
			inputCardLen = 0;
			inputCardBytes = null;
		}

		// The prompt lengths are single bytes, written through toHexString1Byte.
		String readCardMsgLenStr = toHexString1Byte(readCardLen);
		String inputCardMsgLenStr = toHexString1Byte(inputCardLen);
		String readCardMsgStr = "";
		if (readCardBytes != null)
			readCardMsgStr = Util.BinToHex(readCardBytes, 0, readCardBytes.length);
		String inputCardMsgStr;
		if (inputCardBytes != null)
			inputCardMsgStr = Util.BinToHex(inputCardBytes, 0, inputCardBytes.length);
		else
			inputCardMsgStr = "";
		// The fixed terms are the two prompt length bytes (the +2), the type byte, four flag
		// bytes, the 4+3 timestamp bytes, three option bytes and the optional-length byte, the
		// same 16 + 2 as the plain builder.
		int totalLen = inputCardLen + (readCardLen + 2) + 1 + 4 + 4 + 3 + 1 + 1 + 1 + 1 + optionalLen + 1
				+ messageLen + 1 + infoLen + 1 + extLen;
		// These values are logged at error level, each ending in a % so that trailing spaces show.
		logger.error("readCardMsgLenStr:" + readCardMsgLenStr + "%");
		logger.error("readCardMsgStr:" + readCardMsgStr + "%");
		logger.error("inputCardMsgLenStr:" + inputCardMsgLenStr + "%");
		logger.error("inputCardMsgStr:" + inputCardMsgStr + "%");
		String lenStr = toHexString2Byte(totalLen);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		String timeStr = Util.formatDate(new Date(), "yyyyMMddHHmmss");
		String firstStr = toHexString(firstOption);
		String secondStr = toHexString(secondOption);
		String thirdStr = toHexString(thirdOption);
		String optionalStr = "";
		String optionalLenStr;
		if (optionalLen != 0){
			optionalLenStr = toHexString(optionalData.length);
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		}else{
			optionalLenStr = "00";
		}
		String messageLenStr = toHexString(messageLen);
		String messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		String infoLenStr = toHexString(info.getLength());
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		sb.append(lenStr).append(typeStr).append(flagStr).append(timeStr).append(firstStr).append(secondStr)
				.append(thirdStr).append(readCardMsgLenStr).append(readCardMsgStr).append(inputCardMsgLenStr)
				.append(inputCardMsgStr).append(optionalLenStr).append(optionalStr).append(messageLenStr)
				.append(messageStr).append(infoLenStr).append(allData).append(extLenStr).append(extStr);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	// flagBytes[0] 最低位为0时不发送 optionalData
	public byte[] getStatEmvSwiperCommandI21(int sendMode, byte typeByte, byte[] flagBytes, byte[] optionalData,
											 String message, byte[] extData, TransactionInfo info){
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(toHexString(sendMode));
		// flags[0] is taken from the last character of Util.byteToBinaryStr(flagBytes[0]), which
		// needs at least eight characters. When that character is not '1', optionalData is
		// dropped, and its length is written as 00.
		char[] bits = Util.byteToBinaryStr(flagBytes[0]).toCharArray();
		boolean[] flags = new boolean[8];
		for (int k = 7; k >= 0; k--){
			if (bits[k] == '1')
				flags[7 - k] = true;
			else
				flags[7 - k] = false;
		}
		if (!flags[0])
			optionalData = null;
		int optionalLen;
		if (optionalData != null)
			optionalLen = optionalData.length;
		else
			optionalLen = 0;
		// A null or whitespace-only message counts zero bytes toward the total.
		int messageLen = 0;
		if (message != null && !TextUtils.isEmpty(message.trim()))
			messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen = 0;
		if (extData != null)
			extLen = extData.length;
		// Same fixed 16 + 1 + 1 + 1 as getStatEmvSwiperCommand, but the date and time come from
		// TransactionInfo rather than the clock.
		String lenStr = toHexString2Byte(messageLen + (optionalLen + 16 + 1) + 1 + infoLen + 1 + extLen);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		String dateTime = info.getDateTime().getDateTime();
		String time = info.getTime().getTime();
		// The three option bytes are always 01 in this variant.
		String firstStr = toHexString(1);
		String secondStr = toHexString(1);
		String thirdStr = toHexString(1);
		String optionalLenStr = toHexString(optionalLen);
		String optionalStr = "";
		if (optionalLen != 0)
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		// A null message writes a length of 00 and no bytes; a whitespace-only message adds no
		// bytes either.
		String messageLenStr = "00";
		String messageStr = "";
		if (message != null){
			messageLenStr = toHexString(message.getBytes().length);
			if (!TextUtils.isEmpty(message.trim()))
				messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		}
		String infoLenStr = toHexString(info.getLength());
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		sb.append(lenStr).append(typeStr).append(flagStr).append(dateTime).append(time).append(firstStr)
				.append(secondStr).append(thirdStr).append(optionalLenStr).append(optionalStr).append(messageLenStr)
				.append(messageStr).append(infoLenStr).append(allData).append(extLenStr).append(extStr);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	// 默认使用当前日期时间，HAN_YIN 使用交易信息中的日期时间
	public byte[] getStatEmvSwiperCommandI21(int sendMode, byte typeByte, byte[] flagBytes, byte[] optionalData,
											 String message, byte[] extData, TransactionInfo info, Customer customer){
		// Identical to the seven-argument overload, except that the date and time come from
		// Util.getCurrentDate and Util.getCurrentTime unless customer is Customer.HAN_YIN.
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(toHexString(sendMode));
		char[] bits = Util.byteToBinaryStr(flagBytes[0]).toCharArray();
		boolean[] flags = new boolean[8];
		for (int k = 7; k >= 0; k--){
			if (bits[k] == '1')
				flags[7 - k] = true;
			else
				flags[7 - k] = false;
		}
		if (!flags[0])
			optionalData = null;
		int optionalLen;
		if (optionalData != null)
			optionalLen = optionalData.length;
		else
			optionalLen = 0;
		int messageLen = 0;
		if (message != null && !TextUtils.isEmpty(message.trim()))
			messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen = 0;
		if (extData != null)
			extLen = extData.length;
		String lenStr = toHexString2Byte(messageLen + (optionalLen + 16 + 1) + 1 + infoLen + 1 + extLen);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		String currentDate = Util.getCurrentDate();
		String currentTime = Util.getCurrentTime();
		if (customer != null && customer == Customer.HAN_YIN){
			currentDate = info.getDateTime().getDateTime();
			currentTime = info.getTime().getTime();
		}
		String firstStr = toHexString(1);
		String secondStr = toHexString(1);
		String thirdStr = toHexString(1);
		String optionalLenStr = toHexString(optionalLen);
		String optionalStr = "";
		if (optionalLen != 0)
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		String messageLenStr = "00";
		String messageStr = "";
		if (message != null){
			messageLenStr = toHexString(message.getBytes().length);
			if (!TextUtils.isEmpty(message.trim()))
				messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		}
		String infoLenStr = toHexString(info.getLength());
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		sb.append(lenStr).append(typeStr).append(flagStr).append(currentDate).append(currentTime).append(firstStr)
				.append(secondStr).append(thirdStr).append(optionalLenStr).append(optionalStr).append(messageLenStr)
				.append(messageStr).append(infoLenStr).append(allData).append(extLenStr).append(extStr);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	public byte[] getStatEmvSwiperCommandI21ForHanxin(int sendMode, byte typeByte, byte[] flagBytes,
													  byte[] optionalData, String message, byte[] extData,
													  TransactionInfo info){
		// Builds the same bytes as the seven-argument getStatEmvSwiperCommandI21.
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(toHexString(sendMode));
		char[] bits = Util.byteToBinaryStr(flagBytes[0]).toCharArray();
		boolean[] flags = new boolean[8];
		for (int k = 7; k >= 0; k--){
			if (bits[k] == '1')
				flags[7 - k] = true;
			else
				flags[7 - k] = false;
		}
		if (!flags[0])
			optionalData = null;
		int optionalLen;
		if (optionalData != null)
			optionalLen = optionalData.length;
		else
			optionalLen = 0;
		int messageLen = 0;
		if (message != null && !TextUtils.isEmpty(message.trim()))
			messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen = 0;
		if (extData != null)
			extLen = extData.length;
		String lenStr = toHexString2Byte(messageLen + (optionalLen + 16 + 1) + 1 + infoLen + 1 + extLen);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		String dateTime = info.getDateTime().getDateTime();
		String time = info.getTime().getTime();
		String firstStr = toHexString(1);
		String secondStr = toHexString(1);
		String thirdStr = toHexString(1);
		String optionalLenStr = toHexString(optionalLen);
		String optionalStr = "";
		if (optionalLen != 0)
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		String messageLenStr = "00";
		String messageStr = "";
		if (message != null){
			messageLenStr = toHexString(message.getBytes().length);
			if (!TextUtils.isEmpty(message.trim()))
				messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		}
		String infoLenStr = toHexString(info.getLength());
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		sb.append(lenStr).append(typeStr).append(flagStr).append(dateTime).append(time).append(firstStr)
				.append(secondStr).append(thirdStr).append(optionalLenStr).append(optionalStr).append(messageLenStr)
				.append(messageStr).append(infoLenStr).append(allData).append(extLenStr).append(extStr);
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}

	// extraText 以长度 + 十六进制写在 message 之后
	public byte[] getStatEmvSwiperCommandi36(byte typeByte, int firstOption, int secondOption, int thirdOption,
											 byte[] flagBytes, byte[] optionalData, String message, byte[] extData,
											 TransactionInfo info, int sendMode, String extraText){
		StringBuffer sb = new StringBuffer("0002a0");
		sb.append(Util.BinToHex(new byte[]{(byte) sendMode}, 0, 1));
		int optionalLen = 0;
		if (optionalData != null)
			optionalLen = optionalData.length;
		int messageLen = message.getBytes().length;
		int infoLen = info.getLength();
		int extLen = 0;
		if (extData != null)
			extLen = extData.length;
		// extraText's length byte and bytes go between the message and the info block. The count
		// here is in encoded bytes.
		int extraTextLen = extraText.getBytes().length;
		// Example: infoLen 10, no optional data, a 4-byte message, no ext data and a 3-byte
		// extraText give 10+0+16+1+4+1+1+0+1+3=37, written as 0025. extraText must not be null.
		String lenStr = toHexString2Byte(infoLen + (optionalLen + 16 + 1 + messageLen + 1) + 1 + extLen + 1
				+ extraTextLen);
		String typeStr = toHexString(typeByte);
		String flagStr = Util.BinToHex(flagBytes, 0, flagBytes.length);
		String timeStr = Util.formatDate(new Date(), "yyyyMMddHHmmss");
		String firstStr = toHexString(firstOption);
		String secondStr = toHexString(secondOption);
		String thirdStr = toHexString(thirdOption);
		String optionalLenStr;
		String optionalStr;
		if (optionalLen != 0){
			optionalLenStr = toHexString(optionalData.length);
			optionalStr = Util.BinToHex(optionalData, 0, optionalLen);
		}else{
			optionalStr = "";
			optionalLenStr = "00";
		}
		String messageLenStr = toHexString(messageLen);
		String messageStr = Util.BinToHex(message.getBytes(), 0, message.getBytes().length);
		String infoLenStr = toHexString(info.getLength());
		String allData = info.getAllData();
		String extLenStr = toHexString(extLen);
		String extStr = extLen != 0 ? Util.BinToHex(extData, 0, extLen) : "";
		String extraStr = Util.BinToHex(extraText.getBytes());
		sb.append(lenStr).append(typeStr).append(flagStr).append(timeStr).append(firstStr).append(secondStr)
				.append(thirdStr).append(optionalLenStr).append(optionalStr).append(messageLenStr).append(messageStr)
				.append(toHexString(extraTextLen)).append(extraStr).append(infoLenStr).append(allData)
				.append(extLenStr).append(extStr);
		logger.debug("sb: " + sb.toString());
		return TypeConversion.hexStringToByte(sb.toString().toUpperCase());
	}


	//转为十六进制字符串，不足两位或四位时前补0，超过2字节返回提示文字
	public static String toHexString(int i){
		// 0 to 255 give two digits, and 256 to 65535 give four (300 gives 012c). 65536 and above
		// give warning text instead of hex. Negative values, including byte arguments of 0x80 and
		// above, take the first branch and give 0 followed by eight hex digits.
		String str="";
		if(i<16){
			str="0"+Integer.toHexString(i);
		}
		else if(i>=16&&i<256){
			str=Integer.toHexString(i);
		}
		else if(i>=256&&i<4096){
			str="0"+Integer.toHexString(i);

		}
		else if(i>=4096&&i<65536){
			str=Integer.toHexString(i);

		}
		else {
			str="数据表示超过2字节范围";
		}
		return str;
	}

	//转为1字节十六进制字符串，超过1字节返回提示文字
	public static String toHexString1Byte(int i){
		// 0 to 255 give two digits (10 gives 0a); larger values give warning text instead of hex.
		String str="";
		if(i<16){
			str="0"+Integer.toHexString(i);
		}
		else if(i>=16&&i<256){
			str=Integer.toHexString(i);
		}
		else {
			str="数据表示超过1字节范围";
		}
		return str;
	}

	//转为2字节（4位）十六进制字符串，超过2字节返回提示文字
	public static String toHexString2Byte(int i){
		// Always four digits for 0 to 65535: 10 gives 000a and 300 gives 012c. Callers place the
		// result directly as the two-byte length field.
		String str="";
		if(i<16){
			str="000"+Integer.toHexString(i);
		}
		else if(i>=16&&i<256){
			str="00"+Integer.toHexString(i);
		}
		else if(i>=256&&i<4096){
			str="0"+Integer.toHexString(i);

		}
		else if(i>=4096&&i<65536){
			str=Integer.toHexString(i);

		}
		else {
			str="数据表示超过2字节范围";
		}
		return str;
	}


	//主屏显示信息，最多34字节
	public static byte[] updateHomeScreenCommand(String message,String tag){
		// The 34-byte cap applies to the length values in the header. Example: a 10-byte message
		// gives 00090a0400, 0c, tag and 0a, so tag must be two hex digits for len+2 to cover the
		// tag byte, the length byte and the message.
		int len = 0;
		byte[] returnByte = null;
		try {
			len = message.getBytes( "GB2312" ).length;
			if(len > 34)
				len = 34;
			returnByte = getHomeScreenCommand(message,TypeConversion.hexStringToByte(("00090a0400"+toHexString(len+2)+tag+toHexString(len)).toUpperCase()));
		} catch (UnsupportedEncodingException e) {
			returnByte = null;
			e.printStackTrace();
		}
		return returnByte;
	}

	//主屏显示信息：指令头 + 信息
	public static byte[] getHomeScreenCommand(String message,byte[] head){
		// getHomeScreenMessage returns null when the charset fails, and body.length then throws a
		// NullPointerException.
		byte[] ret = null;
		byte[] body = getHomeScreenMessage(message);
		ret = new byte[body.length + head.length];
		System.arraycopy(head, 0, ret, 0, head.length);
		System.arraycopy(body, 0, ret, head.length, body.length);
		return ret;
	}

	//主屏显示信息转成字节数组
	public static byte[] getHomeScreenMessage(String message){
		byte[] advertMessage = null;
		try {
			String advert = new String(message);
			advertMessage = advert.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			advertMessage = null;
			e.printStackTrace();
		}
		return advertMessage;
	}

	/**
	 * 系统支持交易命令
	 */
	public static class Trans_cmd {
		/**
		 * Each entry is a group byte and a command byte, matching bytes 1 and 2 of the headers the
		 * builders write; for example CMD_PIN matches RQUEST_GETPIN and CMD_DES matches
		 * RQUEST_GETDES.
		 */
		public static byte[] CMD_PSAMNO 		= new byte[]{0x02, 0x00};	//获取psam卡号
		public static byte[] CMD_PSAMRANDOM 	= new byte[]{0x02, 0x01};	//获取psam卡随机数
		public static byte[] CMD_PIN 	= new byte[]{0x02, 0x05};	//pin密钥锁加密算法
		public static byte[] CMD_MAC 	= new byte[]{0x02, 0x06};	//mac密钥琐加密算法
		public static byte[] CMD_DES 	= new byte[]{0x02, 0x07};	//des密钥锁加密算法
		public static byte[] CMD_CONOPER = new byte[]{0x02, (byte) 0x08};	//连续操作
		public static byte[] CMD_EXTPSAMNO = new byte[]{0x02, (byte) 0x80};//获取psam卡号--扩展
		public static byte[] CMD_EXTCONOPER = new byte[]{0x02, (byte) 0x88};//连续操作--扩展
		public static byte[] CMD_EXTCTRLCONOPER = new byte[]{0x02, (byte) 0x93};//控制连续操作--扩展
		public static byte[] CMD_GETVT = new byte[]{0x02, (byte) 0x12};	//获取VT密文

		/**
		 * CMD_CARDNO and CMD_CARD match the second and third bytes of RQUEST_GETCARDNO and
		 * RQUEST_CARD.
		 */
		public static byte[] CMD_CARDNO 		= new byte[]{0x03, 0x00};	//获取磁卡卡号
		public static byte[] CMD_CARD 	= new byte[]{0x03, 0x01};	//读磁卡

	}
}
