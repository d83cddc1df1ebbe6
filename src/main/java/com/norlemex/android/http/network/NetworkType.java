package com.norlemex.android.http.network;

/**
 * Compared by identity in the receiver. NONE also covers connected types other than Wi-Fi and
 * mobile.
 */
public enum NetworkType {
    NETWORK_NONE, // 当前没有网络连接
    NETWORK_MOBILE, // 当前使用手机流量
    NETWORK_WIFI // 当前使用WiFi
}
