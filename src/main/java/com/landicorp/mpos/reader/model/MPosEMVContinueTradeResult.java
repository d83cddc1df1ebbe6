package com.landicorp.mpos.reader.model;

/**
 * EMV继续交易结果: the card's decision and the online DOL data (field 55).
 */
public class MPosEMVContinueTradeResult {
    private EMVContinueTradeOption option; //FF71
    private byte[] dol; //FF56

    public EMVContinueTradeOption getOption() {
        return option;
    }

    public void setOption(EMVContinueTradeOption option) {
        this.option = option;
    }

    public byte[] getDol() {
        return dol;
    }

    public void setDol(byte[] dol) {
        this.dol = dol;
    }

    /**
     * The reader sends the ordinal as one byte.
     */
    public enum EMVContinueTradeOption {
        APPROVE,

        DENIAL,

        IC_FALL_BACK,

        ONLINE_REQUEST;
    }
}
