/*
 * Holds the inputs for starting a QPBOC transaction and packs the ones that are set into BER-TLV
 * items through toTLVs. Every field is a wrapper or reference type, so null means the item is
 * omitted, and each setter can clear its field by passing null. Amounts, date, time and PAN are
 * strings passed through StringUtil.hexStringToBytes, while user data, the online flag and the
 * random value go out as the given bytes.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MPosQPBOCStartTradeParameter implements MPosPackTLVInterface {

    private byte[] userData;//DF03 其他参数
    private Byte tradeType; //9C 交易类型
    private String tradeAmount; //9F02 授权金额
    private String otherAmount; //9F03 其他金额
    private String date; //9A 交易日期
    private String time; //9F21 交易时间
    private String pan; //pan FF03
    /**
     * Sent under FF49 as the exact byte given, with no boolean conversion as in
     * MPosEMVStartParameter.
     */
    private Byte onlineFlag;//FF49
    private byte[] random;//FF40

    public Byte getTradeType() {
        return tradeType;
    }

    public void setTradeType(Byte tradeType) {
        this.tradeType = tradeType;
    }

    public String getTradeAmount() {
        return tradeAmount;
    }

    public void setTradeAmount(String tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public List<BERTLV> toTLVs() {
        // DF03 user data is appended first, ahead of the 9C trade type, and FF40 last; the list
        // keeps this order.
        List<BERTLV> datas = new ArrayList<>();

        if (getUserData() != null) {
            BERTLV berUserData = new BERTLV("DF03", getUserData());
            datas.add(berUserData);
        }
        if (getTradeType() != null) {
            BERTLV berTransactionType = new BERTLV("9C", new byte[]{getTradeType()});
            datas.add(berTransactionType);
        }
        if (getTradeAmount() != null) {
            String authorizedAmount = getTradeAmount();
            // The trade amount goes under 9F02 and the other amount under 9F03, each converted
            // from its string with no length check in this method.
            BERTLV berAuthorizedAmount = new BERTLV("9F02", StringUtil.hexStringToBytes(authorizedAmount));
            datas.add(berAuthorizedAmount);
        }
        if (getOtherAmount() != null) {
            String otherAmount = getOtherAmount();
            BERTLV berOtherAmount = new BERTLV("9F03", StringUtil.hexStringToBytes(otherAmount));
            datas.add(berOtherAmount);
        }
        if (getDate() != null) {
            BERTLV berDate = new BERTLV("9A", StringUtil.hexStringToBytes(getDate()));
            datas.add(berDate);
        }
        if (getTime() != null) {
            BERTLV berTime = new BERTLV("9F21", StringUtil.hexStringToBytes(getTime()));
            datas.add(berTime);
        }
        if (getPan() != null) {
            // Here the PAN is a string converted to bytes before packing, whereas
            // MPosInputPinDataIn receives its FF03 PAN already as bytes.
            BERTLV berpan = new BERTLV("FF03", StringUtil.hexStringToBytes(getPan()));
            datas.add(berpan);
        }
        if (getOnlineFlag() != null) {
            BERTLV berOnlineFlag = new BERTLV("FF49", new byte[]{getOnlineFlag()});
            datas.add(berOnlineFlag);
        }
        if(getRandom() != null){
            BERTLV berRandom = new BERTLV("FF40", getRandom());
            datas.add(berRandom);
        }

        return datas;
    }

    public byte[] getUserData() {
        return userData;
    }

    public void setUserData(byte[] userData) {
        this.userData = userData;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public Byte getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(Byte onlineFlag) {
        this.onlineFlag = onlineFlag;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }
}
