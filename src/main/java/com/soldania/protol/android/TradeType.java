/*
 * Two-value choice that ReturnData records through setTradeTye, marking a trade as online or
 * offline.
 */
package com.soldania.protol.android;

public enum TradeType {
    ONLINE_TRADE,
    OFFLINE_TRADE
}
