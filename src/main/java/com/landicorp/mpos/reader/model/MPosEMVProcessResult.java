/*
 * Carries the outcome of an EMV start-trade step: the cardholder verification method chosen, card
 * fields such as PAN, track 2, expiry and sequence number, the cardholder's credential details,
 * the encrypted track 2 with its random value, and the raw IC card data. It is a plain holder with
 * getters and setters and no packing or parsing of its own, so its string formats are whatever the
 * caller stores.
 */
package com.landicorp.mpos.reader.model;

/**
 * EMV开始交易结果对象
 */
public class MPosEMVProcessResult {
    private CardHolderAuthentication authentication;//持卡人验证方式
    private String pan;//5A 主账号
    private String credentialType; //持卡人证件类型
    private String credentialNo; //持卡人证件号码
    private String track2; //57 二磁道
    private String expireData;//5F24 失效日期
    private String panSerial;//5F34 卡序列号
    private String cardHolderName;//5F20   持卡人姓名
    private String randomCode;//磁道加密随机数
    private String tracke2Cipher;//加密二磁道
    /**
     * Raw IC card data bytes; the setter keeps the caller's array rather than a copy.
     */
    private byte[] ICCardData;//IC卡数据域

    public CardHolderAuthentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(CardHolderAuthentication authentication) {
        this.authentication = authentication;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(String credentialType) {
        this.credentialType = credentialType;
    }

    public String getCredentialNo() {
        return credentialNo;
    }

    public void setCredentialNo(String credentialNo) {
        this.credentialNo = credentialNo;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getExpireData() {
        return expireData;
    }

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public void setPanSerial(String panSerial) {
        this.panSerial = panSerial;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getRandomCode() {
        return randomCode;
    }

    public void setRandomCode(String randomCode) {
        this.randomCode = randomCode;
    }

    public String getTracke2Cipher() {
        return tracke2Cipher;
    }

    public void setTracke2Cipher(String tracke2Cipher) {
        this.tracke2Cipher = tracke2Cipher;
    }

    public byte[] getICCardData() {
        return ICCardData;
    }

    public void setICCardData(byte[] ICCardData) {
        this.ICCardData = ICCardData;
    }

    /**
     * Maps each cardholder verification outcome to a one-byte code, from 0x00 for no online PIN
     * through 0x05 for an IC card data error. The codes are fixed by the constructor arguments and
     * never change.
     */
    public enum CardHolderAuthentication {
        WITHOUT_ONLINE_PIN((byte) 0x00),
        ONLINE_PIN_AUTH((byte) 0x01),
        OFFLINE_PIN_AUTH((byte) 0x02),
        CREDENTIAL_AUTH((byte) 0x03),
        IC_FALL_BACK((byte) 0x04),
        IC_CARD_DATA_ERROR((byte) 0x05);

        private byte value;

        CardHolderAuthentication(byte value) {
            this.value = value;
        }

        /**
         * Returns the byte code passed to the constructor; for example, OFFLINE_PIN_AUTH gives
         * 0x02.
         */
        public byte value() {
            return value;
        }
    }
}
