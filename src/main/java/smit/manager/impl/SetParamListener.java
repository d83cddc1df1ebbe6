package smit.manager.impl;

public interface SetParamListener {
    void onError(int errCode, String errMsg);
}
