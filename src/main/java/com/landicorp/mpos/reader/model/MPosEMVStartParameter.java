/*
 * Collects the settings for starting an EMV transaction and packs the ones that are set into
 * BER-TLV items through toTLVs. The wrapper and reference fields act as optional: a null field is
 * skipped, so only values the caller set reach the list. The amount, date and time strings are
 * passed through StringUtil.hexStringToBytes rather than sent as text.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * EMV开始交易参数
 */
public class MPosEMVStartParameter implements MPosPackTLVInterface {
    private boolean forbidMagicCard; //禁止刷磁条
    private boolean forbidContactCard; //禁止插IC卡
    private boolean forbidContactlessCard; //禁止非接IC卡
    /**
     * Stays null, with FF49 unsent, until setForceOnline is called; that setter takes a primitive,
     * so the field cannot be cleared back to null afterwards.
     */
    private Boolean forceOnline; //FF49 强制联机标志
    /**
     * Like forceOnline, this is null until set, and the primitive-byte setter cannot reset it to
     * null.
     */
    private Byte transactionType; //9C 交易类型
    private String authorizedAmount; //9F02 授权金额
    private String otherAmount; //9F03 其他金额
    private String date; //9A 交易日期
    private String time; //9F21 交易时间
    private byte pinkeyIndex;
    private byte[] random; //FF40

    public boolean isForbidMagicCard() {
        return forbidMagicCard;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }

    public boolean isForbidContactCard() {
        return forbidContactCard;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public boolean isForbidContactlessCard() {
        return forbidContactlessCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }

    public Boolean getForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public Byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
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
        // Items are appended in a fixed order (FF49, 9C, 9F02, 9F03, 9A, 9F21, then FF40),
        // skipping any whose field is null.
        List<BERTLV> datas = new ArrayList<>();
        if (getForceOnline() != null) {
            // true packs as the single byte 0x01 and false as 0x00; the literal 00 is an octal
            // zero.
            BERTLV berForceOnline = new BERTLV("FF49", new byte[]{getForceOnline() ? (byte) 1 : (byte) 00});
            datas.add(berForceOnline);
        }
        if (getTransactionType() != null) {
            BERTLV berTransactionType = new BERTLV("9C", new byte[]{getTransactionType()});
            datas.add(berTransactionType);
        }
        if (getAuthorizedAmount() != null) {
            String authorizedAmount = getAuthorizedAmount();
            // The amount string is converted as it is, with no padding or length check in this
            // method.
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
        if(getRandom() != null){
            // The random bytes go in as the very array set through setRandom.
            BERTLV berRandom = new BERTLV("FF40",getRandom());
            datas.add(berRandom);
        }

        return datas;
    }

    public byte getPinkeyIndex() {
        return pinkeyIndex;
    }

    public void setPinkeyIndex(byte pinkeyIndex) {
        this.pinkeyIndex = pinkeyIndex;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }
}
