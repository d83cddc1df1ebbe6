package com.norlemex.manager;

import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;

/**
 * 设备调用管理器接口
 */
public interface IDeviceManager {

	/**
	 * 切换设备类型
	 * 
	 * @param type
	 *            设备类型
	 */
	void changeDevType(int type);

	/**
	 * 扫描设备
	 * 
	 * @param timeout
	 *            超时时间
	 */
	void searchDevice(int timeout);

	/**
	 * 连接到设备
	 * 
	 * @param info
	 *            设备信息
	 */
	void connectDevice(DevInfo info);

	/**
	 * 启动交易
	 * 
	 * @param timeout
	 *            超时时间
	 * @param amount
	 *            金额
	 */
	void startTrade(int timeout, String amount);

	/**
	 * 启动交易
	 * 
	 * @param timeout
	 *            超时时间
	 * @param amount
	 *            金额
	 * @param cardMode
	 *            交易可读取的卡方式
	 */
	void startTrade(int timeout, String amount, int cardMode);

	/**
	 * 断开设备连接
	 */
	void disconnect();

	/**
	 * 中断操作
	 */
	void interrupt();

	/**
	 * 计算mac
	 * 
	 * @param data
	 *            原始报文
	 */
	void calculateMac(String data);

	/**
	 * 显示文本
	 * 
	 * @param text
	 *            文本
	 * @param delay
	 *            显示时间
	 */
	void showText(String text, int delay);

	/**
	 * PBOC结束
	 */
	void finalPBOC();

	/**
	 * ICC传送数据
	 * 
	 * @param result
	 *            交易结果代码
	 * @param data
	 *            需要写入的TLV格式数据
	 */
	void onLineICProcess(String result, String data);

	/**
	 * 停止查询设备
	 */
	void stopSearchDevice();

	/**
	 * 注册通知接口
	 * 
	 * @param listener
	 *            通知接口
	 */
	void register(NotifyListener listener);

	/**
	 * 取消通知接口
	 * 
	 * @param listener
	 *            通知接口
	 */
	void unRegister(NotifyListener listener);

	/**
	 * 判断状态
	 */
	boolean isCurrentStateOf(int stateMask);

	/**
	 * 获取操作设备ksn
	 */
	String getCurrKsn();

	/**
	 * 重新签到
	 * 
	 * @param pinKey
	 *            签到密钥
	 */
	void reSignIn(String pinKey, String[] aids, String[] rids);

	/**
	 * 进行app层的输入密码流程,仅在收到onAppLayerInputPin后调用
	 */
	void setPassword(CardInfo cardInfo);

	/**
	 * 取消输入密码，仅在收到onAppLayerInputPin后调用
	 */
	void inputPasswordFail();
}
