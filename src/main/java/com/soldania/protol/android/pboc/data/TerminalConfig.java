/*
 * Carries the terminal's EMV configuration as ten public String fields with no methods, so values
 * are read and assigned directly without any checks.
 */
package com.soldania.protol.android.pboc.data;

//终端EMV配置参数
public class TerminalConfig {
    public String pointOfServiceEntryMode; // 终端输入能力
    public String terminalCapabilities; // 终端属性
    public String additionalTerminalCapabilities; // 附加终端属性
    public String interfaceDeviceSerialNumber; // 接口设备序列号
    public String terminalCountryCode; // 终端国家代码
    public String trmnlICSConfig; // 终端的IC卡读卡器特性
    public String aidPartlyMatchSupported; // 终端是否支持AID部分选择特性
    public String transactionCurrencyCode; // 交易货币代码
    public String transactionCurrencyExp; // 交易货币指数
    public String terminalType; // 终端类型
}
