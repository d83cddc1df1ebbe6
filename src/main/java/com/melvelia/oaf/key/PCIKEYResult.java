/*
 * Splits a key-management reply into a result byte and the remaining data. Each result is tagged
 * with the instruction that produced it, so one type serves all six commands.
 */
package com.melvelia.oaf.key;

/**
 * 密钥管理指令的应答: 首字节为结果 (0 成功), 其后为应答数据 (如校验值、密文)。无应答时结果为 -1。
 */
public class PCIKEYResult {

    public enum PCIKEYINSTRUCTION {
        INSTRUCTION_PCIKEYMANAGE_LOADTEK,
        INSTRUCTION_PCIKEYMANAGE_GETKEYCHECKVALUE,
        INSTRUCTION_PCIKEYMANAGE_LOADAUTHENKEY,
        INSTRUCTION_PCIKEYMANAGE_LOADTMK,
        INSTRUCTION_PCIKEYMANAGE_LOADWK,
        INSTRUCTION_PCIKEYMANAGE_ENCRYPTEDDATA
    }

    private final PCIKEYINSTRUCTION instruction;
    private final int resultstate;
    private final byte[] responsedata;

    /**
     * length counts the valid bytes, including the result byte, and must not exceed data.length.
     * Example: data 00 AB CD with length 3 gives result 0 and data AB CD; length 1 gives empty
     * data.
     */
    public PCIKEYResult(byte[] data, int length, PCIKEYINSTRUCTION instruction) {
        this.instruction = instruction;
        if (data == null || length < 1) {
            resultstate = -1;
            responsedata = new byte[0];
        } else {
            // Masked to 0..255, so only a missing reply yields -1.
            resultstate = data[0] & 0xff;
            responsedata = new byte[length - 1];
            System.arraycopy(data, 1, responsedata, 0, length - 1);
        }
    }

    public PCIKEYINSTRUCTION getPCIKEYInstruction() {
        return instruction;
    }

    public int getresultstate() {
        return resultstate;
    }

    public byte[] getresponsedata() {
        return responsedata;
    }

    public int getresponsedataLength() {
        return responsedata.length;
    }
}
