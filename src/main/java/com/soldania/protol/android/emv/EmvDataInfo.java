/*
 * Plain holder for EMV transaction data, each item stored as raw bytes in a public mutable field.
 * There is no validation, encoding or length check. Callers fill and read the fields directly.
 */
package com.soldania.protol.android.emv;

public class EmvDataInfo {
	/**
	 * Every array field stays null until assigned, so readers must check for null before using its
	 * length or contents.
	 */
	public byte[] dedicatedFileName;//专用文件名称，卡片的应用标识符 		---------1
	public byte[] appTransactionCounter;//应用交易计数器 				-/--------2
	public byte[] transactionSequenceCounter;//交易序列计数器 	  -/-------	3
	public byte[] terminalCountryCode;//终端国家代码			---/--------4
	public byte[] cardProductIdatification;//卡产品标识			---/--------5
	public byte[] interface_device_serial_number;//接口设备序列号  ---/----6
	public byte[] transactionDate;//交易日期				---------------7
	public byte[] unpredictableNumber;//不可预知数			-----------	8
	public byte[] applicationInterchangeProfile;//应用交互特征	-----------9
	public byte[] transactionCurrencyCode;//交易货币代码	----------------10
	public byte[] terminal_capabilities;//终端性能		-----------------11
	public byte[] CardholderVerficationMethod;//持卡人验证方法结果		----------------12
	public byte[] terminalType;//终端类型				----------------13
	public byte[] transactionType;//交易类型				----------------14
	public byte[] appVersionNumberTerminal;//应用版本号（终端）		-------15
	public byte[] amountAuthorisedNumeric;//授权金额(数字类型)			16
	public byte[] amountOtherNumeric;//其他金额(数字类型)				17
	public byte[] appCryptogram;// 应用密文
	/**
	 * This is a single byte rather than an array, so when it is unset it reads as 0 instead of
	 * null.
	 */
	public byte cryptogramInformationData;// 密文信息数据
	public byte[] issuerApplicationData;//发卡行应用数据
	public byte[] terminalVerificationResults;//终端验证结果
	public byte[] CvmRslt;//CVM结果
	public byte[] issuerAuthenticationData;//	发卡行认证数据
	public byte[] issuerScriptTemplate1;//发卡行脚本模板1
	public byte[] issuerScriptTemplate2;//发卡行脚本模板2
	public byte[] scriptExecuteRslt;//执行脚本的结果
}
