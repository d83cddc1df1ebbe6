package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

import java.util.List;
import java.util.Map;

public interface AFSwiperControllerListener {
	/**
	 * Description：开始扫描蓝牙设备
	 */
	public void onDeviceScanning();

	/**
	 * Description：结束扫描蓝牙设备
	 */
	public void onDeviceScanStopped();

	/**
	 * Description：返回扫描到的蓝牙列表
	 * @param code 0 成功，否则错误码
	 */
	public void onDeviceListRefresh(int code, List<AFBleDevice> deviceList);

	/**
	 * Description：设备连接成功
	 */
	public void onDeviceConnected();

	/**
	 * Description：设备连接失败
	 */
	public void onDeviceConnectedFailed(int code);

	/**
	 * Description：设备断开连接
	 * @param reason 1 应用主动断开，0 其他
	 */
	public void onDeviceDisconnected(int reason);

	/**
	 * Description：检查到有卡
	 */
	public void onDetectedCard(AFCardType cardType);

	/**
	 * Description：返回设备信息
	 */
	public void onReturnDeviceInfo(int code, Map<String, String> deviceInfo);

	/**
	 * Description：等待刷卡
	 */
	public void onWaitingForCardSwipe();

	/**
	 * Description：返回刷卡信息
	 */
	public void onReturnCardInfo(int code, Map<String, String> cardInfo);

	/**
	 * Description：需要插入IC卡
	 */
	public void onNeedInsertICCard();

	/**
	 * Description：IC卡二次授权结果
	 */
	public void onPBOCTwo(int code, String result);

	/**
	 * Description：返回PinBlock
	 */
	public void onReturnPinBlock(int code, Map<String, String> pinBlock);
}
