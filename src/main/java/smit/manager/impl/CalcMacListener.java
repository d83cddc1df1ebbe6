package smit.manager.impl;

public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int errCode, String errMsg);
}
