package smit.manager.impl;

public interface InputPinListener {
    void onInputPinSucc(byte[] pinBlock);

    void onError(int errCode, String errMsg);
}
