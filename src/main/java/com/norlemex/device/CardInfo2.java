/*
 * Serializable record of one card read, holding the card type, card number, tracks, MAC, pass and
 * IC data, plus int constants for card types and read-result codes. Setting the card number also
 * derives the padded PAN, the masked number and the last four characters, so these follow
 * whichever number was set last unless they are set directly afterwards. Hex text added through
 * appendRandom builds up in random, which starts empty.
 */
package com.norlemex.device;

import java.io.Serializable;
import java.util.Locale;

public class CardInfo2 implements Serializable {
    private int cardType;
    public static final byte TRANS_TYPE = (byte) 0x00;
    /**
     * Values for setCardType; NFC and composite cards use negative codes.
     */
    public static final int CARD_TYPE_IC = 0;
    public static final int CARD_TYPE_MAGNETIC = 1;
    public static final int CARD_TYPE_NFC = -2;
    public static final int CARD_TYPE_COMPOSITE = -1;
    /**
     * Read-progress and result codes; all the values here, including 800, are distinct.
     */
    public static final int CARD_WAITING_SUCCESS = 3;// 等待刷卡中
    public static final int V1_WAITING_CARD_SUCCESS = 800;// 1.0等待刷卡中
    public static final int CARD_WAITING_FAIL = 2;// 检测卡片失败
    public static final int TYPE_SWIPE_EMV_DATA_FAIL = 4;
    public static final int TYPE_SWIPINGCARD_IC_RADER_START = 5;// 已启动IC卡识别
    public static final int TYPE_READ_IC_DATA_DONE = 6;// 读取IC卡数据成功
    public static final int TYPE_READ_IC_DATA_USER_CONFIRM = 14;
    public static final int TYPE_READ_CIPHER_DATA_DONE = 13;// 读取IC卡密文数据成功

    public static final int TYPE_SWIPE_PBOC_FAIL = 7;
    public static final int TYPE_SWIPE_PBOC_SUCCESS = 8;

    public static final int TYPE_SWIPE_TDATA_FAIL = 9;
    public static final int TYPE_SWIPE_TDATA_SUCCESS = 10;
    public static final int TYPE_SWIPE_READ_UPASS_FAIL = 11;
    public static final int TYPE_SWIPE_READ_UPASS_SUCCESS = 12;
    
    public static final int TYPE_ADD_AID_SUCCESS = 16;//add emv aid successfully
    public static final int TYPE_ADD_RID_SUCCESS = 17;//add emv rid successfully
    public static final int TYPE_ADD_AID_FAIL = 18;//add emv aid failed
    public static final int TYPE_ADD_RID_FAIL = 19;//add emv rid failed
    
    public static final int TYPE_READ_NFC_DATA_DONE = 20;
    public static final int TYPE_READ_NFC_DATA_USER_CONFIRM = 21;

    private String pan;
    private String cardNo;// 卡号
    private String track1;
    private String track2;
    private String track3;
    private String cardMaskNo;
    private String cardTrailNo;

    private String cardSerial;
    private String mac;
    private String pass;
    private String icData;
    /**
     * Starting from the empty string lets appendRandom concatenate on its first call.
     */
    private String random = "";


    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
        // The PAN needs at least 13 characters: it is "0000" plus the 12 characters before the
        // last one. For "1234567890123456" that is substring(3, 15) = "456789012345", giving
        // "0000456789012345"; a shorter number leaves pan unchanged.
        if (cardNo != null && cardNo.length() >= 13) {
            pan = "0000" + cardNo.substring(cardNo.length() - 13,
                    cardNo.length() - 1);
        }
        // Every character except the first 6 and the last 4 is masked. For the 16-character
        // example, len is 6 and replace(6, 12, "******") gives "123456******3456", with
        // cardTrailNo "3456"; the stars match the replaced span, so the length stays the same.
        // Null, or 10 characters or fewer, leaves the mask and the trail as they were.
        if (cardNo != null && cardNo.length() > 10) {
            // 获取卡掩码
            int len = cardNo.length() - 10;
            StringBuilder sb = new StringBuilder();
            StringBuilder ivc = new StringBuilder(cardNo);
            for (int i = 0; i < len; i++) {
                sb.append("*");
            }
            cardTrailNo = ivc.substring(cardNo.length() - 4);
            cardMaskNo = ivc.replace(6, +len + 6, sb.toString()).toString();
        }
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getCardMaskNo() {
        return cardMaskNo;
    }

    public void setCardMaskNo(String cardMaskNo) {
        this.cardMaskNo = cardMaskNo;
    }

    public String getCardTrailNo() {
        return cardTrailNo;
    }

    public void setCardTrailNo(String cardTrailNo) {
        this.cardTrailNo = cardTrailNo;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public void appendRandom(byte[] data) {
        // The bytes become hex through ByteUtils2.toHex, are upper-cased with Locale.US so the
        // result does not depend on the device locale, and are appended to the existing value.
        this.random += ByteUtils2.toHex(data).toUpperCase(Locale.US);
    }

    @Override
    public String toString() {
        // Only the type, masked number, trail and serial appear; the full number, tracks, PAN,
        // MAC, pass and IC data are left out.
        return "CardInfo [cardType=" + cardType + ", cardMaskNo=" + cardMaskNo
                + ", cardTrailNo=" + cardTrailNo + ", cardSerial="
                + cardSerial + "]";
    }
}
