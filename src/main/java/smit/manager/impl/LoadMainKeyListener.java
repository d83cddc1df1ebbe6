package smit.manager.impl;

public interface LoadMainKeyListener {
    void onLoadMainKeySucc();

    void onError(int errCode, String errMsg);
}
