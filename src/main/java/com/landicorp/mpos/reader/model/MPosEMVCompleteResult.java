package com.landicorp.mpos.reader.model;

/**
 * EMV交易完成结果: the card's final cryptogram type and the response DOL data.
 */
public class MPosEMVCompleteResult {
    private AC ac; //FF71
    private byte[] responDOL; //FF56

    public AC getAc() {
        return ac;
    }

    public void setAc(AC ac) {
        this.ac = ac;
    }

    public byte[] getResponDOL() {
        return responDOL;
    }

    public void setResponDOL(byte[] responDOL) {
        this.responDOL = responDOL;
    }

    /**
     * The reader sends the ordinal as one byte.
     */
    public enum AC {
        AC_APPROVE,

        AC_DENIAL,

        IC_TRADE_FAILED;
    }
}
