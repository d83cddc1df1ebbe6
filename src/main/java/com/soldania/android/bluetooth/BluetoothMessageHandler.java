/*
 * Runs on the given Looper and turns messages from the Bluetooth link into BluetoothConnection
 * state changes and listener callbacks. Codes 4, 6, 7 and 2001 update the device, connection flags
 * and status reports, while code 250 carries a hex string of received bytes. Those bytes are
 * joined across messages in connection.acceptData, with connection.receiving marking that a
 * partial frame is held, until one whole frame is present: a 109 header byte, a two-byte length
 * (high byte first), that many payload bytes and one checksum byte. A complete frame that passes
 * the checksum goes to listener.onReceiveData and is kept in lastData; any header, length or
 * checksum error reports -1 and resets the buffer.
 */
package com.soldania.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soldania.android.ftf.Util;

final class BluetoothMessageHandler extends Handler
{
  /**
   * Connection whose fields hold all link and reassembly state; this handler keeps none of its
   * own.
   */
  private BluetoothConnection connection;

  public BluetoothMessageHandler(BluetoothConnection connection, Looper looper)
  {
    super(looper);
    this.connection = connection;
  }

  @Override
  public final void handleMessage(Message message)
  {
    this.connection.logger.debug("收到消息通知 handleMessage " + message.what);
    // Codes not listed are ignored; only 250 falls through to the frame reassembly below.
    switch (message.what)
    {
    default:
      return;
    case 4:
      // Code 4 carries the remote BluetoothDevice in message.obj.
      this.connection.device = ((BluetoothDevice)message.obj);
      this.connection.device.getName();
      return;
    case 6:
      this.connection.logger.debug("连接状态: 6");
      // Code 6 carries the link state as a boolean extra; a disconnect is reported twice through
      // onError, as -2 and -201, and a connect as -222.
      boolean connected = message.getData().getBoolean("REQUEST_COMMAND_STATE");
      this.connection.logger.debug("btStatus: " + connected);
      this.connection.setConnected(connected);
      this.connection.logger.debug("连接状态:" + connected);
      if (!connected)
      {
        this.connection.listener.onError(-2, "Bluetooth disconnected");
        this.connection.listener.onError(-201, "蓝牙连接断开");
      }else{
        this.connection.listener.onError(-222, "Bluetooth connected");
      }
      // Set true after both connect and disconnect reports.
      this.connection.connectingState = true;
      return;
    case 7:
      this.connection.logger.debug("蓝牙连接断开 tracer2");
      this.connection.listener.onError(-2, "蓝牙连接断开");
      // Code 7 clears both flags but leaves any partial frame in place.
      this.connection.keepConnect = false;
      this.connection.linkActive = false;
      return;
    case 2001:
      this.connection.listener.onError(0, "蓝牙连接成功");
      this.connection.logger.debug("Tracer,蓝牙连接成功");
      // A new connection drops any partial frame, so bytes from an earlier link are never joined
      // to new ones.
      this.connection.acceptData = null;
      this.connection.receiving = false;
      return;
    case 250:
      break;
    }
    // A message with no object, or a hex string that converts to nothing, is ignored and leaves
    // any partial frame as it was.
    if (message.obj == null)
      return;
    String hex = (String)message.obj;
    this.connection.logger.debug("长度" + message.arg1 + " 数据:" + hex);
    byte[] received = Util.HexToBin(hex);
    if (received == null || received.length == 0)
      return;
    int sumLen;
    // A partial frame is pending, so this chunk is appended to it instead of starting a new one.
    if (this.connection.receiving)
    {
      // append the new chunk to the data received so far
      byte[] merged = new byte[received.length
          + this.connection.acceptData.length];
      System.arraycopy(this.connection.acceptData, 0, merged, 0,
          this.connection.acceptData.length);
      System.arraycopy(received, 0, merged,
          this.connection.acceptData.length, received.length);
      this.connection.acceptData = new byte[merged.length];
      System.arraycopy(merged, 0, this.connection.acceptData, 0,
          merged.length);
      if (this.connection.acceptData[0] == 109){
        if (this.connection.acceptData.length < 3)
        {
          this.connection.logger.debug("数据长度不够,继续等待");
          this.connection.receiving = true;
          return;
        }
        // The full frame is this length plus 4 bytes for header, the two length bytes and
        // checksum; a length of 5 means a 9-byte frame.
        sumLen = (Util.UnB(this.connection.acceptData[1]) << 8) + Util.UnB(this.connection.acceptData[2]);
        this.connection.logger.debug("重新计算长度 " + sumLen);
        this.connection.logger.debug("Tracer，acceptData.length = "
            + this.connection.acceptData.length);
        this.connection.logger.debug("Tracer，acceptDataSumLen + 4 = "
            + (sumLen + 4));
      }else{
        this.connection.logger.debug("Tracer，连续接收数据过程中");
        this.connection.logger.debug("Tracer，包头出错，丢弃数据");
        this.connection.listener.onError(-1, "包头出错，丢弃数据");
        this.connection.acceptData = null;
        this.connection.receiving = false;
        this.connection.keepConnect = false;
        sumLen = 0;
        return;
      }

      if (sumLen + 4 == this.connection.acceptData.length)
      {
        // calc_crcmodbus covers every byte but the last, and only its low 8 bits are compared with
        // the trailing checksum byte.
        byte checksum = (byte) this.connection.calc_crcmodbus(this.connection.acceptData, 0, this.connection.acceptData.length - 1);
        if (checksum == this.connection.acceptData[this.connection.acceptData.length - 1])
        {
          // The payload is bytes 3 through length-2, that is sumLen bytes; a 6-byte frame with
          // length 2 yields bytes 3 and 4.
          byte[] payload = new byte[this.connection.acceptData.length - 4];
          System.arraycopy(this.connection.acceptData, 3, payload, 0, payload.length);
          // The listener runs before lastData is replaced, so during the callback lastData still
          // holds the previous payload.
          this.connection.listener.onReceiveData(payload);
          this.connection.lastData = new byte[payload.length];
          System.arraycopy(payload, 0, this.connection.lastData, 0, payload.length);
          // Every finished frame, good or bad, clears acceptData, receiving and keepConnect so the
          // next chunk starts a new frame.
          this.connection.acceptData = null;
          this.connection.keepConnect = false;
          this.connection.receiving = false;
          return;
        }
        this.connection.logger.debug("数据校验出错");
        this.connection.listener.onError(-1, "数据校验失败");
        this.connection.receiving = false;
        this.connection.acceptData = null;
        this.connection.keepConnect = false;
      }else if (sumLen + 4 > this.connection.acceptData.length) {
        this.connection.logger.debug("继续接收");
        this.connection.receiving = true;
      }else{
        this.connection.logger.debug("Tracer，连续接收数据过程中");
        this.connection.logger.debug("Tracer，数据长度错误");
        this.connection.logger.debug("Tracer，数据长度错误acceptData.length = "
            + this.connection.acceptData.length);
        this.connection.logger.debug("Tracer，数据长度错误acceptDataSumLen + 4 = "
            + (sumLen + 4));
        this.connection.listener.onError(-1, "数据长度错误");
        this.connection.acceptData = null;
        this.connection.receiving = false;
        this.connection.keepConnect = false;
      }
      return;
    }

    this.connection.acceptData = new byte[received.length];
    System.arraycopy(received, 0, this.connection.acceptData, 0, received.length);
    // A new frame must begin with byte 109; otherwise the chunk is dropped and reported as a
    // header error.
    if (this.connection.acceptData[0] != 109){
      this.connection.logger.debug("Tracer，包头出错，丢弃数据");
      this.connection.listener.onError(-1, "包头出错，丢弃数据");
      this.connection.acceptData = null;
      this.connection.receiving = false;
      this.connection.keepConnect = false;
      return;
    }

    // Too short to read the length bytes; the header is kept, and the next chunk is appended in
    // the branch above.
    if (this.connection.acceptData.length < 3)
    {
      this.connection.logger.debug("数据长度不够,继续等待");
      this.connection.receiving = true;
      return;
    }

    sumLen = (Util.UnB(this.connection.acceptData[1]) << 8) + Util.UnB(this.connection.acceptData[2]);
    this.connection.logger.debug("收到数据长度" + this.connection.acceptData.length);
    this.connection.logger.debug("数据总长度" + sumLen);
    // Same three outcomes as for a continued frame: complete, too short or too long.
    if (this.connection.acceptData.length == sumLen + 4)
    {
      byte checksum = (byte) this.connection.calc_crcmodbus(this.connection.acceptData, 0, this.connection.acceptData.length - 1);
      if (checksum != this.connection.acceptData[this.connection.acceptData.length - 1])
      {
        this.connection.logger.debug("数据校验出错");
        this.connection.listener.onError(-1, "数据校验失败");
        this.connection.receiving = false;
        this.connection.acceptData = null;
        this.connection.keepConnect = false;
        return;
      }

      byte[] payload = new byte[this.connection.acceptData.length - 4];
      System.arraycopy(this.connection.acceptData, 3, payload, 0, payload.length);
      this.connection.listener.onReceiveData(payload);
      this.connection.lastData = new byte[payload.length];
      System.arraycopy(payload, 0, this.connection.lastData, 0, payload.length);
      this.connection.acceptData = null;
      this.connection.keepConnect = false;
      this.connection.receiving = false;
    }else if (this.connection.acceptData.length < sumLen + 4) {
      this.connection.logger.debug("数据长度不够,继续等待");
      this.connection.receiving = true;
    }else{
      this.connection.logger.debug("Tracer，数据长度错误");
      this.connection.logger.debug("Tracer，数据长度错误acceptData.length = "
          + this.connection.acceptData.length);
      this.connection.logger.debug("Tracer，数据长度错误acceptDataSumLen + 4 = "
          + (sumLen + 4));
      this.connection.listener.onError(-1, "数据长度错误");
      this.connection.acceptData = null;
      this.connection.receiving = false;
      this.connection.keepConnect = false;
    }
  }
}
