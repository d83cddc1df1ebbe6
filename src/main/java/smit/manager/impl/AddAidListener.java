package smit.manager.impl;

public interface AddAidListener {
    void onAddAidSucc();

    void onError(int errCode, String errMsg);
}
