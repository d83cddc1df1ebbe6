/*
 * Builds and checks the byte frames exchanged with the device, and holds the two-byte command
 * codes that go in them. Two layouts are handled. Frames built by genRequestData and
 * newRespondFrameACK_waitcmd, and checked by verifyFrame_new, carry STX, a two-byte length, a
 * character type code at index 4, the instruction at 5–6 and a tag or pid at 7, and they end with
 * ETX plus one LRC byte. Frames built by newRespondFrameACK and checked by verifyFrame add a zero
 * byte and the protocol version at 3–4, put a numeric type at index 7, and end with a two-byte
 * CRC-CCITT. The version bytes come from setProtocolVersion, which must run before either of those
 * two methods.
 */
package com.melvelia.oaf.datahub.protocol;

import com.melvelia.common.ByteUtils;
import com.melvelia.common.CRC16;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通讯协议<br>
 * 公版d101 =>协议版本号:{0x00, 0x94}<br>
 * M2  =>协议版本号:{0x02, 0x00}<br>
 * 若发现数据异常,可以检查是否和上面的协议版本号一致,如果不一致就需要进行调整<br>
 */
public class PackageUtils {

  private static final int MAX_SIZE = 512;

  /**
   * Numeric type codes read at index 7 of versioned frames by verifyFrame and written by
   * newRespondFrameACK; the character codes below are used at index 4 of the unversioned layout.
   */
  public static final byte TYPE_MESSAGE = (byte) 0x00;
  public static final byte TYPE_ACK = (byte) 0x01;
  private static final byte TYPE_ERROR = (byte) -1;
  private static final byte TRANSACTION_MODE_TRADITIONAL = (byte) 0x01;
  private static final byte TRANSACTION_MODE_INSTRUCTION = (byte) 0x00;

  /**
   * 消息包(请求包与响应包)类型
   */

  public static final byte MESSAGETYPE_REQUEST = '/';
  public static final byte MESSAGETYPE_RESPONSE = 'O';
  public static final byte MESSAGETYPE_REPORT = '_';
  public static final byte MESSAGETYPE_NOTIFY = '?';

  /**
   * verifyFrame_new accepts only this ACK code and MESSAGETYPE_RESPONSE at index 4;
   * newRespondFrameACK_waitcmd writes it.
   */
  public static final byte MESSAGETYPE_ACK = 'o';

  // 数据长度字节在数据内的索引位置
  private static final int dataLengthOffset = 2;

  private static final int typeOffset = 8;

  // 请求下指令和参数在数据包内的位置
  private static final int REQUESTvarDataOffset = 8;
  // 响应码在数据包内的位置
  private static final int respondCodeOffset = 8;

  /**
   * The response payload starts after the two response-code bytes at indices 8 and 9.
   */
  private static final int RespvarDataOffset = 10;

  // 数据包无参数情况下的长度
  private static final int messageLengthWithoutParam = 15;

  // 数据包无参数情况下dataLength 数值
  private static final int dataLengthWithoutParam = 4;

  /**
   * Version bytes written at indices 3–4 by newRespondFrameACK and required there by verifyFrame;
   * null until setProtocolVersion runs, so both methods need it called first.
   */
  private byte[] protocolVersion;

  /**
   * Selects which version constant setProtocolVersion installs.
   */
  public enum ProtocolType {
    /**
     * 协议版本号 00 94
     */
    D101,

    /**
     * 协议版本号 02 00
     */
    M2
  }

  /**
   * Lays out STX, length, the '/' type, the first two ins bytes, tags, params, ETX and a one-byte
   * LRC, so the array is params.length + 10 long. The length field counts type, ins and tags (4
   * bytes) plus params, high byte first: 3 params give 7, written {0x00, 0x07}, in a 13-byte
   * frame. params must not be null, and ins needs at least two bytes.
   */
  public byte[] genRequestData(byte tags, byte[] ins, byte[] params) {
    final int dataLengthInt = dataLengthWithoutParam + params.length;
    byte[] dataLength = new byte[] { (byte) ((dataLengthInt >> 8) & 0xFF),
        (byte) ((dataLengthInt >> 0) & 0xFF) };

    int idx = 0;
    final byte[] data = new byte[params.length + 10];
    // STX
    data[idx++] = STX[0];
    data[idx++] = STX[1];
    // length
    data[idx++] = dataLength[0];
    data[idx++] = dataLength[1];
    // type
    data[idx++] = (byte) '/';
    // ins
    data[idx++] = ins[0];
    data[idx++] = ins[1];
    // tags
    data[idx++] = tags;
    // params
    System.arraycopy(params, 0, data, idx, params.length);
    idx += params.length;
    // ETX
    data[idx++] = ETX[0];
    // crc
    byte crc = CRC16.math_getlrc(data, 2, idx);
    data[idx++] = crc;
    return data;
  }

  /**
   * Turns the length field at indices 2–3 into a payload size. For a request ('/' at index 4) it
   * drops the 4 header bytes counted in the field; for any other type it also drops the 2
   * response-code bytes, so a response whose field is 10 yields 4. Null input or fewer than 8
   * bytes gives 0, and a field below the subtracted amount gives a negative result.
   */
  public int getDataLength(byte[] buffer) {
    int len = 0;
    // 至少8字节才能读出长度和类型
    if (null != buffer && buffer.length >= 8) {
      len = ByteUtils.byte2int(buffer[dataLengthOffset],
          buffer[dataLengthOffset + 1]);
      // 类型位于索引4
      if (buffer[4] == MESSAGETYPE_REQUEST) {
        len -= dataLengthWithoutParam;
      } else {
        len -= dataLengthWithoutParam;
        len -= 2;// 2个响应码;
      }
    } else {
      len = 0;
    }
    return len;
  }

  /**
   * Copies the payload that getDataLength measures, starting at index 8 for requests and at 10
   * otherwise. Null input, a non-positive length, or a length that would run past the end of
   * source each yield an empty array rather than an exception.
   */
  public byte[] extractRespondData(byte[] source) {

    byte[] respdata;
    if (source == null) {
      respdata = new byte[0];
    } else {
      int len = getDataLength(source);
      if (len <= 0) {
        respdata = new byte[0];
      } else {
        int offset;
        if (source[4] == MESSAGETYPE_REQUEST) {
          offset = REQUESTvarDataOffset;
        } else {
          offset = RespvarDataOffset;
        }

        if (len > source.length - offset) {
          // 长度超出数据范围
          respdata = new byte[0];
        } else {
          respdata = new byte[len];
          System.arraycopy(source, offset, respdata, 0, len);
        }
      }
    }
    return respdata;
  }

  // 返回响应码
  public byte[] extractRespondcode(byte[] source) {

    // Starts as the ASCII bytes '0','6', which are returned unchanged for null input or a source
    // under 10 bytes; otherwise indices 8–9 overwrite them.
    byte[] code = new byte[2];
    code[0] = '0';
    code[1] = '6';
    if (source != null) {
      if (source.length < 10) {
        // 超出数据范围
      } else {
        System.arraycopy(source, respondCodeOffset, code, 0, 2);
      }
    }
    return code;
  }

  private static final byte[] D101_VERSION = { 0x00, (byte) 0x94 };
  private static final byte[] M2_VERSION = { 0x02, 0x00 };

  /**
   * Stores the shared constant array itself, not a copy. Passing null makes the enum switch throw
   * NullPointerException.
   */
  public void setProtocolVersion(ProtocolType t) {
    switch (t) {
    case D101:
      protocolVersion = D101_VERSION;
      break;
    case M2:
      protocolVersion = M2_VERSION;
      break;
    default:
      break;
    }

  }

  /**
   * 生成ACK应答帧
   */
  public byte[] newRespondFrameACK_waitcmd(byte[] ins, byte pid,
      boolean condition) {

    // Fixed 12-byte ACK. The length field 6 counts the type, the two ins bytes, the pid and the
    // two status bytes, and the LRC goes in the last slot, index 11.
    final int crcIndex = 11;
    byte[] gack = new byte[crcIndex + 1];
    int offset = 0;
    // STX
    gack[offset++] = PackageUtils.STX[0];
    gack[offset++] = PackageUtils.STX[1];
    // length
    gack[offset++] = 0;
    gack[offset++] = 6;
    // type
    gack[offset++] = MESSAGETYPE_ACK;
    // ins
    gack[offset++] = ins[0];
    gack[offset++] = ins[1];
    // pid
    gack[offset++] = pid;

    // A true condition writes ERROR_SUCCESS and a false one writes ERROR_CRC_FAIL.
    if (condition) {
      // error respond code
      gack[offset++] = ERROR_SUCCESS[0];
      gack[offset++] = ERROR_SUCCESS[1];
    } else {
      gack[offset++] = ERROR_CRC_FAIL[0];
      gack[offset++] = ERROR_CRC_FAIL[1];
    }
    // ETX
    gack[offset++] = PackageUtils.ETX[0];
    // CRC
    gack[offset++] = CRC16.math_getlrc(gack, 2, crcIndex);

    return gack;
  }

  /**
   * 校验ACK和RESPOND
   * 
   * @param buffer
   *          接收响应数据
   * @return true 数据正常 false 数据异常
   */
  public Boolean verifyFrame_new(byte[] buffer) {

    // Indices 0–4 are read without a length check, so the caller must supply at least 5 bytes;
    // Session passes only frames of 10 or more.
    if (buffer[0] != PackageUtils.STX[0] || buffer[1] != PackageUtils.STX[1]) {
      return false;
    }
    // TYPE是ACK || TYPE是直接返回的数据
    byte type = buffer[4];

    if (type != MESSAGETYPE_ACK && type != MESSAGETYPE_RESPONSE) {
      return false;
    }

    if (type == MESSAGETYPE_ACK) {
      // 接收返回结果码
      byte[] errorcode = { buffer[8], buffer[9] };

      // 截取crc的数据
      byte[] data = new byte[9];
      // For an ACK, the checksum covers the 9 bytes from index 2, which are length through ETX of
      // a 12-byte ACK, and is compared with the final byte.
      System.arraycopy(buffer, 2, data, 0, 9);

      int index_CRCBereich = 9;
      // 计算crc
      byte cr = CRC16.math_getlrc(data, 0, index_CRCBereich);
      if (cr != buffer[buffer.length - 1])
        return false;

    }
    if (type == MESSAGETYPE_RESPONSE) {
      // A response is checked from index 2 with end index length - 1, the position of the received
      // LRC byte.
      byte cr = CRC16.math_getlrc(buffer, 2, buffer.length - 1);
      if (cr != buffer[buffer.length - 1]) {
        System.out.println("----------------->失败" + "\ncrc="
            + ByteUtils.byteArray2HexString(new byte[] { cr }) + "\nbuffer="
            + ByteUtils.byteArray2HexString(buffer));
        return false;
      }
    }

    return true;
  }

  /**
   * 按协议版本号生成ACK应答帧
   */
  public byte[] newRespondFrameACK(byte pid, boolean condition) {

    // 14 bytes: STX, a zero, the two version bytes, data length 4 (type, pid and two status
    // bytes), TYPE_ACK, pid, status and ETX, then two CRC bytes at indices 12–13.
    byte[] packetACK = new byte[messageLengthWithoutParam - 1];
    int offset = 0;
    packetACK[offset++] = STX[0];
    packetACK[offset++] = STX[1];

    byte[] dl = new byte[] { 0, 4 }; // no param
    packetACK[offset++] = 0;
    packetACK[offset++] = protocolVersion[0];
    packetACK[offset++] = protocolVersion[1];
    // dataLength
    packetACK[offset++] = dl[0];
    packetACK[offset++] = dl[1];
    // type
    packetACK[offset++] = TYPE_ACK;
    packetACK[offset++] = pid;
    if (condition) {
      // error respond code
      packetACK[offset++] = ERROR_SUCCESS[0];
      packetACK[offset++] = ERROR_SUCCESS[1];
    } else {
      packetACK[offset++] = ERROR_CRC_FAIL[0];
      packetACK[offset++] = ERROR_CRC_FAIL[1];
    }
    packetACK[offset++] = ETX[0];
    // CRC
    byte[] crc = CRC16.Crc16CCITT(packetACK, 3, offset);
    packetACK[offset++] = crc[0];
    packetACK[offset++] = crc[1];
    return packetACK;
  }

  /**
   * 校验ACK和RESPOND
   * 
   * @param buffer
   *          接收响应数据
   * @return true 数据正常 false 数据异常
   */
  public Boolean verifyFrame(byte[] buffer) {

    // Header checks run in this order: STX, a zero at index 2, the configured version at 3–4
    // (setProtocolVersion must have run), then a type of TYPE_ACK or TYPE_MESSAGE at index 7. A
    // TYPE_MESSAGE frame is accepted once these pass.
    if (buffer[0] != PackageUtils.STX[0] || buffer[1] != PackageUtils.STX[1])
      return false;

    if (buffer[2] != 0)
      return false;

    if (buffer[3] != protocolVersion[0] || buffer[4] != protocolVersion[1])
      return false;

    byte type = buffer[7];
    if (type != TYPE_ACK && type != TYPE_MESSAGE)
      return false;

    byte[] crc;
    if (type == TYPE_ACK) {
      // 接收返回结果码
      byte[] errorcode = { buffer[9], buffer[10] };

      // 截取crc的数据
      byte[] data = new byte[10];
      // The CRC input is the 10 bytes starting at index 3, checked against the last two bytes of
      // the buffer.
      System.arraycopy(buffer, 3, data, 0, 10);

      // 接收crc的返回
      crc = new byte[] { buffer[buffer.length - 2], buffer[buffer.length - 1] };
      // Each status byte is checked separately against ERROR_MIN and ERROR_MAX, so the first must
      // be '0' and the second '0' through '9'.
      if (errorcode[0] < ERROR_MIN[0] || errorcode[0] > ERROR_MAX[0])
        return false;
      if (errorcode[1] < ERROR_MIN[1] || errorcode[1] > ERROR_MAX[1])
        return false;

      // 计算crc
      if (checkCRC(data, crc) == false)
        return false;

    }
    return true;
  }

  /**
   * 校验CRC
   */
  public boolean checkCRC(byte[] data, byte[] rcrc) {
    // Recomputes CRC-CCITT over all of data and compares both bytes with rcrc, which needs at
    // least two elements.
    byte[] vcrc = CRC16.Crc16CCITT(data, 0, data.length);
    return vcrc[0] == rcrc[0] && vcrc[1] == rcrc[1];
  }

  private final AtomicInteger receivedMessageLength = new AtomicInteger();

  public PackageUtils() {
  }

  /**
   * Session ends a request with this instruction as soon as its ACK reports success, without
   * waiting for response data.
   */
  public static final byte[] CMD_MANAGE_CLOSEDEVICE = new byte[] { 0x1D, 0x08 };
  /**
   * 设置SN号
   */
  public static final byte[] CMD_MANAGE_SETSN = new byte[] { 0x1D, (byte) 0xA0 };
  /**
   * 设置PSAM
   */
  public static final byte[] CMD_MANAGE_SETPSAM = new byte[] { 0x1D,
      (byte) 0xA1 };
  /**
   * 获取MPOS的SN
   */
  public static final byte[] CMD_MANAGE_GETSN = new byte[] { 0x1D, (byte) 0xA2 };
  /** 设置蓝牙名字 */
  public static final byte[] CMD_MANAGE_SETBLENAME = new byte[] { 0x1D,
      (byte) 0xA3 };
  /** 设置蓝牙MAC地址 */
  public static final byte[] CMD_MANAGE_SETBLEMAC = new byte[] { 0x1D,
      (byte) 0xA4 };
  /** 获取蓝牙模块MAC地址 */
  public static final byte[] CMD_MANAGE_GETMACADDRNAME = new byte[] { 0x1D,
      (byte) 0XA5 };

  /** 下载程序包到MPOS */
  public static final byte[] CMD_MANAGE_DOWNLOADBIN = new byte[] { 0x1D, 0X09 };

  /** 重启刷卡头设备 */
  public static final byte[] CMD_MANAGE_MPOSRESET = new byte[] { 0x1D,
      (byte) 0xA8 };

  /** 获取电量 */
  public static final byte[] CMD_GET_BAT = new byte[] { 0x1D, (byte) 0xA9 };

  public static final byte[] CMD_MANAGE_MPOSHOME = new byte[] { 0x1D,
      (byte) 0xE0 };

  /** 二维码开关 */
  public static final byte[] CMD_MANAGE_QRCODE = new byte[] { 0x1D,
      (byte) 0xE1 };
  /**
   * 打开刷卡指令
   */
  public static final byte[] CMD_MAGTRACK_OPEN = new byte[] { (byte) 0xD1,
      0x21 };
  /** 读刷卡指令 */
  public static final byte[] CMD_MAGTRACK_READ = new byte[] { (byte) 0xD1,
      0x22 };
  /**
   * 关闭刷卡指令
   */
  public static final byte[] CMD_MAGTRACK_CLOSE = new byte[] { (byte) 0xD1,
      (byte) 0xA0 };
  /**
   * 查卡接口
   */
  public static final byte[] CMD_ICCARD_QUERY = new byte[] { (byte) 0xE1, 0x01 };
  public static final byte[] CMD_ICCARD_POWER_ON = new byte[] { (byte) 0xE1,
      0x03 };
  public static final byte[] CMD_ICCARD_POWER_OFF = new byte[] { (byte) 0xE1,
      0x04 };
  public static final byte[] CMD_ICCARD_SEND_APDU = new byte[] { (byte) 0xE1,
      0x05 };
  public static final byte[] CMD_IDCARD_SEND_APDU = new byte[] { (byte) 0xE1,
      0x06 };

  /** 获取设备信息 */
  public static final byte[] CMD_DEVICE_INFO = new byte[] { (byte) 0xF1, 0x01 };
  /** 获取随机数 */
  public static final byte[] CMD_DEVICE_RANDOM = new byte[] { (byte) 0xF1,
      0x02 };

  /** 下载密钥 */
  public static final byte[] CMD_PCIKEYMANAGE_LOADTEK = new byte[] {
      (byte) 0xF8, 0x01 };
  /** 获取密钥检验值 */
  public static final byte[] CMD_PCIKEYMANAGE_GETKEYCHECKVALUE = new byte[] {
      (byte) 0xF8, 0x02 };
  public static final byte[] CMD_PCIKEYMANAGE_LOADAUTHENKEY = new byte[] {
      (byte) 0xF8, 0x03 };
  /** 下载TMK */
  public static final byte[] CMD_PCIKEYMANAGE_LOADTMK = new byte[] {
      (byte) 0xF8, 0x04 };
  /** 下载WK */
  public static final byte[] CMD_PCIKEYMANAGE_LOADWK = new byte[] {
      (byte) 0xF8, 0x05 };
  /** 数据加密 */
  public static final byte[] CMD_PCIKEYMANAGE_ENCRYPTEDDATA = new byte[] {
      (byte) 0xF8, 0x06 };

  /**
   * PBOC 流程开始
   */
  public static final byte[] CMD_PBOC_OPTION_START = new byte[] { 0x1C, 0x05 };

  /**
   * 传递PBOC第二次授权后台返回数据
   */
  public static final byte[] CMD_PBOC_SECOND_AUTHORIZE = new byte[] { 0x1C,
      0x06 };

  /** PBOC流程结束 */
  public static final byte[] CMD_PBOC_OPTION_END = new byte[] { 0x1C, 0x07 };

  /**
   * Pin块加密
   */
  public static final byte[] CMD_PIN_BLOCK = new byte[] { 0x1A, 0x21 },
      /**
       * PIN块和MAC加密
       */
      CMD_PIN_DATA_MAC = new byte[] { 0x1A, 0x22 };

  /**
   * 设备激活接口
   */
  public static final byte[] CMD_AUTH = new byte[] { 0x1D, (byte) 0xA7 },
      /**
       * Rx-Tx:Hello.
       */
      CMD_ECHO = new byte[] { (byte) 0xFF, 0x0B },
      CMD_OP_BT = new byte[] { 0x2A, 0x0C },
      /**
       * 获取IC卡和磁条卡的数据
       */
      CMD_CARD_IC_TRACK = new byte[] { 0x2A, 0x0F };

  /** 帧头 */
  public static final byte[] STX = new byte[] { (byte) 0x4C, (byte) 0x4B },
      /** 帧尾 */
      ETX = new byte[] { 0x03 },

      /**
       * error
       * <p>
       * 正常情况
       */
      ERROR_SUCCESS = new byte[] { 0x30, 0x30 },
      /**
       * 错误情况
       * <p>
       * CRC校验失败
       */
      ERROR_CRC_FAIL = new byte[] { 0x30, 0x35 };

  /**
   * verifyFrame applies these bounds to each ACK status byte separately.
   */
  private static final byte[]
      /**
       * 错误响应码最小值
       */
      ERROR_MIN = new byte[] { 0x30, 0x30 },
      /**
       * 错误响应码最大值
       */
      ERROR_MAX = new byte[] { 0x30, 0x39 };
}
