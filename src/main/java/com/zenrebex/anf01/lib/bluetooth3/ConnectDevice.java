/*
 * Manages a single Bluetooth socket connection. Either connect method closes any open socket and
 * replaces it with a new one. The send methods check that the link is up before writing, and the
 * status methods read from the current socket. isConnecion holds the last connection state seen by
 * the connect, send and status calls. The class also has byte-to-int, digit-string and XOR
 * checksum helpers.
 */
package com.zenrebex.anf01.lib.bluetooth3;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.util.regex.Pattern;

/**
 * 蓝牙连接
 */
@SuppressLint("NewApi")
public class ConnectDevice extends Thread {
	private static final String TAG = "ConnectDevice";

	private boolean isConnecion = false;

	/**
	 * Starts as a no-argument socket, so status and send calls made before any connect query it
	 * instead of dereferencing null.
	 */
	private BlueSocket blueSocket = new BlueSocket();

	// 返回数据
	private byte[] receBytes = new byte[5000];


	/**
	 * 连接蓝牙设备
	 *
	 * @param address 设备地址
	 * @param context 上下文
	 * @param crateconn_delay 延迟
	 */
	public void connectDevice(String address, Context context, long crateconn_delay) {
		{
			// The open socket is closed before the field is overwritten, so the old connection is
			// not left open without a reference.
			isConnecion = blueSocket.isConnect();
			if (isConnecion == true) {
				blueSocket.closeConn();
			}
		}

		blueSocket = new BlueSocket(address, context);

		isConnecion = blueSocket.createConn(crateconn_delay);
	}

	/**
	 * 连接蓝牙设备
	 *
	 * @param address   设备地址
	 * @param receiveCbk  接收回调
	 * @param crateconn_delay 延迟
	 */
	public void connectDevice(String address, posReceived receiveCbk, long crateconn_delay) {
		{
			isConnecion = blueSocket.isConnect();
			if (isConnecion == true) {
				blueSocket.closeConn();
			}
		}
		blueSocket = new BlueSocket(address, receiveCbk);
		isConnecion = blueSocket.createConn(crateconn_delay);
	}

	/**
	 * 发送数据并接收返回的数据
	 *
	 * @param orderBytes   指令
	 * @param receive_line 接收指定行的字节数据；如果全部接收就给0
	 * @return 返回的字节数据， null为接收失败
	 */
	public byte[] sendData(byte[] orderBytes, int receive_line) {
		{
			isConnecion = blueSocket.isConnect();
			if(isConnecion == true) {
				if (orderBytes != null) {
					int l = blueSocket.SendData(orderBytes, receive_line);
					AFCharUtils.showLogD(TAG, "l::" + l);
					// A response is returned only when the send reported a positive count and the
					// receive produced bytes; otherwise the method falls through to null.
					receBytes = blueSocket.ReceiveData_StopFlg();
					if (l > 0 && receBytes != null) {
						return receBytes;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 发送数据，仅发送; 不接收
	 *
	 * @param orderBytes 指令
	 * @return 0-发送异常， 大于0-发送成功
	 */
	public int sendData_onlySend(byte[] orderBytes, int flag) {
		{
			int l = 0;
			isConnecion = blueSocket.isConnect();			
			if(isConnecion == true) {
				if (orderBytes != null) {
					AFCharUtils.showLogD(TAG, "orderStr::" + AFCharUtils.showResult16Str(orderBytes));
					l = blueSocket.SendData(orderBytes, flag);
					AFCharUtils.showLogD(TAG, "l::" + l);
					// A partial write counts as failure: a 10-byte order that reports 7 bytes sent
					// returns 0.
					if (l != orderBytes.length) {
						l = 0;
					}
				}
			}
			return l;
		}
	}

	/**
	 * 获取连接状态
	 *
	 * @return true-已经连接  false-已断开连接
	 */
	public boolean isDeviceConnected() {
		{
			isConnecion = blueSocket.isConnect();
			return isConnecion;
		}
	}
	/**
	 * 停止蓝牙连接
	 *
	 * @return true-已经连接  false-已断开连接
	 */
	public boolean disconnectDevice() {
		{
			blueSocket.closeConn();
			isConnecion = false;
			return isConnecion;
		}
	}


	public int getConnectState(){
		return blueSocket.getState();
	}

	/**
	 * 字节数组转int
	 *
	 * @param b
	 *            byt[]
	 * @return retInt
	 * */
	public int ByteToInt1(byte[] b) {
		int retInt = 0;
		for (int i = 0; i < b.length; ++i) {
			// Big-endian fold: {0x01, 0xFF} gives 0x01, then 0x1FF = 511; bytes beyond the fourth
			// shift the earliest ones out of the int.
			retInt = retInt << 8;
			retInt = retInt | (b[i] & 0xff);
		}
		return retInt;
	}

	/**
	 * 判断字符串s是否为数字
	 *
	 * @param s
	 *            String
	 * @return true为数字
	 * */
	public static boolean isNumeric(String s) {
		// The empty string is rejected explicitly, because "[0-9]*" would otherwise match it.
		if (!"".equals(s)) {
			Pattern pattern = Pattern.compile("[0-9]*");
			return pattern.matcher(s).matches();
		} else {
			return false;
		}
	}

	static byte LRC(byte value[]) {
		byte temp = 0;
		// 异或计算得校验值
		for (int i = 0; i < value.length; ++i) {
			// Folding by XOR: {0x01, 0x02, 0x03} gives 0x01 ^ 0x02 = 0x03, then 0x03 ^ 0x03 =
			// 0x00.
			temp ^= value[i];
		}
		return temp;
	}


	public AFBleDevice getConnDevice(){
		// Returns null when not connected; otherwise it builds a snapshot of the socket's name,
		// address and RSSI.
		return blueSocket.isConnect()?new AFBleDevice(blueSocket.getBlueName(),blueSocket.getBlueAddress(),blueSocket.getBlueRssi()):null;
	}
}
