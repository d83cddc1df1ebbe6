package com.cylalix.driver.api;

/**
 * DeviceManager binds T to Boolean, V to Context and D to Object; open returns T, and
 * setCommandFormat takes D.
 */
public interface Device<T,V,D> {

    /**
     * 通讯接口
     * @param txCmd
     * @param txCmdLen
     * @param rxCmd
     * @param waitSeconds
     * @return
     */
    public int transceive(byte[] txCmd, int txCmdLen, byte[] rxCmd, long waitSeconds);

    /**
     * 设备打开
     * @param v 上下文,不为空
     * @param d 额外参数
     * @return
     */
    public T open(V v,D... d);

    /**
     * 命令格式
     * @param obj
     * @return
     */
    public boolean setCommandFormat(D obj);

    /**
     * 关闭设备
     * @return
     */
    public boolean close();

    /**
     * 是否已连接
     * @return
     */
    public boolean isConnected();

}
