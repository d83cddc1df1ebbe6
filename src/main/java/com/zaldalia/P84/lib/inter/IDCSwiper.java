package com.zaldalia.P84.lib.inter;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

public interface IDCSwiper {

	/**
	 * <p>
	 * Description：用于判断是否已连接蓝牙设备
	 * </p>
	 * 
	 * @return true :表示已连接 , false:表示未连接
	 */
	boolean isConnected();

	/**
	 * <p>
	 * Description：初始化监听器
	 * </p>
	 * 
	 * @param swiperControllerListener
	 *            :监听器
	 */
	void setM_swiperControllerListener(
			DCSwiperControllerListener swiperControllerListener);

	/**
	 * <p>
	 * Description：开始蓝牙扫描
	 * </p>
	 * 
	 * @param deviceNames
	 *            :蓝牙名称 格式String [] {}数组类型
	 * @param timeout
	 *            ：超时时间
	 */

	void startScan(String[] deviceNames, long timeout);

	/**
	 * <p>
	 * Description：停止蓝牙扫描
	 * </p>
	 */
	void stopScan();

	/**
	 * <p>
	 * Description：连接蓝牙设备
	 * </p>
	 * 
	 * @param address
	 *            :MAC地址
	 * @param connectTimeout
	 *            :超时时间
	 */
	void connectDevice(String address, long connectTimeout);

	/**
	 * <p>
	 * Description：断开蓝牙连接
	 * </p>
	 */
	void disconnectDevice();

	/**
	 * <p>
	 * Description：重置控制器
	 * </p>
	 */
	void resetSwiperController();

	/**
	 * <p>
	 * Description：获取连接设备
	 * </p>
	 */
	DcBleDevice getConnectDevice();

	void setSwiperParameters(int paramCode, Object value);

	/**
	 * <p>
	 * Description：开始刷卡事务
	 * </p>
	 * 
	 * @param option
	 * @param timeout
	 *            :超时时间
	 */
	void startSwiper(String option, long timeout);

	/**
	 * <p>
	 * Description：停止刷卡事务
	 * </p>
	 */
	void cancelTrans();

	/**
	 * <p>
	 * Description：获取设备电量
	 * </p>
	 */
	int getBatteryStatus();

	/**
	 * <p>
	 * Description：获取SDK版本号
	 * </p>
	 */
	String getSDKVersion();

	/**
	 * <p>
	 * Description: 加密密码
	 * </p>
	 * 
	 * @param value
	 */
	String encryptPin(String value);

	/**
	 * <p>
	 * Description：获取设备信息
	 * </p>
	 */
	void getDeviceInfo();

	/**
	 * <p>
	 * Description: 计算MAC(MAC 校验)
	 * </p>
	 * 
	 * @param value
	 */
	String calcMac(String value);

	/**
	 * <p>
	 * Description：判断是否进行刷卡事务
	 * </p>
	 */
	boolean isTransfering();

	/**
	 * <p>
	 * Description：导入秘钥
	 * </p>
	 * 
	 * @param value
	 */
	boolean importMainKey(String value);

	/**
	 * <p>
	 * Description：导入工作秘钥
	 * </p>
	 * 
	 * @param mainKeyIndex
	 * @param encWorkKey
	 * @param encMacKey
	 */
	boolean importWorkingKey(byte[] mainKeyIndex, byte[] encWorkKey,
			byte[] encMacKey);

	/**
	 * <p>
	 * Description：获取PinBlock
	 * </p>
	 * 
	 * @param messageNo
	 */
	void getPinBlock(int messageNo);

	/**
	 * <p>
	 * Description：核查刷卡设备是否支持命令
	 * </p>
	 * 
	 * @param value
	 */

	void checkRefresh(IResult value);

	/**
	 * <p>
	 * Description：发送数据并等待应答
	 * </p>
	 * 
	 * @param result
	 */

	void sendData(IResult result);
}
