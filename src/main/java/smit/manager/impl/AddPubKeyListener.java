package smit.manager.impl;

public interface AddPubKeyListener {
    void onAddPubKeySucc();

    void onError(int errCode, String errMsg);
}
