package com.zaldalia.P84.lib.inter;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

public interface DCSwiperControllerListener {
	
	
	/**
     * Description：开始扫描蓝牙设备
     */
    public void onDeviceScanning();
    /**
     * Description：结束扫描蓝牙设备
     */
    public void onDeviceScanStopped();
    /**
     * Description：返回扫描到的蓝牙列表
     * @param deviceArrayList   ：蓝牙设备列表
     */
    public void onDeviceListRefresh(List<DcBleDevice> deviceArrayList);
    /**
     * Description：设备连接成功
     */
    public void onDeviceConnected();
    /**
     * Description：设备连接失败
     */
    public void onDeviceConnectedFailed();
    /**
     * Description：设备断开连接
     */
    public void onDeviceDisconnected();
    /**
     * Description：等待设备开始刷卡
     * @param timeout ：超时时间
     */
    public void onWaitingForDevice(int timeout);
    /**
     * Description：返回刷卡设备信息
     * @param deviceInfo    :返回设备相关信息
     */
    public void onReturnDeviceInfo(Map<String, String> deviceInfo);
    /**
     * Description：等待刷卡
     */
    public void onWaitingForCardSwipe();
    /**
     * Description：超时
     */
    public void onTimeout();
    /**
     * Description：操作失败
     * @param errorState :操作失败的失败码
     */
    public void onError(int errorState);
    /**
     * Description：返回刷卡信息
     * @param cardInfo  :刷卡信息
     */
    public void onReturnCardInfo(Map<String, String> cardInfo);
    /**
     * Description：需要插入IC卡
     */
    public void onNeedInsertICCard();
    /**
     * Description：返回PinBlock
     * @param pinBlock
     */
    public void onReturnPinBlock(String pinBlock);
    /**
     * Description：检查到有卡
     */
    public void onDetectedCard();
    
    public void onPressCancelKey();

}
