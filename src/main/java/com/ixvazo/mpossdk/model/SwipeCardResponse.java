package com.ixvazo.mpossdk.model;

/**
 * 刷卡/插卡读卡结果
 */
public class SwipeCardResponse {

    public enum CardType {
        IC, TRACK
    }

    private String pan;
    private String panHash;
    private String oneTrack;
    private String twoTrack;
    private String threeTrack;
    private CardType cardType;
    private String expiryDate;
    private String extras;
    private String KSN;
    private String encryptedIcParams;
    private String unencryptedTrack2Data;
    private String carSeq;
    private String icParams;
    private String executeResult;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setPanHash(String panHash) {
        this.panHash = panHash;
    }

    public void setOneTrack(String oneTrack) {
        this.oneTrack = oneTrack;
    }

    public String getTwoTrack() {
        return twoTrack;
    }

    public void setTwoTrack(String twoTrack) {
        this.twoTrack = twoTrack;
    }

    public String getThreeTrack() {
        return threeTrack;
    }

    public void setThreeTrack(String threeTrack) {
        this.threeTrack = threeTrack;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }

    public void setEncryptedIcParams(String encryptedIcParams) {
        this.encryptedIcParams = encryptedIcParams;
    }

    public void setUnencryptedTrack2Data(String unencryptedTrack2Data) {
        this.unencryptedTrack2Data = unencryptedTrack2Data;
    }

    public String getCarSeq() {
        return carSeq;
    }

    public void setCarSeq(String carSeq) {
        this.carSeq = carSeq;
    }

    public String getIcParams() {
        return icParams;
    }

    public void setIcParams(String icParams) {
        this.icParams = icParams;
    }

    public void setExecuteResult(String executeResult) {
        this.executeResult = executeResult;
    }
}
