package com.soldania.protol.android;

/**
 * @class ：CommandStateChangedListener
 * @description：指令回调监听
 */
public interface CommandStateChangedListener {

	/** 无应答 */
	void OnNoAck();

	/** 超时 */
	void OnTimeout();

	/** 读头未插入 */
	void OnConnectErr();

	/** 设备插入 */
	void OnDevicePlug();

	/** 等待输入密码 */
	void OnWaitingPin();

	/** 等待刷卡 */
	void OnWaitingcard();

	/**会话密钥需要更新 */
	void OnKeyError();

	/** 设备在位 */
	void OnDevicePresent();

	/** 设备不在位 */
	void OnDeviceUnPresent();

	/** 设备被拔出 */
	void OnDeviceUnPlug();

	/** 等待操作 */
	void OnWaitingOper();

	/** 打印中--------- */
	void OnPrinting();

	/** CRC校验错误 */
	void OnCheckCRCErr();

	/** 错误信息 */
	void onError(int recvCode, String message);

	void onGetKsn(String ksn);

	void onGetCardNo(String cardNo);

	/** ic卡返回结果 */
	void onICWaitingOper();

	/** 等待操作 */
	void onWaitingOper();
}
