/*
 * Gives a single shared IDCSwiper that forwards nearly every call to one CDCSwipeController built
 * from the first Context passed in. The constructor hands the controller an inner listener whose
 * callbacks write each scan, connection and card event to the log, and two of them also reset the
 * type fields. resetSwiperController resets the controller and clears the stored instance, so the
 * next getInstance call builds a new wrapper and controller. getSDKVersion is answered from Global
 * rather than from the controller.
 */
package com.zaldalia.P84.lib.inter;

import android.content.Context;
import android.util.Log;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.util.Global;

import java.util.List;
import java.util.Map;

public class DCSwiper implements IDCSwiper {

	/**
	 * Created once per DCSwiper instance in the constructor; every device call goes through it.
	 */
	private CDCSwipeController controller;// 控制器

	public static final String TAG = "DCSwiper";

	/* 单例方法实现实例化 */
	private static IDCSwiper dcSwiper = null;

	private DCSwiper(Context context) {
		// The controller must exist before the listener is registered on the next line, because
		// that call forwards to it.
		controller = new CDCSwipeController(context);
		/* 设置监听器 */
		setM_swiperControllerListener(new MyControllerListener());
	}

	public static IDCSwiper getInstance(Context context) {
		// While an instance exists, the Context from later calls is ignored; only after a reset
		// does a new Context reach a new controller.
		if (dcSwiper == null) {
			dcSwiper = new DCSwiper(context);
		}
		return dcSwiper;
	}

	/**
	 * Description：用于判断是否已连接蓝牙设备
	 * 
	 * @return true :表示已连接 , false:表示未连接
	 */
	@Override
	public boolean isConnected() {

		return controller.isConnected();
	}

	/**
	 * Description：初始化监听器
	 * 
	 * @param swiperControllerListener
	 *            :监听器
	 */
	@Override
	public void setM_swiperControllerListener(
			DCSwiperControllerListener swiperControllerListener) {
		controller.setM_swiperControllerListener(swiperControllerListener);
	}

	/**
	 * Description：开始蓝牙扫描
	 * 
	 * @param deviceNames
	 *            :蓝牙名称 格式String [] {}数组类型
	 * @param timeout
	 *            ：超时时间
	 */
	@Override
	public void startScan(String[] deviceNames, long timeout) {
		controller.startScan(deviceNames, timeout);

	}

	/**
	 * Description：停止蓝牙扫描
	 */
	@Override
	public void stopScan() {
		controller.stopScan();
	}

	/**
	 * Description：连接蓝牙设备
	 * 
	 * @param address
	 *            :MAC地址
	 * @param connectTimeout
	 *            :超时时间
	 */
	@Override
	public void connectDevice(String address, long connectTimeout) {
		controller.connectDevice(address, connectTimeout);
	}

	/**
	 * Description：断开蓝牙连接
	 */
	@Override
	public void disconnectDevice() {
		controller.disconnectDevice();
	}

	/**
	 * Description：重置控制器
	 */
	@Override
	public void resetSwiperController() {
		controller.resetSwiperController();
		// Clearing the static field makes the next getInstance build a fresh object, while
		// references callers already hold still point to this one and its reset controller.
		dcSwiper = null;
	}

	int BLindex = 0;
	/**
	 * type and interruptType start at 2, and the listener sets them back to 2 on disconnect and on
	 * a failed connection respectively.
	 */
	private int type = 2;
	private int interruptType = 2;
	private long timeout = 30;

	/**
	 * Default listener installed by the constructor; each callback only logs, so an app that needs
	 * the events passes its own listener through setM_swiperControllerListener.
	 */
	class MyControllerListener implements DCSwiperControllerListener {
		@Override
		public void onDeviceScanning() {
			Log.d(TAG, "onDeviceScanning....开始扫描");

		}

		@Override
		public void onDeviceScanStopped() {
			Log.d(TAG, "onDeviceScanStopped....扫描结束");
		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> deviceList) {
			Log.d(TAG, "onDeviceListRefresh....返回蓝牙列表");
		}

		@Override
		public void onDeviceConnected() {
			Log.d(TAG, "onDeviceConnected....设备连接成功");

		}

		@Override
		public void onDeviceConnectedFailed() {
			Log.d(TAG, "onDeviceConnectedFailed....设备连接失败");
			interruptType = 2;
		}

		@Override
		public void onDeviceDisconnected() {
			Log.d(TAG, "onDeviceDisconnected....设备断开连接");
			type = 2;
		}

		@Override
		public void onWaitingForDevice(int timeout) {
			Log.d(TAG, "onWaitingForDevice....");
		}

		@Override
		public void onReturnDeviceInfo(Map<String, String> deviceInfo) {
			Log.d(TAG, "onReturnDeviceInfo....");
		}

		@Override
		public void onWaitingForCardSwipe() {
			Log.d(TAG, "onWaitingForCardSwipe....");
		}

		@Override
		public void onTimeout() {
			Log.d(TAG, "onTimeout....");
		}

		@Override
		public void onError(int error) {
			// The numeric error code is appended to the log text as is.
			Log.d(TAG, "onError...." + error);
		}

		@Override
		public void onReturnCardInfo(Map<String, String> cardInfo) {
			Log.d(TAG, "onReturnCardInfo....");
		}

		@Override
		public void onNeedInsertICCard() {
			Log.d(TAG, "onNeedInsertICCard....");
		}

		@Override
		public void onDetectedCard() {
			Log.d(TAG, "onDetectedCard....");

		}

		@Override
		public void onReturnPinBlock(String pinBlock) {
			Log.d(TAG, "onReturnPinBlock....");
		}

		@Override
		public void onPressCancelKey() {
			Log.d(TAG, "onPressCancleKey....");
		}

	}

	@Override
	public void setSwiperParameters(int paramCode, Object value) {
		controller.setSwiperParameters(paramCode, value);
	}

	/**
	 * Description：开始刷卡事务
	 * 
	 * @param option
	 * @param timeout
	 *            :超时时间
	 */
	@Override
	public void startSwiper(String option, long timeout) {
		// From this entry point the controller's third argument is always 0.
		controller.startSwiper(option, timeout, 0);

	}

	@Override
	public void cancelTrans() {

	}

	@Override
	public int getBatteryStatus() {
		return controller.getBatteryStatus();

	}

	@Override
	public String getSDKVersion() {

		return Global.getSDVersion();
	}

	@Override
	public String encryptPin(String value) {

		return controller.encryptPin(value);
	}

	@Override
	public void getDeviceInfo() {
		controller.getDeviceInfo();

	}

	@Override
	public String calcMac(String value) {
		return value;
	}

	@Override
	public boolean isTransfering() {
		return controller.isTransfering();
	}

	@Override
	public boolean importMainKey(String key) {

		return controller.importMainKey(key);
	}

	@Override
	public boolean importWorkingKey(byte[] mainKeyIndex, byte[] encWorkKey,
			byte[] encMacKey) {
		return false;
	}

	@Override
	public void getPinBlock(int type) {
		controller.getPinBlock(type);
	}

	@Override
	public DcBleDevice getConnectDevice() {
		return controller.getConnectDevice();
	}

	@Override
	public void checkRefresh(IResult result) {
		controller.checkRefresh(result);
	}

	/**
	 * Not declared in IDCSwiper, and getInstance returns that interface, so callers need a
	 * DCSwiper reference to reach it.
	 */
	public void check21(IResult result) {
		controller.check21(result);
	}

	@Override
	public void sendData(IResult result) {
		controller.sendData(result);

	}

}
