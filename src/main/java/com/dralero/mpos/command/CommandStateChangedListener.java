package com.dralero.mpos.command;

import com.dralero.mpos.model.CardInfo;

/**
 * 命令状态变化时，通过此监听器通知
 */
public interface CommandStateChangedListener {
	/**
	 * 蓝牙状态变化 int
	 */
	void onStateChange(int flag);

	/**
	 * 发生错误 int error string des
	 */
	void onError(int errocode, String errorinfo);

	/**
	 * 断开设备
	 */
	void onDisConnectWithDevice();

	/**
	 * 连接失败
	 */
	void onConnectErr();

	/**
	 * 连接成功
	 */
	void onConnectSuccess();

	/**
	 * 等待插卡
	 */
	void onWaitingcard();

	/**
	 * ic插卡
	 */
	void onIcinsert();

	/**
	 * Called when a contactless card is detected. It is one of the card-detection events, together
	 * with onWaitingcard and onIcinsert.
	 */
	void onNFCinsert();//非接


	/**
	 * 获取ksn
	 */
	void onGetKsn(String str);

	/**
	 * 密码输入状态
	 */
	void onPinEnterDetected(int flag);

	/**
	 * IC后输入Pin回调
	 */
	void onICAfterInputPin();

	/**
	 * 刷卡结束
	 */
	void onReadCard(CardInfo inputPinBean);


	/**
	 * 再次刷卡回调
	 */
	void onAgainSwiper();

	/**
	 * 设置主密钥回调
	 */
	void isSetMkey(int flag);


	/**
	 * 更新工作密钥完成时的回调通知 flag==0为设置工作密钥成功
	 */
	void onDidUpdateKey(int flag);
	
	
	/**
	 * 停止刷卡
	 */
	void onCancleStatEmvSwiper();

	/**
	 * 超时
	 */
	void onTimeout();
	
}
