package com.landicorp.android.mpos.reader.model;

/**
 * 联机数据处理结果
 */
public class OnlineDataProcessResult {
    private byte[] ICCardData;
    private OnlineDataProcessOption onlineDataProcessOption;

    public byte[] getICCardData() {
        return ICCardData;
    }

    public void setICCardData(byte[] ICCardData) {
        this.ICCardData = ICCardData;
    }

    public OnlineDataProcessOption getOnlineDataProcessOption() {
        return onlineDataProcessOption;
    }

    public void setOnlineDataProcessOption(OnlineDataProcessOption onlineDataProcessOption) {
        this.onlineDataProcessOption = onlineDataProcessOption;
    }

    public enum OnlineDataProcessOption {
        APPROVE,

        DENIAL,

        IC_TRADE_FAILED;
    }
}
