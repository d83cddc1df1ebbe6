package smit.manager.impl;

/**
 * cardType: 1 magnetic, 0 contact IC, -2 contactless.
 */
public interface WaitingCardListener {
    void onWaitingCardSucc(int cardType);

    void onError(int errCode, String errMsg);
}
