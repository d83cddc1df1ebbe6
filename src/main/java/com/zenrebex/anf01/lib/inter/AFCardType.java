package com.zenrebex.anf01.lib.inter;

/**
 * 卡片类型；ordinal() 作为卡类型下发给设备，顺序不可改
 */
public enum AFCardType {
	MAGNETIC_CARD,
	IC_CARD,
	RF_CARD,
	COMPOSITE_CARD
}
