/*
 * Gives one command API over two device transports by choosing, once in the constructor, either
 * the BLE command controller or the audio command controller, and forwarding each call to it with
 * its arguments unchanged. Only the chosen controller field is assigned and the other stays null,
 * so every method re-tests type before touching a controller. Command methods hand back the
 * controller's CommandReturn as is. Transport-specific calls (open, close, search and release for
 * Bluetooth; Init and ReleaseDevice for audio) do nothing on the other transport, except
 * openDeviceThroughBluetooth, which returns -1.
 */
package com.soldania.protol.android;

import android.content.Context;

import com.soldania.android.bluetooth.DeviceSearchListener;

/**
 * 音频和蓝牙的统一调用入口
 * 
 * 
 */
public class AudioAndBluetoothProcess {

	private final static String TAG = AudioAndBluetoothProcess.class
			.getSimpleName();
	public static final int AUDIO = 0;
	public static final int BLUETOOTH = 1;
	private BLECommandController mBluetoothProcess;
	private F2FCommandController mAudioProcess;
	private AudioAndBluetoothListener mAudioAndBluetoothListener;
	/**
	 * Fixed by the constructor: the BLUETOOTH initializer is always overwritten there and nothing
	 * else reassigns it, so an existing instance cannot switch transport.
	 */
	private int type = BLUETOOTH;// 根据不同的类型选择不同的数据传输，蓝牙和音频

	/**
	 * Any type other than BLUETOOTH selects the audio path, not just AUDIO; a value of 2, for
	 * example, gets the audio controller. The listener reaches the controller only here, through
	 * GetInstance.
	 */
	public AudioAndBluetoothProcess(Context context,
			AudioAndBluetoothListener mAudioAndBluetoothListener, int type) {
		super();

		this.type = type;

		this.mAudioAndBluetoothListener = mAudioAndBluetoothListener;
		if (type == BLUETOOTH) {
			mBluetoothProcess = BLECommandController.GetInstance(context,
					mAudioAndBluetoothListener);
		} else {
			mAudioProcess = F2FCommandController.GetInstance(context,
					mAudioAndBluetoothListener);
		}
	}

	/** 获取磁道号（Y+xxx[;xxx][;xxx]） */
	public CommandReturn Get_CardNo(int Timeout) {
		// Same dispatch as every command method: BLUETOOTH goes to the BLE controller, any other
		// type to the audio controller, whose field is the only one set for that type.
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_CardNo(Timeout);
		} else {
			return mAudioProcess.Get_CardNo(Timeout);
		}
	}

	/** 透传磁条二磁 */
	public CommandReturn Get_CardTrack(int Timeout) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_CardTrack(Timeout);
		} else {
			return mAudioProcess.Get_CardTrack(Timeout);
		}
	}

	/** AnsiMac校验（J/j+terminalCheck） */
	public CommandReturn Get_CheckMAC(int TmkIndex, int KsnExt, byte[] KsnData,
			byte[] Data) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_CheckMAC(TmkIndex, KsnExt, KsnData,
					Data);
		} else {
			return mAudioProcess.Get_CheckMAC(TmkIndex, KsnExt, KsnData, Data);
		}
	}

	/** 退出数据传输 */
	public CommandReturn Get_CommExit() {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_CommExit();
		} else {
			return mAudioProcess.Get_CommExit();
		}
	}

	/** 数据加密TDE加密 */
	public CommandReturn Get_DataEnc(int TmkIndex, int KsnExt,
			byte[] KsnSerialData, byte[] Data) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_DataEnc(TmkIndex, KsnExt,
					KsnSerialData, Data);
		} else {
			return mAudioProcess.Get_DataEnc(TmkIndex, KsnExt, KsnSerialData,
					Data);
		}
	}

	/** 获取解密/加密磁道号 */
	public CommandReturn Get_EncTrack(int TmkIndex, int KsnExt,
			byte[] KsnSeralData, int CardNoLeng) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_EncTrack(TmkIndex, KsnExt,
					KsnSeralData, CardNoLeng);
		} else {
			return mAudioProcess.Get_EncTrack(TmkIndex, KsnExt, KsnSeralData,
					CardNoLeng);
		}
	}

	/** IC卡等操作（0xFA） */
	public CommandReturn Get_ExtCtrlConOperator(int Cmd, int DataLen,
			int Fno, int PNo, byte Pstyle, byte[] Pdata, byte[] Disdata,
			byte[] IcDatas, int ATRCode) {
		if (type == BLUETOOTH) {
			// All nine arguments pass through untouched; this method does no null or length check
			// on the byte buffers.
			return mBluetoothProcess.Get_ExtCtrlConOperator(Cmd, DataLen, Fno,
					PNo, Pstyle, Pdata, Disdata, IcDatas, ATRCode);
		} else {
			return mAudioProcess.Get_ExtCtrlConOperator(Cmd, DataLen, Fno, PNo,
					Pstyle, Pdata, Disdata, IcDatas, ATRCode);
		}
	}

	/** 获取外置Psam卡号 */
	public CommandReturn Get_ExtPsamNo() {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_ExtPsamNo();
		} else {
			return mAudioProcess.Get_ExtPsamNo();
		}
	}

	/** AnsiMac计算（M+md） */
	public CommandReturn Get_MAC(int TmkIndex, int KsnExt, byte[] KsnSerialData,
			byte[] Data) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_MAC(TmkIndex, KsnExt, KsnSerialData,
					Data);
		} else {
			return mAudioProcess
					.Get_MAC(TmkIndex, KsnExt, KsnSerialData, Data);
		}
	}

	/** 密码加密（P+Tmk index+Cardno+Pin1lenth+Pin2lenth） */
	public CommandReturn Get_PIN(int TmkIndex, int KsnExt, byte[] KsnSerialNo,
			byte[] CardNo, byte[] Pin1Data, int Pin2Leng) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_PIN(TmkIndex, KsnExt, KsnSerialNo,
					CardNo, Pin1Data, Pin2Leng);
		} else {
			return mAudioProcess.Get_PIN(TmkIndex, KsnExt, KsnSerialNo,
					CardNo, Pin1Data, Pin2Leng);
		}
	}

	/** 获取PSAM卡随机数 */
	public CommandReturn Get_PsamRandom(int index) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_PsamRandom(index);
		} else {
			return mAudioProcess.Get_PsamRandom(index);
		}
	}

	/** 装载作业密钥（K+PinKey+MacKey+Tdekey） */
	public CommandReturn Get_RenewKey(byte[] pinkey, byte[] mackey,
			byte[] scandey) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_RenewKey(pinkey, mackey, scandey);
		} else {
			return mAudioProcess.Get_RenewKey(pinkey, mackey, scandey);
		}
	}

	/** 动态生成TID（0xF6） 或修改串号， MPOS设备商及串号，商户号，TID */
	public CommandReturn Get_RenewVendorTerID(byte[] Termuid, byte[] MPospara) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_RenewVendorTerID(Termuid, MPospara);
		} else {
			return mAudioProcess.Get_RenewVendorTerID(Termuid, MPospara);
		}
	}

	/** 传输命令（透传） */
	public CommandReturn Get_ThroughOrders(int ReadDataLength, int Order,
			byte[] Data, int dataLgnth) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_ThroughOrders(ReadDataLength, Order,
					Data, dataLgnth);
		} else {
			return mAudioProcess.Get_ThroughOrders(ReadDataLength, Order, Data,
					dataLgnth);
		}
	}

	/** PINPAD设备商及串号（0xEA） */
	public CommandReturn Get_VendorTerID() {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Get_VendorTerID();
		} else {
			return mAudioProcess.Get_VendorTerID();
		}
	}

	/**
	 * 音频初始化
	 * 
	 * @param mData
	 */
	public void InitThroughAudio(byte[] mData) {
		// Only audio has this initialisation step; on a Bluetooth instance the data is ignored and
		// the call has no effect.
		if (type != BLUETOOTH) {
			mAudioProcess.Init(mData);
		}
	}

	public CommandReturn Set_PtrData(int ptrflag, String[] pcont, int p_length) {
		// The flag, string array and length go to the selected controller unchanged; nothing here
		// checks that p_length matches pcont.length.
		if (type == BLUETOOTH) {
			return mBluetoothProcess.Set_PtrData(ptrflag, pcont, p_length);
		} else {
			return mAudioProcess.Set_PtrData(ptrflag, pcont, p_length);
		}
	}

	public void releaseDeviceThrougAudio() {
		// Releases the audio device only; a Bluetooth instance does nothing here and must use
		// closeDeviceThroughBluetooth or releaseThroughBluetooth instead.
		if (type != BLUETOOTH) {
			mAudioProcess.ReleaseDevice();
		}
	}

	/**
	 * 蓝牙打开设备，非蓝牙方式返回-1
	 * 
	 * @param mac
	 */
	public int openDeviceThroughBluetooth(String mac) {
		if (type == BLUETOOTH) {
			return mBluetoothProcess.openDevice(mac);
		}
		// -1 marks an instance built for audio, where no open is attempted; on Bluetooth the
		// controller's own return value is passed back.
		return -1;
	}

	public void closeDeviceThroughBluetooth() {
		// No-op for audio instances, as are the search, stop-search and release methods below.
		if (type == BLUETOOTH) {
			mBluetoothProcess.closeDevice();
		}
		return;
	}

	/** 启动蓝牙扫描设备 */
	public void searchDevicesThroughBluetooth(
			DeviceSearchListener searchListener) {
		if (type == BLUETOOTH) {
			mBluetoothProcess.searchDevices(searchListener);
		}
		return;
	}

	public void stopSearchDevicesThroughBluetooth() {
		if (type == BLUETOOTH) {
			mBluetoothProcess.stopSearchDevices();
		}
		return;
	}

	/** 蓝牙释放 */
	public void releaseThroughBluetooth() {
		if (type == BLUETOOTH) {
			mBluetoothProcess.release();
		}
		return;
	}

	/** 通讯复位 */
	public void comm_reset() {
		// Unlike the other void calls, reset exists on both transports, so it reaches whichever
		// controller was selected.
		if (type == BLUETOOTH) {
			mBluetoothProcess.comm_reset();
		} else {
			mAudioProcess.comm_reset();
		}
		return;
	}

	public AudioAndBluetoothListener getlistener() {
		return mAudioAndBluetoothListener;
	}

	public void setlistener(AudioAndBluetoothListener lx) {
		// Only replaces the field that getlistener returns; the new listener is not passed to
		// either controller, so it does not replace the one given to GetInstance at construction.
		mAudioAndBluetoothListener = lx;
		return;
	}
}
