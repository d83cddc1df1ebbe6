package com.soldania.protol.android;

/**
 * 系统支持交易命令
 */
public class ICommandConstant$Trans_cmd {
	/**
	 * Each pair matches bytes 1-2 of frames ICommandConstant builds. Example: 02 88 is what
	 * RQUEST_ExtConOper writes, and 02 08 is what RQUEST_ConOper writes.
	 */
	public static byte[] CMD_PSAMNO 		= new byte[]{0x02, 0x00};	//获取psam卡号
	public static byte[] CMD_PSAMRANDOM 	= new byte[]{0x02, 0x01};	//获取psam卡随机数
	public static byte[] CMD_PIN 	= new byte[]{0x02, 0x05};	//pin密钥锁加密算法
	public static byte[] CMD_MAC 	= new byte[]{0x02, 0x06};	//mac密钥琐加密算法
	public static byte[] CMD_DES 	= new byte[]{0x02, 0x07};	//des密钥锁加密算法
	public static byte[] CMD_CONOPER = new byte[]{0x02, (byte) 0x08};	//连续操作
	public static byte[] CMD_EXTPSAMNO = new byte[]{0x02, (byte) 0x80};//获取psam卡号--扩展
	public static byte[] CMD_EXTCONOPER = new byte[]{0x02, (byte) 0x88};//连续操作--扩展
	public static byte[] CMD_EXTCTRLCONOPER = new byte[]{0x02, (byte) 0x93};//控制连续操作--扩展
	public static byte[] CMD_GETVT = new byte[]{0x02, (byte) 0x12};	//获取VT密文

	public static byte[] CMD_CARDNO 		= new byte[]{0x03, 0x00};	//获取磁卡卡号
	public static byte[] CMD_CARD 	= new byte[]{0x03, 0x01};	//读磁卡

}
