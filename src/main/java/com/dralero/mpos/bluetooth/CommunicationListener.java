package com.dralero.mpos.bluetooth;

import com.dralero.mpos.model.CardInfo;

/**
 * 设备通信回调 上层应用通过实现该接口接收设备处理信息
 * 
 */
public interface CommunicationListener {

	/**
	 * 蓝牙状态改变
	 * 
	 * @param state
	 *            , BluetoothState
	 */
	public void onStateChange(int state);

	/**
	 * IC卡插入
	 */
	public void onIcinsert();

	/**
	 * 非接卡插入
	 */
	public void onNFCinsert();

	/**
	 * 读取刷卡到的卡信息(无联网请求) not null if HAS card inserted
	 * 
	 * @param cardInfo
	 */
	public void onReadCard(CardInfo cardInfo);

	/**
	 * 读取卡号和卡有效期返回
	 * 
	 * @param panArray
	 *            accNo 银行卡号，
	 * 
	 */
	public void onGetCardNoExpiryDate(String panArray, String expiryDate9F24);

	/**
	 * 读取卡号和卡有效期返回
	 * 
	 * @param panArray
	 *            accNo 银行卡号，
	 * 
	 */

	public void onGetCardNoExpiryDate(String panArray, String expiryDate9F24,
			String track);

	/**
	 * 当处于 input pin 和ic数据交互状态时，用户撤卡，返回此回调
	 */
	public void onCancleStatEmvSwiper();

	/**
	 * 降级回调
	 */
	public void onAgainSwiper();

	/**
	 * 读KSN, SN, Ver
	 * 
	 * @param ksn
	 *            KSN
	 * @param sn
	 *            SDK内部直接返回SN
	 * @param Pwr
	 *            0x00表示没电，0xFF表示电量充足
	 */
	public void onGetKsn(String ksn, String sn, String Pwr);

	/**
	 * 用户按下设置按钮
	 */
	public void onInputPin(CardInfo cardInfo);

	/**
	 * 用户按下任意数字键时通知
	 * 
	 * @param digit
	 *            按下的次数
	 */
	public void onPinEnterDetected(int digit);

	/**
	 * 计算MAC 返回
	 */
	public void onCalculateMac(byte[] mac);

	/**
	 * 通知用户取卡
	 */
	public void onDisplay(int codeType);

	/**
	 * 等待卡
	 */
	public void onWaitingcard();

	/**
	 * 超时设置
	 * 
	 * @param time
	 */
	public void onTimeout(int time);

	/*
	 * 更新密钥结果
	 */
	public void onDidUpdateKey(int result);

	/*
	 * 配对结果 0x01成功 ； ox00 失败
	 */
	public void pairResult(int resultCode);

	/* 是否下载主密钥 成功 00,失败01 */
	public void isSetMkey(int i);

	/**
	 * 错误通知
	 * 
	 * @param errCode
	 * @param errMsg
	 */
	public void OnError(int errCode, String errMsg);

	/**
	 * 连接错误
	 */
	public void onConnectErr();

	/**
	 * 连接成功
	 */
	public void onConnectSuccess();

	/**
	 * Qpboc专用，on other data tag 9F26,9F10, 9F37 回调此函数
	 */
	public void onCallbackPBOCData(String data);

	/**
	 * Qpboc专用，结束emv流程
	 */
	public void onEndPBOCSucceeded();

	/**
	 * Qpboc专用，onicAfterNputPin 在用户输入pin完成后回调
	 */
	public void onICAfterInputPin();
}
