package com.landicorp.android.mpos.reader.util;

import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds reader command parameters from the terminal-side data the app holds: PIN input
 * parameters, and AIDs and CA public keys given in the PBOC terminal parameter TLVs (9F06, DF01,
 * DF11 ... for an AID; 9F06, 9F22, DF02 ... for a key).
 */
public class MposLibUtils {

    /**
     * PBOC AID parameter tag -> the reader's tag. Tags not listed go to the reader unchanged.
     */
    private static final Map<String, String> AID_TAGS = new HashMap<>();

    static {
        AID_TAGS.put("DF01", "FF5D"); // ASI
        AID_TAGS.put("DF11", "FF60"); // TAC-Default
        AID_TAGS.put("DF12", "FF61"); // TAC-Online
        AID_TAGS.put("DF13", "FF62"); // TAC-Denial
        AID_TAGS.put("DF15", "FF63"); // 偏置随机选择的阈值
        AID_TAGS.put("DF16", "FF64"); // 偏置随机选择的最大目标百分数
        AID_TAGS.put("DF17", "FF65"); // 随机选择的目标百分数
        AID_TAGS.put("DF14", "FF66"); // 缺省DDOL
    }

    /**
     * The PAN goes out as its ASCII digits (FF03), the amount as given (FF04).
     */
    public static MPosInputPinDataIn createMPosInputPinDataIn(byte manufacturerCode, byte pinKeyIndex, byte timeout, byte[] amount, String pan) {
        MPosInputPinDataIn dataIn = new MPosInputPinDataIn();
        dataIn.setManufacturerCode(manufacturerCode);
        dataIn.setPinKeyIndex(pinKeyIndex);
        dataIn.setTimeout(timeout);
        dataIn.setAmount(amount);
        if (pan != null) {
            dataIn.setPan(pan.getBytes(Charset.forName("US-ASCII")));
        }
        return dataIn;
    }

    /**
     * @param version 4-byte AID parameter version (FF69)
     * @param aidTlv  one AID in PBOC terminal parameter TLVs
     */
    public static MPosAID parseAid(byte[] version, byte[] aidTlv) {
        MPosAID aid = new MPosAID();
        for (BERTLV tlv : TlvUtils.parseTLVList(aidTlv)) {
            String tag = AID_TAGS.get(tlv.getTag());
            aid.add(new BERTLV(tag != null ? tag : tlv.getTag(), tlv.getValueBytes()));
        }
        aid.add(new BERTLV("FF69", version));
        return aid;
    }

    /**
     * @param version 4-byte key version (FF6A)
     * @param capkTlv one CA public key in PBOC terminal parameter TLVs
     */
    public static MPosAddPublicKeyParameter parsePublicKey(byte[] version, byte[] capkTlv) {
        MPosAddPublicKeyParameter parameter = new MPosAddPublicKeyParameter();
        for (BERTLV tlv : TlvUtils.parseTLVList(capkTlv)) {
            byte[] v = tlv.getValueBytes();
            switch (tlv.getTag()) {
                case "9F06":
                    parameter.setRid(v);
                    break;
                case "9F22":
                    parameter.setIndex(v[0]);
                    break;
                case "DF05":
                    parameter.setExpireData(v);
                    break;
                case "DF02":
                    parameter.setMod(v);
                    break;
                case "DF04":
                    parameter.setExp(v);
                    break;
                case "DF03":
                    parameter.setHash(v);
                    break;
                case "DF07":
                    parameter.setType(v[0]);
                    break;
                default:
                    break;
            }
        }
        parameter.setPublicVersion(version);
        return parameter;
    }
}
