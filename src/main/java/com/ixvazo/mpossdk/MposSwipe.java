package com.ixvazo.mpossdk;

import android.content.Context;

import com.ixvazo.mpossdk.bluetooth.ConnectListener;
import com.ixvazo.mpossdk.bluetooth.ConnectLostListener;
import com.ixvazo.mpossdk.bluetooth.MposDevice;
import com.ixvazo.mpossdk.bluetooth.SearchListener;
import com.ixvazo.mpossdk.exception.SDKException;
import com.ixvazo.mpossdk.model.CalMacResponse;
import com.ixvazo.mpossdk.model.DeviceInfo;
import com.ixvazo.mpossdk.model.InputPinResponse;
import com.ixvazo.mpossdk.model.SwipeCardResponse;
import com.ixvazo.mpossdk.model.TwiceAuthorResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * POS设备刷卡操作
 */
public interface MposSwipe {

    /** 消费类型 */
    enum EcashTransType {
        /**
         * ordinal() follows this order, with SALE 0 and BALANCE 1, so reordering changes any
         * ordinal-based use.
         */
        SALE,BALANCE
    }

    /** 工作密钥类型 */
    enum WorkType {
        /**
         * Selects which work key loadWorkKey loads; ordinal() follows this order.
         */
        PIN, MAC, TRACK
    }

    /**
     * 连接蓝牙设备
     * @param pCtx 当前处于活动状态的安卓上下文对象
     * @param pConnectListener 连接事件监听
     */
    void connectDevice(final Context pCtx, ConnectListener pConnectListener);

    /**
     * 查找设备（扫描）
     * @param pCtx 当前处于活动状态的安卓上下文对象
     * @param pListener 扫描结果回调接口
     */
    void searchDevices(final Context pCtx, SearchListener pListener);

    /**
     * 停止查找设备
     */
    void stopSearch();

    /**
     * 停止连接设备
     */
    void stopDevice();

    /**
     * 装载应用程序更新
     * @param pFilteStream 程序文件流
     */
    void updateApp(final InputStream pFilteStream, OnUpdateCallback pResultListener);

    /**
     * 更新控制参数文件
     * @param pFilteStream 文件流
     * @param pFileCode 文件号
     */
    void updateAppFile(final InputStream pFilteStream,final byte pFileCode,OnUpdateCallback pResultListener);

    /**
     * 终端参数下载
     * @param rid 应用提供商标识
     * @param index 公钥索引
     */
    boolean updateRID(int index,String rid) throws SDKException;


    /**
     * 终端应用参数下载
     * @param fromIndex 起始key序号
     * @param rid 应用提供商标识
     */
    boolean updateAID(int fromIndex,String rid) throws SDKException;

    /**
     * 判断当前手机是否已有连接到POS设备
     * @return true已连接，false未连接
     */
    boolean isConnected();

    /**
     * 设置蓝牙连接断开监听器
     * @param pOnLost 实例对象
     */
    void setLostListener(ConnectLostListener pOnLost);

    /**
     * 加载作业密钥
     */
    boolean loadWorkKey(WorkType pWkType, byte[] data, byte[] data2) throws SDKException;

    /**
     * 刷卡
     * @param commAmount 金额
     * @param minuteTimeout 超时时间
     * @param pinMode pin输入模式
     */
    SwipeCardResponse swipeCard(int pinMode, String commAmount, String minuteTimeout) throws SDKException, UnsupportedEncodingException;

    /**
     * 两次授权（发送联机响应）
     * @param authResultCode 响应码
     * @param authResultData 授权响应数据
     */
    TwiceAuthorResponse twiceAuthorization(String authResultCode,String authResultData) throws SDKException;

    /**
     * 获取当前终端信息
     */
    DeviceInfo getDeviceInfo() throws SDKException;

    /**
     * 刷卡机初始化
     */
    boolean reset() throws SDKException;

    /**
     * 终止刷卡流程
     */
    boolean endPBOC() throws SDKException;

    /**
     * 密码加密
     */
    InputPinResponse inputPinWithPan(final int void_app,String available,String pin) throws SDKException, UnsupportedEncodingException;

    /**
     * mac计算
     * @param frontData 原始数据
     */
    CalMacResponse calMac(String frontData) throws SDKException;

    /**
     * 终端时间设置
     */
    boolean setTime(String timeStr) throws SDKException, UnsupportedEncodingException;

    /**
     * 终端时间查询
     * @return 终端时间
     */
    String getTime() throws SDKException;

    /**
     * 显示字符串
     * @param line_1 第一行
     * @param line_2 第二行
     * @param line_3_time 时间或 第三行
     */
    boolean displayString(int line_1,int line_2,int line_3_time,String line_3) throws SDKException;

    /**
     * 可控蜂鸣器参数
     * @param open 打开多少毫秒
     * @param close 关闭多少毫秒
     * @param rep 重复次数
     */
    boolean useBuzzer(short open, short close, short rep, short lyfq) throws SDKException;

    /**
     * 初始化所用的设备
     */
    void initM1Device(final MposDevice pCurDev);
}
