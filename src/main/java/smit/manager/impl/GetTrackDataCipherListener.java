package smit.manager.impl;

public interface GetTrackDataCipherListener {
    void onGetTrackDataCipherSucc(String track1Cipher, String track2Cipher, String track3Cipher, String extraData);

    void onError(int errCode, String errMsg);
}
