/*
 * Answers two questions from system services: which kind of network is active, and whether the
 * WiFi currently joined is protected by a key. getNetworkType maps the active, connected network
 * to WIFI or MOBILE. isWifiPasswordRequired finds the saved configuration whose SSID and network
 * id match the current connection, then reads the key management bits of that match.
 */
package com.norlemex.android.http.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.norlemex.android.util.NorlemexLog;

import java.util.List;

/**
 * 用于判断网络状态的工具类
 */
public class NetworkUtil {

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager conMan =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none, as does any connected type
        // other than WiFi or mobile.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.NETWORK_WIFI;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.NETWORK_MOBILE;
            }
        }
        return NetworkType.NETWORK_NONE;
    }

    /**
     * 返回当前wifi是否需要输入密码
     */
    public static boolean isWifiPasswordRequired(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            NorlemexLog.info("wjl", "当前wifi详细信息" + wifiInfo.toString());
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // WifiInfo usually returns the SSID wrapped in double quotes, which are stripped below
            // so it can be compared with the saved configurations.
            String SSID = wifiInfo.getSSID();
            // Requiring more than two characters keeps a quoted one-letter name: three characters
            // with the quotes, one after stripping.
            if (SSID != null && SSID.length() > 2) {
                if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
                    SSID = SSID.substring(1, SSID.length() - 1);
                }
                if (configuredNetworks != null && configuredNetworks.size() > 0) {
                    for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                        if (wifiConfiguration == null) {
                            continue;
                        }
                        /*status==0代表正在连接的wifi*/
                        if (wifiConfiguration.status == 0) {
                            // Stays null for a configuration with an empty SSID;
                            // equalsIgnoreCase(null) is then false, so such an entry never
                            // matches.
                            String tempSSID = null;
                            if (!TextUtils.isEmpty(wifiConfiguration.SSID)) {
                                tempSSID = wifiConfiguration.SSID;

                                if (wifiConfiguration.SSID.startsWith("\"") && wifiConfiguration.SSID.endsWith("\"")) {
                                    tempSSID = wifiConfiguration.SSID.substring(1, wifiConfiguration.SSID.length() - 1);
                                }
                            }
                            /*当前的ssid相同和正在连接的id相同*/
                            if (SSID.equalsIgnoreCase(tempSSID) && wifiInfo.getNetworkId() == wifiConfiguration.networkId) {
                                // Bit 0 of allowedKeyManagement is WifiConfiguration.KeyMgmt.NONE,
                                // set for open networks. A set bit therefore returns false (no
                                // password needed) and a clear bit returns true.
                                boolean needpass = wifiConfiguration.allowedKeyManagement.get(0);
                                NorlemexLog.info("wjl", "wifi需要密码不：" + !needpass);
                                return !needpass;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        // When no saved configuration matches, or the SSID is missing or too short, the answer
        // defaults to true.
        NorlemexLog.error("wjl", "当前wifi需要密码");
        return true;
    }

}
