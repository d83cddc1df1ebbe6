package com.landicorp.android.mpos.reader.model;

/**
 * 卡号及密文磁道
 */
public class MPosCardData {
    private String cardNo;
    private String track1;
    private String track2;
    private String track3;

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }
}
