package smit.manager.impl;

public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int errCode, String errMsg);
}
