/*
 * Integer codes for the operation in progress. SimpleDeviceImpl stores one in its conType field on
 * each request, and goBackType switches on it to pick the listener that gets the result.
 */
package com.zaldalia.P84.lib.xingzhe.interf;

public class ConType {

	public static final int connectDevice = 0; // 连接蓝牙
	public static final int getDeviceInfo = 1; // 获取设备信息
	public static final int updateAid = 3; // 更改AID
	public static final int updateRid = 4; // 更改RID
	public static final int startWaitingCard = 6; // 启动刷卡
	public static final int startPBOCReadICData = 7; // 启动ic数据
	public static final int startPBOCReadCipherData = 8; // 读取密文数据
	public static final int inputPin = 9; // 启动输入密码
	public static final int calculateMac = 10; // 启动算Mac
	public static final int onLineICProcess = 11; // 联机
	public static final int displayLines = 12; // 设置屏幕显示
	public static final int closeDevice = 13; // 关闭蓝牙
	public static final int pbocStop = 14; // 关闭当前刷卡进程
	public static final int updateWorkingKey = 15; // 下载密钥
	public static final int removeRIDorAID = 16; // 清除AID/RID
	public static final int getRIDorAID = 17; // 获取AID/RID
	/**
	 * Same value 101 that SimpleDeviceImpl.checkError and its controller callbacks treat as the
	 * success code.
	 */
	public static final int conSUsess = 101;
}
