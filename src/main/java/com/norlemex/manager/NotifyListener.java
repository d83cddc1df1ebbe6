package com.norlemex.manager;

import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;

import java.util.Map;

/**
 * 状态机执行信息通知接口
 */
public interface NotifyListener {
	/**
	 * Each state is a distinct single bit so states can be OR-ed into masks for isCurrentStateOf.
	 * Values: UNCONNECT 1, SEARCHING 2, CONNECTING 4, IDLE 8, DISCONNECTING 16, WORKING 32.
	 */
	final class State {
		public static final int UNCONNECT = 1 << 0;// 已断开
		public static final int SEARCHING = 1 << 1;// 搜索中
		public static final int CONNECTING = 1 << 2;// 连接中
		public static final int IDLE = 1 << 3;// 等待
		public static final int DISCONNECTING = 1 << 4;// 断开中
		public static final int WORKING = 1 << 5;// 工作中

		/**
		 * Equals 2 | 4 | 16 = 22. This covers the states where a search, connect or disconnect is
		 * still in progress.
		 */
		public static final int MASK_BUSY_CONNECTING = SEARCHING | CONNECTING | DISCONNECTING;
		/**
		 * Equals 8 | 32 = 40. Both idle and working count as connected.
		 */
		public static final int MASK_CONNECTED = IDLE | WORKING;

		/**
		 * Expects a single state, not a mask. A combined value such as MASK_CONNECTED (40), zero,
		 * or any unlisted number matches no case and returns the initial error text.
		 */
		public static String toString(int state) {
			String stateString = "位置状态：错误";
			switch (state) {
			case UNCONNECT:
				stateString = "已断开";
				break;

			case SEARCHING:
				stateString = "扫描中";
				break;

			case CONNECTING:
				stateString = "连接中";
				break;

			case IDLE:
				stateString = "已闲置";
				break;

			case DISCONNECTING:
				stateString = "断开中";
				break;

			case WORKING:
				stateString = "工作中";
				break;

			}
			return stateString;
		}

	}

	/**
	 * 查询到设备
	 *
	 * @param devInfos
	 *            设备集合
	 */
	void onFindDevice(Map<String, DevInfo> devInfos);

	/**
	 * 查询设备超时
	 */
	void onSearchTimeout();

	/**
	 * 查询设备启动失败
	 */
	void onSearchStartFailure();

	/**
	 * 连接设备成功
	 * 
	 * @param info
	 *            连接的设备信息
	 */
	void onConnectDevSuccess(DevInfo info);

	/**
	 * 连接设备失败
	 * 
	 * @param info
	 *            连接的设备信息
	 */
	void onConnectDevFail(DevInfo info);

	/**
	 * 断开设备成功
	 */
	void onDisconnectSuccess();

	/**
	 * 等待读卡成功
	 *
	 * @param type
	 *            读卡类型
	 */
	void onWaitingCardSuccess(int type);

	/**
	 * 刷芯片卡成功
	 * 
	 * @param cardInfo
	 *            包含卡类型，卡序列号，二/三磁道数据
	 */
	void onReadIcDataSuccess(CardInfo cardInfo);

	/**
	 * 刷非接触IC卡或NFC成功
	 *
	 * @param cardInfo
	 *            包含卡类型，卡序列号，二/三磁道数据
	 */
	void onReadNFCDataSuccess(CardInfo cardInfo);

	/**
	 * 用户取消成功
	 */
	void userCancelSuccess();

	/**
	 * 用户取消失败
	 */
	void userCancelFail();

	/**
	 * 取密文成功
	 * 
	 * @param os
	 *            卡信息
	 */
	void onReadCipherDataSuccess(CardInfo os);

	/**
	 * 返回PBOC终止事件旁路处理
	 */
	void bypassedEvent();

	/**
	 * 写入密钥成功
	 * 
	 * @param keyKsn
	 *            密钥KSN
	 */
	void onWriteWorkKeySuccess(String keyKsn);

	/**
	 * 写入密钥失败
	 */
	void onWriteWorkKeyFail();

	/**
	 * 写入RID成功
	 * 
	 * @param data
	 *            rid报文
	 */
	void onWriteRidSuccess(String data);

	/**
	 * 写入APPID成功
	 * 
	 * @param selectId
	 *            当前显示APPID
	 */
	void onWriteAidSuccess(String selectId);

	/**
	 * 写入AidRid流程成功
	 */
	void onWriteAidRidSuccess(DevInfo deviInfo);

	/**
	 * 写入AidRid流程失败
	 */
	void onWriteAidRidFail();

	/**
	 * 中断写入AidRid成功
	 */
	void writeAidRidInterruptSuccess();

	/**
	 * 正在读芯片卡
	 */
	void onReadingICCardForV1();

	/**
	 * 读卡失败
	 */
	void onWaitingCardFail(CardInfo... userPassword);

	/**
	 * 当前状态改变
	 */
	void onChangeState(int oldState, int newState);

	/**
	 * 蓝牙断开事件
	 */
	void onClosedBtooth();

	/**
	 * 交易认证失败
	 */
	void onTradeFail();

	/**
	 * PBOC工作完成成功
	 */
	void onPBOCSuccess(NotifyPBOCData notifyPBOCData);

	/**
	 * PBOC工作完成失败
	 */
	void onPBOCFail();

	/**
	 * 计算Mac成功
	 * 
	 * @param mac
	 *            计算出的mac值
	 */
	void onCalculateMacSuccess(String mac);

	/**
	 * 计算Mac失败
	 */
	void onCalculateMacFail();

	/**
	 * 交易超时
	 */
	void onTradeTimeout();

	/**
	 * 返回设备插入事件
	 */
	void onDevPlugged();

	/**
	 * 错误信息
	 */
	void onErrorMsg(String msg);

	/**
	 * 丢失连接
	 */
	void onLoseConntect();

	/**
	 * 未选中设备
	 */
	void onDeviceNotSelected();

	/**
	 * 正在连接设备
	 */
	void onConnecting(DevInfo devInfo);

	/**
	 * 请求用户输入pin
	 * 
	 * @param cardInfo
	 *            卡信息
	 * @param amount
	 *            交易金额
	 */
	void onAppLayerInputPin(CardInfo cardInfo, String amount);

	/**
	 * 请求用户输入pin超时，未在指定时间内输入密码
	 */
	void onAppLayerInputPinTimeout();
}
