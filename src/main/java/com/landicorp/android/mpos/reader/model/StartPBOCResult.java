package com.landicorp.android.mpos.reader.model;

/**
 * 启动PBOC结果: PIN block (null when no PIN was taken), IC card data (field 55) and the card's
 * decision.
 */
public class StartPBOCResult {
    private byte[] pwdData;
    private byte[] ICCardData;
    private StartPBOCResultOption option;

    public byte[] getPwdData() {
        return pwdData;
    }

    public void setPwdData(byte[] pwdData) {
        this.pwdData = pwdData;
    }

    public byte[] getICCardData() {
        return ICCardData;
    }

    public void setICCardData(byte[] ICCardData) {
        this.ICCardData = ICCardData;
    }

    public StartPBOCResultOption getOption() {
        return option;
    }

    public void setOption(StartPBOCResultOption option) {
        this.option = option;
    }

    public enum StartPBOCResultOption {
        APPROVE,

        DENIAL,

        IC_FALL_BACK,

        ONLINE_REQUEST;
    }
}
