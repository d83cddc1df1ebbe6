/*
 * Builds the request for a PIN entry command: the caller sets the optional fields, then toTLVs
 * turns each one that is set into a BER-TLV item. Byte and array fields are skipped when null,
 * while the two PIN length limits use zero instead of null to mean not sent. Each call reads the
 * current fields and returns a new list, ordered as manufacturer code, PAN block, amount, random,
 * key index, timeout, PAN, then the length limits.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入密码命令请求对象
 */
public class MPosInputPinDataIn implements MPosPackTLVInterface {
    private Byte manufacturerCode;//FF1C 厂商编号
    private byte[] formatPANBlock;//FF18 PAN块
    private byte[] amount;//FF04 交易金额
    private byte[] random;//FF40
    /**
     * A Byte wrapper, so null means no FF42 item; a value that is set is sent as one byte.
     */
    private Byte pinKeyIndex;//FF42
    private Byte timeout;//FF05
    /**
     * Held as raw bytes and sent under FF03 unchanged, unlike the string PAN in
     * MPosQPBOCStartTradeParameter.
     */
    private byte[] pan;//FF03
    private int minPinLen = 0;//FF77 0表示不发送
    private int maxPinLen = 0;//FF7E FF78 0表示不发送

    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(Byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public byte[] getFormatPANBlock() {
        return formatPANBlock;
    }

    public void setFormatPANBlock(byte[] formatPANBlock) {
        this.formatPANBlock = formatPANBlock;
    }

    public byte[] getAmount() {
        return amount;
    }

    public void setAmount(byte[] amount) {
        this.amount = amount;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public Byte getPinKeyIndex() {
        return pinKeyIndex;
    }

    public void setPinKeyIndex(Byte pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }

    public Byte getTimeout() {
        return timeout;
    }

    public void setTimeout(Byte timeout) {
        this.timeout = timeout;
    }

    @Override
    public List<BERTLV> toTLVs() {
        List<BERTLV> datas = new ArrayList<>();

        if (getManufacturerCode() != null) {
            BERTLV berManufacturerCode = new BERTLV("FF1C", new byte[]{getManufacturerCode()});
            datas.add(berManufacturerCode);
        }
        if (getFormatPANBlock() != null) {
            BERTLV berFormatPANBlock = new BERTLV("FF18", getFormatPANBlock());
            datas.add(berFormatPANBlock);
        }
        if (getAmount() != null) {
            BERTLV berAmount = new BERTLV("FF04", getAmount());
            datas.add(berAmount);
        }
        if (getRandom() != null) {
            BERTLV berRandom = new BERTLV("FF40", getRandom());
            datas.add(berRandom);
        }
        if (getPinKeyIndex() != null) {
            BERTLV berPinKeyIndex = new BERTLV("FF42", new byte[]{getPinKeyIndex()});
            datas.add(berPinKeyIndex);
        }
        if (getTimeout() != null) {
            BERTLV berTimeout = new BERTLV("FF05", new byte[]{getTimeout()});
            datas.add(berTimeout);
        }
        if (getPan() != null) {
            BERTLV berpan = new BERTLV("FF03", getPan());
            datas.add(berpan);
        }
        if(minPinLen != 0){
            // The length is written as hex with at least two digits, so 6 becomes "06" and 12
            // becomes "0c", and is then converted. Values above 255 give three or more digits. Any
            // nonzero value is sent, negative ones included, with -1 formatting as "ffffffff".
            BERTLV berminPinLen = new BERTLV("FF77", StringUtil.hexStringToBytes(String.format("%02x",minPinLen)));
            datas.add(berminPinLen);
        }
        if(maxPinLen != 0){
            // One maximum length fills two items, FF7E and FF78, with the same value; both are
            // sent only when maxPinLen is nonzero.
            BERTLV berminPinLen = new BERTLV("FF7E", StringUtil.hexStringToBytes(String.format("%02x",maxPinLen)));
            datas.add(berminPinLen);

            BERTLV berminPinLen2 = new BERTLV("FF78", StringUtil.hexStringToBytes(String.format("%02x",maxPinLen)));
            datas.add(berminPinLen2);
        }
        return datas;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public int getMinPinLen() {
        return minPinLen;
    }

    public void setMinPinLen(int minPinLen) {
        this.minPinLen = minPinLen;
    }

    public int getMaxPinLen() {
        return maxPinLen;
    }

    public void setMaxPinLen(int maxPinLen) {
        this.maxPinLen = maxPinLen;
    }
}
