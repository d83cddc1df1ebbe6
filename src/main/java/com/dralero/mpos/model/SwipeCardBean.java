/*
 * Bundles the settings for one card read: a timeout, a transaction-type code, a card-channel code
 * and an amount string, with int constants listing the codes.
 */
package com.dralero.mpos.model;

public class SwipeCardBean {

	/** 此次为消费交易*/
	public static final int SWIPE_DEAL = 1;
	/** 此次为查询余额*/
	public static final int SWIPE_BALANCE = 2;
	
	/** 兼容磁条卡、IC卡*/
	public static final int MAGNETIC_IC_CARD = 1;
	/** 兼容非接触卡*/
	public static final int RF_CARD = 2;
	/** 兼容磁条卡、IC卡、非接触卡*/
	public static final int MAGNETIC_IC_CARD_RFCARD = 3;
	
	/**请刷卡（磁条、PBOC）等字样显示的索引 */
	public static final int MAGNETIC_CARD = 4;
	
	/**请插（非接）IC卡等字样显示的索引 */
	public static final int IC_CARD = 5;
	
	
	/** 交易金额*/
	public String amount="000000000000";
	/** 超时时间*/
	public long timeout;
	/** 交易种类*/
	public int supportPayType;
	
	/** 什么卡*/
	public int channelType;
	
	
	public String text;
	
	/**
	 * swipedType is stored in supportPayType. The amount argument replaces the twelve-zero default
	 * even when it is null, and text is left null.
	 */
	public SwipeCardBean(long timeOut, int swipedType, int channelType,
			String amount) {
		this.timeout = timeOut;
		this.supportPayType = swipedType;
		this.channelType = channelType;
		this.amount= amount;
	}
}
