package com.soldania.protol.android;

import com.soldania.protol.android.emv.EmvDataInfo;

import java.util.List;

/**
 * @class：CommandReturn
 * @description：指令返回数据实体类
 * 
 */
public class CommandReturn {
	/** 设备类型 */
	public int deviceType = -1;
	/** 蓝牙基本版本 */
	public byte[] btVersion;
	/** 蓝牙名称 */
	public byte[] btName;
	/** 蓝牙mac */
	public byte[] btMac;
	/** 蓝牙kek */
	public byte[] kek;
	/** ksn */
	public byte[] ksn;
	/** 名称 */
	public String name;
	/** 电池状态 */
	public byte batteryStatus;

	/** 返回版本 */
	public byte Return_Version;
	/** 命令操作返回结果 */
	public byte Return_Result = 1;
	/** 返回不同指令的其他数据 */
	public byte[] Return_RecvData;// 返回数据<不包含命令码和命令操作结果>

	/** 校验值(ansi mac) */
	public byte[] Return_CheckValue;
	/** psam号 */
	public byte[] Return_PSAMNo;
	/** psam卡随机数 */
	public byte[] Return_PSAMRandom;
	/** pin随机数 */
	public byte[] Return_PinRandom;
	/** 加密后的pin值 */
	public byte[] Return_PSAMPIN;
	/** 加密后的mac */
	public byte[] Return_PSAMMAC;
	/** 加密后的磁条卡3磁 */
	public byte[] Return_PSAMTrack;
	/** 设备商 */
	public byte[] Return_Vendor;
	/** 串号 */
	public byte[] Return_TerID;
	/** 加密卡号 */
	public byte[] Return_ENCCardNo;
	/** 字符串卡号 */
	public String cardNoStr;
	/** 字符串PSAM卡号 */
	public String psamNoStr;
	/** 字符串密文卡号 */
	public String snNoStr;
	/** 解密卡号 */
	public byte[] Return_DecCardNo;
	/** 磁道卡号 */
	public byte[] Return_CardNo;
	/** 磁道二磁 */
	public byte[] Return_Track2;
	/** 磁道三磁 */
	public byte[] Return_Track3;
	/** 银联2.1版本设备串号 */
	public byte[] Return_TerSerialNo;
	/** 设备串号 */
	public byte[] terminalSerialNo;
	/** 设备串号随机数 */
	public byte[] terminalSerialNoRandom;
	/** 银联2.1设备串号密文(nSbuf,Data) */
	public byte[] terminalSerialNoEnc;
	/** 银联2.1设备串号 */
	public boolean Return_UNIONPAY21;
	/** 版本日期 */
	public byte[] versionDate;
	/** 版本号 */
	public byte[] versionNum;
	/** PAN卡号 */
	public byte[] Return_PAN;
	/** 卡号 */
	public byte[] CardSerial;
	/** 卡号长度 */
	public int CardSerialLen;
	/** 命令 */
	public byte[] Return_Cmd;
	/** 电子现金余额(金额或者PAN) 如果检测到不同的卡，会有多返回数据 */
	public byte[] electronicCashBalances;
	/** 设备版本号 */
	public byte[] Return_TerVersion;
	/** 终端版本 */
	public byte[] terminalVersion;
	/** emv （2.1） */
	public EmvDataInfo emvinfo;
	/** 解密密码 */
	public byte[] Return_Userinput;
	/** 金额 */
	public byte[] Return_Cash;
	/** 输入命令 */
	public int Return_Order = 0;
	/** 透传日期 */
	public byte[] Return_ThroughDate;
	/** 数据加密 */
	public byte[] Return_DataEnc;

	/**
	 * 上海银联POS无密最新加密函数返回参数（有密为0） otd
	 */
	/** 终端号：PosLog[44..47] */
	public byte[] terminalNum;
	/** 终端时间 */
	public byte[] terminalTime;
	/** 终端参数：PosLog[117..121] */
	public byte[] terminalParameters;
	/** 终端检验：PosLog[229..237] */
	public byte[] Terminalcheck = null;
	/** 原磁道校验值：PosLog[208..219] */
	public byte[] orignalTrackLengths;
	/** 原磁道长度 */
	public byte[] orignalTrackLenghts;
	/** 磁道长度 */
	public byte[] trackLengths;
	/** 磁道 22人-- 39%---63%--- 2—20人 */
	public byte[] orignalTrack;
	/** 交易密文:P1 */
	public byte[] transPin;
	/** 保留域低八位 */
	public byte[] flagI21;
	/** 交易结果 */
	public byte nfcResult;
	/** 密文数据输出域 */
	public byte[] encData;
	/** 密文二磁道 */
	public byte[] encTrack;
	/** 卡序列号 */
	public byte[] csn;
	/** nfc快速支付 */
	public byte nfcPayType = -0x01;
	/** nfc闪付类型 */
	public byte nfcQuickType = -0x01;
	/** NFC卡类型 */
	public int NFCCardType;
	/** 快速支付密文 */
	public byte[] yeepayValue;
	/** 签名 */
	public byte[] yeepayKey;

	/** 脱机失败原因 */
	public byte offlineTradeFailExcuse;
	/** 电子现金截取 */
	public TradeType tradeTye;

	/** IC传下来的Hex字符串，其中就有5f34pansn，只有字符串 */
	public String track2Str;
	public String track3Str;

	/** NFC寻到卡B1 寻到卡B2 cvmresult */
	public byte[] CVM;

	/** 异机脱机数据 */
	public byte[] emvDataInfo;
	/** 卡效期 */
	public byte[] cardexpiryDate;
	
	/** IC卡执行PBOC流程后的结果 */
	public int resultIC = -0x01;

	/**
	 * 公钥长度 临时变量 EMV流程应用密文 #define EMV_ERR_APP_DATA
	 * 0x00000001+8【公钥长度】;//应用数据问题 // ic卡应答的脚本结果 #define EMV_ERR_APP_DATA
	 * 0x00000002+8【和卡片类型】;//应用数据问题 选择applist
	 * 
	 * 授权流程 #define EMV_ERR_APP_DATA2 0x00000003+?+CardType;//应用数据问题 选择applist
	 * 交易流程 #define EMV_ERR_TRADE
	 * 0x00000003+?+CardType;//应用数据问题 选择applist ，分两种 是否插入银联卡，插入与否有区别
	 */
	public byte[] resuiltDataIC, resuiltScriptIC;

	/** 卡类型 0无卡 1磁条卡 2卡的种类 3NFC */
	public int CardType = -1;

	public List icRecordContent;
	public List ICDetail;
	public IcRecordAttribute icRecordAttribute;
	public boolean isLastPackage;

	/** 是否有分散密钥 */
	public boolean TMK = false;
	public boolean MACkey = false;
	public boolean PINkey = false;
	public boolean DESkey = false;
}
