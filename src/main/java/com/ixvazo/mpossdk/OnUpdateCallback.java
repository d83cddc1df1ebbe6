package com.ixvazo.mpossdk;

/**
 * 固件/参数文件升级进度回调
 */
public interface OnUpdateCallback {

    /**
     * @param percent 进度百分比
     * @param ok 本步是否成功
     */
    void onUpdateNotify(int percent, boolean ok);

    void onError(String errCode, String message);
}
