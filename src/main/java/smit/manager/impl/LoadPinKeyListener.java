package smit.manager.impl;

/**
 * The success callback is named onLoadPinKeySucc for the PIN, MAC and track keys alike.
 */
public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int errCode, String errMsg);
}
