package smit.manager.impl;

public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int errCode, String errMsg);
}
