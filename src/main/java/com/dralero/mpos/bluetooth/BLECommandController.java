/*
 * Connects an Android phone to a card-reading payment terminal over Bluetooth RFCOMM sockets and
 * drives card reads, PIN entry, key loading, MAC calculation and display through a process-wide
 * controller. connectBlueDevice either requests pairing or starts a ConnectThread; that thread
 * builds a socket, connects it, hands it to BluetoothIO, reads device info and reports success.
 * After that, requests go out through MposCommand and CorresponseUtil. Most operations run on
 * their own worker threads and report back only through the static CommunicationListener, so
 * listenerr must be set before connecting or starting a transaction. A card read starts in
 * statEmvSwiper and branches on the terminal's status byte to a magnetic-stripe parse, a contact
 * chip flow (startPBOC) or a contactless flow (startQPBOC); chip flows are closed by
 * secondIssuance or endPBOCSucceeded, which call endPBOC and reset.
 */
package com.dralero.mpos.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dralero.mpos.command.CommandCodes;
import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.exception.MPOSException;
import com.dralero.mpos.model.CardInfo;
import com.dralero.mpos.model.DeviceInfo;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.ClsUtils;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Normally reached through getInstance, but the constructor is public; every instance shares the
 * static listener and context fields.
 */
public final class BLECommandController {

	/**
	 * Holds whichever Context was passed most recently to getInstance or scanBlueDevice; each call
	 * replaces it.
	 */
	private static Context context = null;

	private static BLECommandController mController = null;

	private boolean isExist = false;

	/**
	 * PIN handed to ClsUtils.pair when connectBlueDevice finds the device unbonded; setPwd
	 * replaces it.
	 */
	private String pwd = "0000";
	/** CommunicationListener. */
	public static CommunicationListener listenerr = null;

	/**
	 * Service UUID used for every service-record socket in ConnectThread; it has the same value as
	 * SPP_UUID and the literals in the ConnectThread fallbacks.
	 */
	static final UUID SPPUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Emptied at the start of each scan.
	 */
	List<String> existList = new ArrayList<String>();
	/** BluetoothAdapter. */
	private BluetoothAdapter madapter;
	private BluetoothSearchListener searchListener;
	/**
	 * The remote device from the latest connectBlueDevice call; MyThread reads its bond state.
	 */
	BluetoothDevice device;
	/** STATE_NONE. */
	public static final int STATE_NONE = 0;
	/** STATE_CONNECTED. */
	public static final int STATE_CONNECTED = 3;
	/** STATE_CONNECTING. */
	public static final int STATE_CONNECTING = 2;
	/** STATE_DISCONNECT. */
	public static final int STATE_DISCONNECT = 4;
	/** STATE_CONNECT_LOST. */
	public static final int STATE_CONNECT_LOST = 5;

	private String addressMac;
	/**
	 * At most one pending connection attempt. It is cancelled before being replaced and set to
	 * null once the socket connects.
	 */
	private ConnectThread mConnectThread;

	private BluetoothReflector improvedBluetoothDevice;

	/**
	 * Written by setState and directly by connected(). getState does not read it; it reports
	 * BluetoothIO's state instead.
	 */
	private int mState = STATE_NONE;
	private BluetoothStateListener stateListener;
	/** open_state. */
	private int open_state = 0;
	/** open_discovery. */
	private final int open_discovery = 1;
	/** open_connect. */
	private final int open_connect = 2;

	private byte[] hardwareVer;

	/**
	 * ksn, deviceType and hardwareVer are filled by get_Type from the reset reply after
	 * connecting, and get_Ksn reports them as hex strings.
	 */
	private byte[] ksn;
	private byte[] deviceType;
	private MposCommand command;
	/**
	 * 设置状态
	 *
	 * @param state
	 */
	private synchronized void setState(int state) {
		Logger.d("setState() " + mState + " -> " + state);
		mState = state;
		// Only CONNECTED, DISCONNECT and CONNECTING are forwarded to the listener. STATE_NONE, set
		// by stop(), and STATE_CONNECT_LOST are stored without a callback.
		if (state == STATE_CONNECTED || state == STATE_DISCONNECT || state == STATE_CONNECTING) {
			if (listenerr != null) listenerr.onStateChange(state);
		}

	}

	/**
	 * The Context is replaced on every call, even when the instance already exists. Creation is
	 * lazy and not synchronized.
	 */
	public static BLECommandController getInstance(Context context) {
		BLECommandController.context = context;
		if (mController == null) {
			mController = new BLECommandController();
		}

		return mController;
	}

	/**
	 * Scan length in seconds; scanBlueDevice sets it to 1, so the timer thread sleeps 1 × 1000 ms.
	 */
	private int scanTimeout = 0;
	private boolean isDiscovering = false;

	public void setListenerr(CommunicationListener listener) {
		listenerr = listener;
	}

	/**
	 * 设置配对密码
	 *
     * @param pwd
     */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public BLECommandController() {
		madapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		if (command == null) {
			command = new MposCommand();
		}

	}

    /**
     * 开启蓝牙
     * @return
     */
	public boolean openBluetooth() {
		// enable() only requests the adapter to turn on and returns at once. That is why this
		// returns false, and callers stop there rather than use an adapter that is not yet on.
		if (!madapter.isEnabled()) {
			madapter.enable();
			return false;
		} else {
			return true;
		}
	}

    /**
     * 扫描蓝牙设备
     * @param context
     */
	public synchronized void scanBlueDevice(Context context) {
		// Each scan installs an empty listener, which replaces any earlier one, so the timer's
		// onStopSearch call has no visible effect.
		searchListener = new BluetoothSearchListener() {

			@Override
			public void onStopSearch() {

			}

			@Override
			public void onSearchDevice(DeviceInfo device) {

			}
		};
		// These flags are set before the adapter check, so they take effect even when the method
		// returns early because Bluetooth was off.
		open_state = open_discovery;
		BLECommandController.context = context;
		scanTimeout = 1;
		isDiscovering = true;
		if (!openBluetooth()) {
			return;
		}
		existList.clear();
		madapter.startDiscovery();
		// Timer for the scan. After scanTimeout seconds it cancels discovery, unless
		// stopScanBlueDevice has already cleared isDiscovering (a ConnectThread calls it, for
		// example).
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(scanTimeout * 1000);
					if (isDiscovering) {
						if (searchListener != null) {
							searchListener.onStopSearch();
						}

						stopScanBlueDevice();
					}
				} catch (InterruptedException e) {
					e.fillInStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Set to 0 when connectBlueDevice requested pairing and 1 when the device was already bonded;
	 * MyThread reads it and may set it to 1.
	 */
	int code;
	/**
	 * One-shot check started by connectBlueDevice. When code is 0 it reports the current bond
	 * state: BOND_NONE gives pairResult(0), and BOND_BONDED or BOND_BONDING give pairResult(1).
	 * When code is 1 nothing is reported.
	 */
	public class MyThread extends Thread {

		@Override
		public void run() {
			if (code == 0) {
				if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					listenerr.pairResult(0);
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					code = 1;
					listenerr.pairResult(1);
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
					listenerr.pairResult(1);
				}
			}

		}
	}

    /**
     * 连接蓝牙设备
     * @param addressMac
     * @param listener
     * @return
     */
	public boolean connectBlueDevice(String addressMac,
			 BluetoothStateListener listener) {

		stateListener = listener;
		open_state = open_connect;
		this.addressMac = addressMac;
		// Returns false with nothing started if the adapter had to be switched on; the caller
		// retries once Bluetooth is enabled.
		if (!openBluetooth()) {
			return false;
		}
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address; that is not
		// caught here.
		device = bluetoothAdapter.getRemoteDevice(addressMac);

		if (device == null) {
			setState(STATE_DISCONNECT);
			return false;
		}

		// A new request supersedes a connection still in progress: the old thread's socket is
		// closed and the reference is dropped.
		if (mState == STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}

		// Any existing session is stopped before a new one is set up, so BluetoothIO never holds
		// two sockets.
		BluetoothIO.getInstance().stop();
		try {
			// An unbonded device only gets a pairing request, and no ConnectThread is started in
			// this branch. A device still in BOND_BONDING matches neither branch, so no connection
			// starts either.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				code = 0;
				Logger.d("没有配对");
				// 说明没配对过
				try {
					Logger.d("连接前ret" + ClsUtils.pair(device.getAddress(), pwd));
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				// Only an already bonded device gets a connection attempt; its outcome arrives
				// later through onConnectErr or onConnectSuccess.
				code = 1;
				mConnectThread = new ConnectThread(device);
				mConnectThread.start();
				setState(STATE_CONNECTING);
			}
			MyThread mythread = new MyThread();
			mythread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// True means only that the adapter was on and a device object was obtained. Pairing and
		// connection results come through callbacks.
		return true;

	}

    /**
     * 停止搜索蓝牙设备
     */
	public void stopScanBlueDevice() {
		if (madapter.isDiscovering()) {
			madapter.cancelDiscovery();
		}

		isDiscovering = false;
	}

    /***
     * 关闭蓝牙
     */
	private void closeBluetooth() {
		// The session is torn down before the adapter is disabled, so the socket is closed while
		// the adapter is still on.
		stop();
		if (madapter.isEnabled()) {
			madapter.disable();
		}
	}

    /**
     * 蓝牙连接状态
     * @return
     */
	private boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	/**
	 * 获取蓝牙连接状态
	 * @return
	 */
	public synchronized int getState() {
		// Reports BluetoothIO's state rather than mState, so it reflects the transport layer's
		// view.
		return BluetoothIO.getInstance().getState();
	}

    /**
     * 释放蓝牙连接资源
     */
	public void release() {
		Log.e(TAG, "release释放资源");
		stop();
	}

	/**
	 * Order matters: the pending connect socket is closed first, then the live session, and then
	 * the state drops to STATE_NONE, which triggers no listener callback.
	 */
	private synchronized void stop() {

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		BluetoothIO.getInstance().stop();

		setState(STATE_NONE);
	}

	/**
	 * Called from ConnectThread.run after connect() succeeds. The listener is handed to
	 * BluetoothIO before the socket. mState is set directly, so onStateChange is not fired for
	 * CONNECTED; success is announced later by onConnectSuccess.
	 */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		Logger.d("connected");
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		BluetoothIO.getInstance().setListener(listenerr);

		BluetoothIO.getInstance().setSocket(socket);
		mState = STATE_CONNECTED;
		return;
	}

	/**
	 * The constructor chooses and creates a socket, run() connects it, and cancel() closes it to
	 * abort a blocking connect from another thread.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		BluetoothSocket createSecureSocketWithChannel(BluetoothDevice device,
				int channel) {
			Method m = null;
			try {
				// createRfcommSocket(int) is not in the public SDK, hence the reflection. It opens
				// a socket on a fixed channel without an SDP lookup; any reflective failure yields
				// null, so the constructor moves on to the next method.
				m = BluetoothDevice.class.getMethod("createRfcommSocket",
						new Class[] { int.class });
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (m != null) {
				try {
					return (BluetoothSocket) m.invoke(device, channel);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		BluetoothSocket createInsecureSocketWithChannel(BluetoothDevice device,
				int channel) {
			Method m = null;
			try {
				// The same reflective channel-based approach, but the socket is created without
				// authentication or encryption.
				m = BluetoothDevice.class.getMethod(
						"createInsecureRfcommSocket",
						new Class[] { int.class });
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (m != null) {
				try {
					return (BluetoothSocket) m.invoke(device, channel);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			return null;

		}

		BluetoothSocket createSecureSocket(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			try {
				// Public API; returns null on IOException so the retry loop can continue.
				tmp = device.createRfcommSocketToServiceRecord(SPPUUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return tmp;
		}

		BluetoothSocket createInsecureSocket(BluetoothDevice device) {

			Method m = null;
			try {
				// Invoked by reflection, so the code still compiles against SDK levels that lack
				// this public method; any failure returns null.
				m = BluetoothDevice.class.getMethod(
						"createInsecureRfcommSocketToServiceRecord",
						new Class[] { UUID.class });

			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (m != null) {
				try {
					return (BluetoothSocket) m.invoke(device, SPPUUID);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;

			mmDevice = device;
			improvedBluetoothDevice = new BluetoothReflector(device);
			try {
				// The int is widened to double for the comparison with 3.1, so any API level of 4
				// or higher takes the first branch.
				int sdkVersion = getSdkVersion();
				Logger.d("SdkVersion: " + sdkVersion);
				if (sdkVersion >= 3.1) {
					int fails = 0;
					// try the socket creation methods in turn until one succeeds
					while (fails < 5) {
						fails++;
						switch (fails) {
							case 1: // createSecureSocketWithChannel
								tmp = createSecureSocketWithChannel(
										mmDevice, 6);
								break;
							case 2:// createInsecureSocket
								tmp = createInsecureSocket(device);
								break;
							case 3: // createInsecureSocketWithChannel().
								tmp = createInsecureSocketWithChannel(
										mmDevice, 6);
								break;
							case 4:// createSecureSocket
								tmp = createSecureSocket(device);
								break;

							default:
								break;
						}
						if (tmp != null) {
							fails = 5;
						}
					}
					// Last resort when all four reflective or public attempts returned null; this
					// call can throw, which leads to the catch below.
					if (tmp == null) {
						// 通过SDP协议获取字符串连接
						tmp = device
								.createInsecureRfcommSocketToServiceRecord(UUID
										.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					}
				} else {
					tmp = device
							.createRfcommSocketToServiceRecord(UUID
									.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				}
			} catch (Exception e) {
				// mmSocket stays null in this case, so run() returns immediately and the failure
				// is reported only once, here.
				Logger.e("Socket Type: create() failed");
				setState(STATE_DISCONNECT);
				listenerr.onConnectErr();
			}
			mmSocket = tmp;
		}

		public void run() {

			Logger.i("BEGIN mConnectThread " + ""); //$NON-NLS-1$
			setName("ConnectThread"); //$NON-NLS-1$

			// Discovery is cancelled first because an active inquiry slows or breaks RFCOMM
			// connection attempts.
			stopScanBlueDevice();

			if (mmSocket == null) {
				return;
			}
			try {
				// Blocks until the link is up or fails; cancel() from another thread makes it
				// throw.
				mmSocket.connect();
			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Logger.e("unable to close() socket during connection failure e2"); //$NON-NLS-1$
				}
				// A failed connect closes the socket, reports DISCONNECT and onConnectErr, and
				// does not retry.
				setState(STATE_DISCONNECT);
				listenerr.onConnectErr();
				return;
			}

			// The reference is cleared under the controller lock before connected() runs.
			// Otherwise connected() or stop() would call cancel() on this thread and close the
			// socket BluetoothIO now owns.
			synchronized (BLECommandController.this) {
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
			Log.e(TAG, "socket连接");
			try {
				// Device info is read before onConnectSuccess so ksn, type and version are ready
				// when the app is told it is connected. A failure here is swallowed and success is
				// still reported.
				get_Type();
			} catch (Exception e1) {
				e1.printStackTrace();

			}
			listenerr.onConnectSuccess();
			Log.e(TAG, "socket连接成功");
		}

		public void cancel() {
			if (mmSocket == null) {
				return;
			}
			try {
				mmSocket.close();
			} catch (IOException e) {
				Logger.e("close() of connect " + " socket failed"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private int getSdkVersion() {
		// Build.VERSION.SDK is the API level as a string, parsed to an int.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	/**
	 * Builds an exception but does not throw it; callers use throw throwException(...). With no
	 * last response it gives code 21 with a communication-error message. Otherwise it wraps byte 2
	 * of b, so b must hold at least three bytes.
	 */
	private MPOSException throwException(byte[] b) {
		MPOSException e;
		if (CorresponseUtil.lastResponse == null
				|| CorresponseUtil.lastResponse.length <= 0) {
			e = new MPOSException((byte) 21,
					"Communication error");
		} else {
			Logger.d("MPOSException:"
					+ HexUtil.toString(CorresponseUtil.lastResponse));
			e = new MPOSException(2, b[2]);
		}
		return e;

	}

    /**
     *
     * @param applnkcapicfg
     * @param merchantParams
     * @param posCapbilites
     * @return true or false
     * @throws MPOSException
     */
	public boolean setKey(String applnkcapicfg, String merchantParams,
			String posCapbilites) throws MPOSException {
		return command.sendMerchantInfo(applnkcapicfg, merchantParams,
				posCapbilites);
	}

	private CorresponseUtil util = new CorresponseUtil();

	public void get_Ksn() throws MPOSException {
		// Result codes 0 and 3 both count as success. The values reported are the ones cached by
		// get_Type at connect time, hex-encoded.
		int code = util.sendRequest(CommandCodes.CODE_1_13, null, 0,
				CorresponseUtil.TimeoutLevel.MIDDLE);

		if (code == 0 || code == 3) {
			byte[] data = CorresponseUtil.lastResponse;
			listenerr.onGetKsn(StringUtil.byte2HexStr(ksn),
					StringUtil.byte2HexStr(deviceType), StringUtil.byte2HexStr(hardwareVer));
		} else {
			throw throwException(CorresponseUtil.lastResponse);
		}

	}

	/**
	 * 设置蓝牙硬件时间
	 */
	private void set_DeviceDate(Date date) {
		try {
            // Produces a 14-digit local-time string that is passed as text to sendHexCommand; any
            // failure triggers a background reset.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String strDate = format.format(date);
            command.sendHexCommand(strDate);
		} catch (Exception e) {
			reset();
			e.printStackTrace();
		}
	}

	/**
	 * 获取蓝牙类型
	 */
	private void get_Type() {
		try {
            // Offsets in the reset reply: hardware version is 2 bytes at 33, KSN 8 bytes at 37,
            // and device type 8 bytes at 48. The reply must therefore be at least 56 bytes, since
            // 48 + 8 = 56.
            if (command.resetDevice()) {
                byte[] data = CorresponseUtil.lastResponse;
                byte[] type = ByteUtil.cut(data, 48, 8);
                hardwareVer = ByteUtil.cut(data, 33, 2);
                byte[] ksns = ByteUtil.cut(data, 37, 8);
                Log.e("ksns====", StringUtil.byte2HexStr(ksns));
                ksn = ksns;
                deviceType = type;
            }

		} catch (Exception e) {
			reset();
			e.printStackTrace();
		}
	}

    /**
     * UpdateTerminalParameters
     * @param TerminalParametersType
     * @param strAIDParameter
     * @return true or false
     * @throws MPOSException
     */
	public boolean updateTerminalParameters(int TerminalParametersType,
			String strAIDParameter) throws MPOSException {
		// Type 0 clears the stored AID list (flag 1, no data); any other value appends the
		// hex-decoded parameter with flag 2.
		if (TerminalParametersType == 0) {
			return updateAID(1, null);
		} else {
			return updateAID(2, StringUtil.hexStr2Bytes(strAIDParameter));
		}

	}

    /**
     * updateAID
     * @param ClearBefore
     * @param TerminalAID
     * @return true or false
     * @throws MPOSException
     */
	private boolean updateAID(int ClearBefore, byte[] TerminalAID)
			throws MPOSException {
		// With ClearBefore 1 the data is dropped even if supplied, so a clear never sends an AID.
		return command.sendCommandWithTag(ClearBefore,
				(ClearBefore == 1 ? null : TerminalAID));
	}

    /**
     * updateTerminalParametersRID
     * @param rIDType
     * @param strRIDParameter
     * @return true or false
     * @throws MPOSException
     */
	public boolean updateTerminalParametersRID(int rIDType,
			String strRIDParameter) throws MPOSException {
		// Mirrors updateTerminalParameters for RID parameters: 0 clears, anything else appends the
		// hex-decoded data with flag 2.
		if (rIDType == 0) {
			return updateRID(1, null);
		} else {
			return updateRID(2, StringUtil.hexStr2Bytes(strRIDParameter));
		}

	}

    /**
     * updateRID
     * @param ClearBefore
     * @param TerminalRID
     * @return true or false
     * @throws MPOSException
     */
	private boolean updateRID(int ClearBefore, byte[] TerminalRID)
			throws MPOSException {
		return command.sendPrefixedData(ClearBefore,
				(ClearBefore == 1 ? null : TerminalRID));
	}

	/**
	 * 刷卡接口
	 * @param supportType
	 * @param timeout
	 * @param supportRandom
	 * @param Amount
     */
	public void statEmvSwiper(int supportType, long timeout, byte[] supportRandom, String Amount) throws MPOSException {

		// Only the amount is validated; supportType, timeout and supportRandom go to the device
		// unchecked.
		if (Amount == null) {
			throw new MPOSException((byte) 4,
					"Illegal parameters：Amount of money");
		}


		final long timeout1 = timeout;
		final String money = Amount;
		final int supportPayType = supportType;
		// Milliseconds to seconds: the cast applies to timeout1 first, then integer division, so
		// 60000 becomes 60 and 999 becomes 0.
		final int finalTime = (int) timeout1 / 1000;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The method returns immediately; the whole read runs on this thread and
                    // reports only through the listener.
                    if (command.sendTransaction(supportPayType, finalTime, null, money)) {

                        // Status byte meanings as handled: 1 read failed, 2 encryption failed, 3
                        // timeout, 4 cancelled, 5 chip inserted, 6 ignored, 7 contactless, 51
                        // reset only. Any other value, 0 included, is treated as a magnetic-stripe
                        // read.
                        int status_byte = command.queryStatusByte(finalTime);
                        Logger.i("获取刷卡结果  " + status_byte);
                        switch (status_byte) {
                            case 1:
                                Logger.i("brush:failed");
                                // Setting isReset before reset() makes a successful reset call
                                // onAgainSwiper, which prompts a new swipe.
                                isReset = true;
                                BLECommandController.this.reset();
                                break;
                            case 2:
                                BLECommandController.listenerr.OnError(2, "Encryption failed after brush card");
                                BLECommandController.this.reset();
                                break;
                            case 3:
                                Logger.i("brush:timeout");
                                BLECommandController.this.reset();
                                BLECommandController.listenerr.onTimeout(1);
                                break;
                            case 4:
                                Logger.i("brush:cancle");
                                BLECommandController.this.reset();
                                BLECommandController.listenerr.onCancleStatEmvSwiper();
                                break;
                            case 5:
                                // 插卡
                                Logger.i("brush:ic");
                                BLECommandController.listenerr.onIcinsert();
                                startPBOC(money);
                                break;
                            case 6:
                                break;
                            case 7:
                                BLECommandController.listenerr.onNFCinsert();
                                // 走nfc流程
                                Logger.i("brush:nfc");
                                startQPBOC(money);
                                break;
                            case 51:
                                BLECommandController.this.reset();
                                break;
                            default:
                                Logger.i("brush:0");
                                BLECommandController.listenerr.onWaitingcard();
                                // Swipe record layout: bytes 1-4 random, bytes 8-17 PAN digits
                                // padded with F, 18-19 expiry, 20 track 2 length, then track 2,
                                // then either 0xFF or a track 3 length followed by track 3.
                                byte[] b = command.readBlock();
                                Logger.i("card data length: " + (b == null ? 0 : b.length));
                                try {
                                    int pos = 0;
                                    byte[] Data_Return_Random = ByteUtil.cut(b, 1, 4);
                                    pos += 8;

                                    String PAN = StringUtil.byte2HexStr(ByteUtil.cut(b, pos, 10));
                                    // The PAN is the hex text up to the first F; for example
                                    // 1234567890123456FFFF becomes 1234567890123456. No F means
                                    // substring(0, -1) throws, which lands in the catch below.
                                    int startPos = PAN.indexOf("F");
                                    String Return_CardNo = PAN.substring(0, startPos);
                                    pos += 10;

                                    byte[] expiryDateHex = ByteUtil.cut(b, pos, 2);
                                    pos += 2;
                                    int track2Len = StringUtil.byteToInt(ByteUtil.cut(b, pos, 1));
                                    pos += 1;
                                    byte[] track2 = ByteUtil.cut(b, pos, track2Len);

                                    Logger.i("tracks 2 length:" + track2.length);
                                    byte[] tracks = b;
                                    Logger.i("allData length:" + tracks.length);
                                    int track3Len;
                                    byte[] track3 = null;
                                    // The byte after track 2 decides track 3. With track2Len 19,
                                    // track 2 occupies bytes 21-39 and byte 40 is checked; a value
                                    // other than 0xFF (-1 as a signed byte) is the track 3 length,
                                    // and track 3 starts at byte 41.
                                    if (tracks[pos + track2Len] != -1) {

                                        track3Len = StringUtil.byteToInt(ByteUtil.cut(tracks, pos + track2Len, 1));
                                        pos += track2Len;
                                        track3 = ByteUtil.cut(tracks, pos + 1, track3Len);
                                    } else {
                                        track3Len = 0;
                                    }

                                    CardInfo mPOSCardInfoEntity = new CardInfo();
                                    mPOSCardInfoEntity.setReturn_Random(Data_Return_Random);
                                    mPOSCardInfoEntity.setReturn_CardNo(Return_CardNo);
                                    mPOSCardInfoEntity.setReturn_Track2(track2);
                                    if (track3Len != 0) {
                                        mPOSCardInfoEntity.setReturn_Track3(track3);
                                    }


                                    mPOSCardInfoEntity.setCardexpiryDate(expiryDateHex);
                                    mPOSCardInfoEntity.setCardType(0);
                                    byte[] mcardSerial = new byte[8];
                                    for (int i = 0; i < 8; i++) {
                                        mcardSerial[i] = -1;
                                    }
                                    listenerr.onReadCard(mPOSCardInfoEntity);
                                } catch (Exception e) {
                                    Logger.i("3,\"Reader failed\"");

                                    BLECommandController.this.reset();
                                    BLECommandController.listenerr.OnError(3, "Reader failed");
                                    e.printStackTrace();
                                }
                                break;
                        }

                    }
                } catch (MPOSException e) {
                    // Communication failures take the isReset path, so the app is asked to swipe
                    // again once the reset succeeds.
                    isReset = true;
                    BLECommandController.this.reset();
                    e.printStackTrace();
                }
            }
        }).start();
	}

    /**
     * 传递tlv数据 启动设备进入pboc 需要输入金额
     * @param money
     */
	private void startPBOC(String money) {
		Map<String, String> tlvMap = new HashMap<String, String>();
		// Transaction data for the contact chip flow. The amount string goes in unchanged and
		// 9F03, the other amount, is all zeros; this flow uses 9C "00" and DF71 "06".
		tlvMap.put("9F02", money);
		tlvMap.put("9F03", "000000000000");
		tlvMap.put("9C", "00");
		tlvMap.put("DF7C", "01");
		tlvMap.put("DF71", "06");
		tlvMap.put("DF72", "01");
		tlvMap.put("DF73", "00");
		final byte[] tlvData = TlvUtil.mapToTlv(tlvMap);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Checked inside the thread so a null TLV surfaces through the catch, which
					// ends the PBOC session and resets the device.
					if (tlvData == null) {
						throw new MPOSException((byte) 4, "Illegal parameters：tlv data");
					}
					if (command.writeTlv(tlvData)) {
						//发命令后读取结果
						if (command.verifyResult(60)) {
							Logger.e("上报pboc成功");
							// Chip reply layout: byte 0 result, bytes 2-5 random, byte 9 track 2
							// length, track 2 from byte 10, then TLV card data.
							byte[] b = command.readReply();
							byte[] executeResult = ByteUtil.cut(b, 0, 1);
							byte[] randomNumber = new byte[4];
							System.arraycopy(b, 2, randomNumber, 0, 4);
							int track2Len = StringUtil.byteToInt(ByteUtil.cut(b, 9, 1));
							byte[] track2 = ByteUtil.cut(b, 10, track2Len);
							String errexecuteResult = StringUtil.byte2HexStr(executeResult);
							Logger.e("errexecuteResult" + errexecuteResult);
							// Result FE ends the session as failed and resets with isReset set, so
							// the app is prompted to try again.
							if (errexecuteResult.equalsIgnoreCase("FE")) {
								endPBOC(1);
								isReset = true;
								reset();
                            } else {
								byte[] executeData = ByteUtil.cut(b, 10 + track2Len, b.length - 10 - track2Len);
								// Only result 03 produces card data; other result codes end the
								// thread without a callback.
								if (errexecuteResult.equalsIgnoreCase("03")) {
									Map<String, String> map = TlvUtil.tlvToMap(executeData);
									String seralNumber = map.get("5F34");//csn
									String mag = map.get("57");
									String cardHolderName = map.get("5F20");//ic 持卡人姓名
									// Tag 57 text splits at D. For example 1234567890123456D1234…
									// gives PAN 1234567890123456 and expiry 1234, the four
									// characters after the separator.
									String cardNo = mag.substring(0, mag.indexOf("D"));// PAN
									String expiryDate = null;// 有效期
									if (mag != null) {

										expiryDate = mag.replace("D", "=");
										int pos = expiryDate.indexOf("=");
										if (pos != -1) {
											expiryDate = expiryDate.substring(pos + 1, pos + 5);
										}
									}
									byte[] icDataOld = executeData;
									// The chip data sent to the app is every byte before the first
									// 5F34 tag: a hex index of 120 characters gives 60 bytes. When
									// the tag is absent, -1 / 2 truncates to a length of 0.
									int end_pos = StringUtil.byte2HexStr(executeData).indexOf("5F34");
									byte[] icData = ByteUtil.cut(icDataOld, 0, end_pos / 2);

									CardInfo mPOSCardInfoEntity = new CardInfo();
									mPOSCardInfoEntity.setReturn_Random(randomNumber);
									mPOSCardInfoEntity.setCardSerial(StringUtil.hexStr2Bytes(seralNumber));
									mPOSCardInfoEntity.setReturn_CardNo(cardNo);
									mPOSCardInfoEntity.setEmvDataInfo(icData);
									mPOSCardInfoEntity.setReturn_Track2(track2);
									if (cardHolderName != null) {
										mPOSCardInfoEntity.setReturn_username(cardHolderName);
                                    } else {
										mPOSCardInfoEntity.setReturn_username("");
									}
									mPOSCardInfoEntity.setCardType(1);
									mPOSCardInfoEntity.setCardexpiryDate(HexUtil.toBCD(expiryDate));

									// No endPBOC or reset here; the chip session is left open for
									// secondIssuance or endPBOCSucceeded to finish.
									listenerr.onReadCard(mPOSCardInfoEntity);
								}
							}


                        } else {
							endPBOC(1);
							reset();
							listenerr.OnError(3, "Execute failed");
						}
                    } else {
						endPBOC(1);
						reset();
						listenerr.OnError(3, "Execute failed");
					}
				} catch (Exception e) {
					endPBOC(1);
					isReset = true;
					reset();
					e.printStackTrace();
				}
			}
		}).start();
	}

    /**
     * 传递tlv数据 启动设备进入pboc 不需要输入金额
     * @param money
     */
	private void startPBOCNoMoney(String money) {
		// The same command as startPBOC but with 9C "30". It reports only the card number,
		// sequence number and expiry, and closes the session itself.
		Map<String, String> tlvMap = new HashMap<String, String>();
		tlvMap.put("9F02", money);
		tlvMap.put("9F03", "000000000000");
		tlvMap.put("9C", "30");
		tlvMap.put("DF7C", "01");
		tlvMap.put("DF71", "06");
		tlvMap.put("DF72", "01");
		tlvMap.put("DF73", "00");
		final byte[] tlvData = TlvUtil.mapToTlv(tlvMap);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (tlvData == null) {
						throw new MPOSException((byte) 4, "Illegal parameters：tlv data");
					}
					if (command.writeTlv(tlvData)) {
						//发命令后读取结果
						if (command.verifyResult(60)) {
							byte[] b = command.readReply();
							byte[] executeResult = ByteUtil.cut(b, 0, 1);
							byte[] randomNumber = new byte[4];
							// In this reply the random number is read from bytes 1-4, and track 2
							// is skipped using its length at byte 9.
							System.arraycopy(b, 1, randomNumber, 0, 4);
							int track2Len = StringUtil.byteToInt(ByteUtil.cut(b, 9, 1));
							String errexecuteResult = StringUtil.byte2HexStr(executeResult);
							Logger.e("errexecuteResult" + errexecuteResult);
							if (errexecuteResult.equalsIgnoreCase("FE")) {

								endPBOC(1);
								isReset = true;
								reset();
                            } else {
								byte[] executeData = ByteUtil.cut(b, 10 + track2Len, b.length - 10 - track2Len);
								if (errexecuteResult.equalsIgnoreCase("03")) {
									Map<String, String> map = TlvUtil.tlvToMap(executeData);
									String seralNumber = map.get("5F34");//csn
									String mag = map.get("57");
									String cardNo = mag.substring(0, mag.indexOf("D"));// PAN
									String expiryDate = null;// 有效期
									if (mag != null) {

										expiryDate = mag.replace("D", "=");
										int pos = expiryDate.indexOf("=");
										if (pos != -1) {
											expiryDate = expiryDate.substring(pos + 1, pos + 5);
										}
									}

									// The app gets the card fields, then the session is ended as
									// successful and the device reset, both in the background.
									listenerr.onGetCardNoExpiryDate(cardNo, seralNumber, expiryDate);
									endPBOC(0);
									reset();
								}
							}


                        } else {
							endPBOC(1);
							reset();
							listenerr.OnError(3, "Execute  failed");
						}
                    }
				} catch (Exception e) {
					endPBOC(1);
					isReset = true;
					reset();
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void startInputPINCMD(final int tmo, final int minLen,
								 final int maxLen, final String transTp, final String amt) {
		// Runs PIN entry off the caller's thread; any exception, including an over-long
		// transaction type, resets the device and reports error 3.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					startInputPIN(tmo, minLen, maxLen, transTp,
							amt);
				} catch (Exception e) {

					e.printStackTrace();
					reset();
					listenerr.OnError(3, "Execute failed");
				}
			}
		}).start();
	}

	/**
	 * 启动输密
	 *
	 * @param tmo
	 *            超时时间
	 * @param minLen
	 *            最小密码长度
	 * @param maxLen
	 *            最大密码长度
	 * @param transTp
	 *            交易类型
	 * @param amt
	 *            金额
	 */
	private void startInputPIN(int tmo, int minLen, int maxLen,
							   String transTp, String amt) throws MPOSException, UnsupportedEncodingException {

		// The transaction type field is always 10 bytes. Null becomes ten spaces (0x20); other
		// text is GBK-encoded and left-aligned with zero padding, so two Chinese characters take
		// four bytes followed by six zero bytes.
		byte[] transTpField = new byte[10];
		byte[] transTpBytes;
		if (transTp == null) {
			transTpBytes = new byte[10];
			for (int i = 0; i < transTpBytes.length; i++) {
				transTpBytes[i] = 0x20;
			}
		} else {

			transTpBytes = transTp.getBytes("GBK");
		}
		int length = transTpBytes.length;
		if (length > 10) {
			throw new MPOSException((byte) 4,
					"Illegal data：Transaction Type");
		}
		System.arraycopy(transTpBytes, 0, transTpField, 0, length);
		byte[] amtBytes = StringUtil.hexStr2Bytes(amt);
		boolean isSucess = command.setPinParams(tmo, minLen, maxLen,
				transTpField, amtBytes, (byte) 0x00, null);
		if (isSucess) {
            // Flag 2 and flag 3 (timeout) reset the device before calling back. Flags 0 and 1 read
            // the result, and any other flag produces no callback.
            int flag = command.getFlag(tmo);
            if (flag == 2) {
                BLECommandController.this.reset();
                BLECommandController.listenerr.onPinEnterDetected(2);
            } else if (flag == 3) {
                BLECommandController.this.reset();
                BLECommandController.listenerr.onTimeout(2);

            } else if (flag == 0 || flag == 1) {
                byte[] b;
                // PIN reply layout: byte 8 holds the PIN length and bytes 9-16 the 8-byte PIN
                // block. The block is copied only for a non-zero length, so an empty entry yields
                // eight zero bytes.
                b = command.readInfo();
                byte[] Return_PSAMPIN = new byte[8];
                byte[] cmd = ByteUtil.cut(b, 1, 4);
                int pos = 8;
                int PINLen = StringUtil.byteToInt(ByteUtil.cut(b, pos, 1));
                pos += 1;

                if (PINLen != 0) {
                    System.arraycopy(ByteUtil.cut(b, pos, 8), 0,
                            Return_PSAMPIN, 0, 8);

                }
                CardInfo cardInfoEntity = new CardInfo();
                // Flag 0 delivers the PIN block; flag 1 reports onPinEnterDetected(1) with a null
                // block.
                if (flag == 0) {
                    listenerr.onPinEnterDetected(0);
                    cardInfoEntity.setReturn_PSAMPIN(Return_PSAMPIN);
                    listenerr.onInputPin(cardInfoEntity);

                } else {
                    listenerr.onPinEnterDetected(1);
                    cardInfoEntity.setReturn_PSAMPIN(null);
                    listenerr.onInputPin(cardInfoEntity);
                }
            }
        }

    }


    /**
     * 进入nfc，启动设备进入pboc 需要输入金额
     *
     * @param money
     */
	private void startQPBOC(final String money) {
		// The contactless counterpart of startPBOC: DF71 is 07, and it uses sendTlv, checkAck and
		// readContactlessReply. Card data is reported with card type 2, and completion is again
		// left to secondIssuance or endPBOCSucceeded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> tlvMap = new HashMap<String, String>();
				tlvMap.put("9F02", money);
				tlvMap.put("9F03", "000000000000");//其它金额
				tlvMap.put("9C", "00");
				tlvMap.put("DF7C", "01");
				tlvMap.put("DF71", "07");
				tlvMap.put("DF72", "01");
				tlvMap.put("DF73", "00");
				byte[] tlvData = TlvUtil.mapToTlv(tlvMap);
				try {
					if (command.sendTlv(tlvData)) {
						//发命令后读取结果
						if (command.checkAck(60)) {
							try {
								byte[] b = command.readContactlessReply();
								byte[] executeResult = ByteUtil.cut(b, 0, 1);
								byte[] randomNumber = new byte[4];
								System.arraycopy(b, 2, randomNumber, 0, 4);
								int track2Len = StringUtil.byteToInt(ByteUtil.cut(b, 9, 1));
								byte[] track2 = ByteUtil.cut(b, 10, track2Len);
								String errexecuteResult = StringUtil.byte2HexStr(executeResult);
								if (errexecuteResult.equalsIgnoreCase("FE")) {
									endPBOC(1);
									isReset = true;
									reset();
                                } else {
									byte[] executeData = ByteUtil.cut(b, 10 + track2Len, b.length - 10 - track2Len);

									Logger.e("executeData length:" + executeData.length);
									if (errexecuteResult.equalsIgnoreCase("03")) {
										Map<String, String> map = TlvUtil.tlvToMap(executeData);
										String seralNumber = map.get("5F34");//csn
										String mag = map.get("57");
										String cardHolderName = map.get("5F20");//ic 持卡人姓名
										String cardNo = mag.substring(0, mag.indexOf("D"));// PAN
										String expiryDate = null;// 有效期
										if (mag != null) {

											expiryDate = mag.replace("D", "=");
											int pos = expiryDate.indexOf("=");
											if (pos != -1) {
												expiryDate = expiryDate.substring(pos + 1, pos + 5);
											}
										}
										byte[] icDataOld = executeData;
										int end_pos = StringUtil.byte2HexStr(executeData).indexOf("5F34");
										byte[] icData = ByteUtil.cut(icDataOld, 0, end_pos / 2);

										CardInfo mPOSCardInfoEntity = new CardInfo();
										mPOSCardInfoEntity.setReturn_Random(randomNumber);
										mPOSCardInfoEntity.setCardSerial(StringUtil.hexStr2Bytes(seralNumber));
										mPOSCardInfoEntity.setReturn_CardNo(cardNo);
										mPOSCardInfoEntity.setEmvDataInfo(icData);
										if (cardHolderName != null) {
											mPOSCardInfoEntity.setReturn_username(cardHolderName);
                                        } else {
											mPOSCardInfoEntity.setReturn_username("");
										}
										mPOSCardInfoEntity.setReturn_Track2(track2);
										mPOSCardInfoEntity.setCardType(2);
										mPOSCardInfoEntity.setCardexpiryDate(HexUtil.toBCD(expiryDate));

										listenerr.onReadCard(mPOSCardInfoEntity);
									}
								}

							} catch (Exception e) {
								endPBOC(1);
								reset();
								e.printStackTrace();
								listenerr.OnError(3, "Execute  failed");
							}
						} else {
							// A failed send or missing acknowledgement ends the session as failed,
							// resets the device and reports error 3 through endPBOCFailed.
							endPBOCFailed();
						}

					} else {
						endPBOCFailed();
					}
				} catch (Exception e) {// 抛出异常信息，不再回调
					endPBOC(1);
					isReset = true;
					reset();
					e.printStackTrace();
				}
			}
		}).start();
	}

    /**
     * 进入nfc，启动设备进入pboc 不需要输入金额
     *
     * @param money
     */
	private void startQPBOCNoMoney(final String money) {
		// The contactless version of startPBOCNoMoney: 9C "30", and only card number, sequence
		// number and expiry are reported before the session is closed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> tlvMap = new HashMap<String, String>();
				tlvMap.put("9F02", money);
				tlvMap.put("9F03", "000000000000");
				tlvMap.put("9C", "30");
				tlvMap.put("DF7C", "01");
				tlvMap.put("DF71", "07");
				tlvMap.put("DF72", "01");
				tlvMap.put("DF73", "00");
				byte[] tlvData = TlvUtil.mapToTlv(tlvMap);
				try {
					if (command.sendTlv(tlvData)) {
						//发命令后读取结果
						if (command.checkAck(60)) {
							try {
								byte[] b = command.readContactlessReply();
								byte[] executeResult = ByteUtil.cut(b, 0, 1);
								byte[] randomNumber = new byte[4];
								System.arraycopy(b, 1, randomNumber, 0, 4);
								int track2Len = StringUtil.byteToInt(ByteUtil.cut(b, 9, 1));
								String errexecuteResult = StringUtil.byte2HexStr(executeResult);
								if (errexecuteResult.equalsIgnoreCase("FE")) {
									endPBOC(1);
									isReset = true;
									reset();
                                } else {
									byte[] executeData = ByteUtil.cut(b, 10 + track2Len, b.length - 10 - track2Len);

									if (errexecuteResult.equalsIgnoreCase("03")) {
										Map<String, String> map = TlvUtil.tlvToMap(executeData);
										String seralNumber = map.get("5F34");//csn
										String mag = map.get("57");
										// Unlike the other flows, F padding is removed from the
										// PAN here.
										String cardNo = mag.substring(0, mag.indexOf("D")).replace("F", "");// PAN
										String expiryDate = null;// 有效期
										if (mag != null) {

											expiryDate = mag.replace("D", "=");
											int pos = expiryDate.indexOf("=");
											if (pos != -1) {
												expiryDate = expiryDate.substring(pos + 1, pos + 5);
											}
										}

										listenerr.onGetCardNoExpiryDate(cardNo, seralNumber, expiryDate);
										endPBOC(0);
										reset();
									}
								}


							} catch (Exception e) {
								endPBOC(1);
								reset();
								e.printStackTrace();
								listenerr.OnError(3, "Execute  failed");
							}
                        }

                    }
				} catch (Exception e) {// 抛出异常信息，不再回调
					endPBOC(1);
					isReset = true;
					reset();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 二次授权
	 *
	 * @param ARPCDate
	 *            二次授权返回的数据，以 8A 标签发送
	 * @param tlvData
	 *            二次授权返回的TLV数据
	 */

	public void secondIssuance(String ARPCDate, byte[] tlvData)
			throws MPOSException {

		// ARPCDate goes through str2HexStr, has spaces removed, and is hex-decoded to bytes;
		// secondPBOC then sends those bytes under tag 8A.
		byte[] data = StringUtil.hexStr2Bytes(StringUtil.str2HexStr(ARPCDate)
				.replace(" ", ""));
		secondPBOC(data, tlvData);
	}


    /**
     * 更新主密钥
     */
	public void updateKey(byte[] keyInfo, byte[] serialNumber, byte[] indexNumber) throws MPOSException {
		// The outcome is reported as onDidUpdateKey 0 or 1 instead of a return value; exceptions
		// from loadKeys reach the caller.
		if (command.loadKeys(keyInfo, serialNumber, indexNumber)) {
			listenerr.onDidUpdateKey(0);
		}else {
			listenerr.onDidUpdateKey(1);
		}


	}

    /**
     * 更新主密钥
     *
     * @param key
     * @param ksn
     * @return updateMKey key
     */
	public int updateMKey(String key, String ksn) throws MPOSException {
			byte[]	emValue = HexUtil.toBCD(key);
			// Only the first 8 characters of ksn are converted, and a shorter string makes
			// substring throw. The return value is 0 on success and 1 on failure.
			byte[] ksnByte =HexUtil.toBCD(ksn.substring(0, 8));
		if (command.loadKsn(emValue, ksnByte)) {
			return 0;
		}else {
			return 1;
		}

	}

    /**
     * 计算mac
     *
     * @param mode
     *            算法
     * @param macType
     *            MAC 的类型
     * @param DiversificationData
     *            前3个字节写入请求
     * @param macData
     *            计算 mac 的数据
     * @throws MPOSException
     */
	public void get_MAC(int mode, int macType, byte[] DiversificationData,
		byte[] macData) throws MPOSException {
		if (macData == null) {
			throw new MPOSException((byte) 4,
					"Illegal data：The data used to calculate mac can not be empty");
		}
		// Request frame: 3 diversification bytes, 1 MAC type byte, a 2-byte data length, then the
		// data. For example, 16 data bytes give a 22-byte frame. DiversificationData needs at
		// least 3 bytes or arraycopy throws.
		int size = macData.length+6;
		byte[] send = new byte[size];
		System.arraycopy(DiversificationData, 0, send, 0, 3);
		System.arraycopy(new byte[]{(byte) macType}, 0, send, 3, 1);

		System.arraycopy(ByteUtil.intTo2Bytes(macData.length), 0,
				send, 4, 2);
		System.arraycopy(macData, 0, send, 6, macData.length);
		int res = util.sendRequest(CommandCodes.CODE_2_3, send, 0,
				CorresponseUtil.TimeoutLevel.SHORT);
		// Only result 0 counts as success, and the whole last response is handed to
		// onCalculateMac.
		if (res == 0) {
			listenerr.onCalculateMac(CorresponseUtil.lastResponse);
		} else {
			throw throwException(CorresponseUtil.lastResponse);
		}
	}

    /**
     * 断开连接
     */
	public void disConnect() {
		try {
			// The device is reinitialised while the link is still up; a failure here is ignored so
			// release() still runs.
			command.initDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
		release();
	}


	private void secondPBOC(byte[] bytes, byte[] lastResponse)
			throws MPOSException {
		final byte[] data = bytes;
		final byte[] lastResponse1 = lastResponse;
		Map<String, String> tlvMap = new HashMap<String, String>();
		tlvMap.put("8A", StringUtil.byte2HexStr(data));
		byte[] tlvData = TlvUtil.mapToTlv(tlvMap);

		// The written payload is the 8A TLV followed by the caller's TLV bytes, so tlvData must
		// not be null.
		byte[] writeData = new byte[tlvData.length + lastResponse1.length];
		System.arraycopy(tlvData, 0, writeData, 0, tlvData.length);
		System.arraycopy(lastResponse1, 0, writeData, tlvData.length, lastResponse1.length);
		if (command.writeData(writeData)) {
			//发命令后读取结果
			if (command.confirmCode(60)) {
				//取出数据
				byte[] responseData = command.readCardData();
				String Return_Field = StringUtil.byte2HexStr(responseData);
				// A fixed TLV item is appended to the hex reply before it is handed to the app.
				String PBOCData = Return_Field + "DF31050000000000";
				endPBOC(0);
				reset();
				listenerr.onCallbackPBOCData(PBOCData);
				return;
			}

		}
		// A failed write or confirmation resets the device and reports error 525. Exceptions from
		// the command calls propagate to the caller instead.
		reset();
		listenerr.OnError(525, "二次授权失败");

	}

    /**
     * 结束交易
     */
	public void endPBOCSucceeded() {
		// endPBOC and reset each start their own thread, so onEndPBOCSucceeded fires before those
		// commands have finished.
		endPBOC(0);
		reset();
		listenerr.onEndPBOCSucceeded();
	}

	private void endPBOCFailed() {
		endPBOC(1);
		reset();
		listenerr.OnError(3, "Execute failed");
	}

	/**
	 * FalseTerminate is 0 after a successful read and 1 on failure paths; the device replies via
	 * setMode on a background thread. A false reply reports error 4, and an exception triggers a
	 * reset.
	 */
	private void endPBOC(final int FalseTerminate) {
		final int Terminate = FalseTerminate;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean isTerminate = command.setMode(Terminate);
					if (!isTerminate) {
						listenerr.OnError(4, "endPBOC failed");
					}
				} catch (Exception e) {
					reset();
					e.printStackTrace();
				}
			}
		}).start();
	}

    /**
     * 显示
     *
     * @param lineNum 行
     * @param type    显示内容所在的字段 0、1、2
     * @param number  显示的内容
     * @param mode    模式
     */
	public void LcdString(final int lineNum, final int type, final String number, final int mode) {

		try {
			String first = null;
			String second = null;
			String third = null;
			// Only the field chosen by type gets text, and the other two are sent as null. A type
			// outside 0-2 sends all three as null, and all three use the same line number.
			switch (type) {
			case 0:
				first = number;
				break;
			case 1:
				second = number;
				break;
			case 2:
				third = number;
				break;
			}
            boolean isDisplay = command.sendThreeFields(lineNum, first,lineNum,second,lineNum,third,mode);
            if (isDisplay) {
                listenerr.onDisplay(0);
            } else {
                listenerr.onDisplay(1);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void cancelCard() {

		reset();

	}

	/**
	 * One-shot flag: error paths set it before calling reset(). The reset thread clears it and
	 * calls onAgainSwiper only if it was set, so a plain reset gives no callback on success.
	 */
	private boolean isReset = false;

    /**
     * 复位指令
     */
	public void reset() {
		// Runs asynchronously; callers continue before the device has been reinitialised. A false
		// reply clears the flag and reports error 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean isReset = command.initDevice();
					if (!isReset) {
						BLECommandController.this.isReset = false;
						BLECommandController.listenerr.OnError(1, "reset failed");
						Logger.e("复位指令应答失败");
					} else {
						if (BLECommandController.this.isReset) {
							BLECommandController.this.isReset = false;
							BLECommandController.listenerr.onAgainSwiper();
						}
					}

				} catch (Exception e) {
					Logger.e("复位异常reset()");
					// The local isReset from the try block is out of scope here, so this reads the
					// field: an exception still triggers onAgainSwiper when the flag was set.
					if (isReset) {
						isReset = false;
						BLECommandController.listenerr.onAgainSwiper();
					}
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * The same UUID as SPPUUID, kept as a string.
	 */
	public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * Log tag used by release() and ConnectThread, taken from the runtime class name.
	 */
	private String TAG = this.getClass().getCanonicalName();

}
