package com.soldania.protol.android;

/**
 * @class ：CommunicationListener
 * @description：通信相关监听结果
 */
public interface CommunicationListener {
	/**
	 * 错误信息
	 * 
	 * @param Code
	 * @param message
	 */
	public void onError(int Code, String message);
	/** 请插卡 */
	public void onWaitingcard();
	/** 超时 */
	public void onTimeout();
	
	/**上传脱机交易记录*/
	public default void onUploadOfflineTradeRecord(int Code, String message) {}
	/**执行交易*/
	public void onWaitingOper();
	/**刷卡*/
	public default void onNfcSwipingcard() {}
	/**IC等待操作*/
	public void onICWaitingOper();
	/**输入PIN*/
	public void onWaitingPin();
	/**交易结束-拔卡*/
	public default void onRemoveCard(int Code, String message) {}
	/** IC卡交易记录 */
	default void onQueryIcRecord(int Code, String message) {}
	/** 信息提示 */
	void onShowMessage(String msgString);
}
