/*
 * Receives card results: the card check result, encrypted magnetic data, ID card data, the close
 * status, and the data from PBOC start and second authorization.
 */
package com.melvelia.oaf.apiv2;

import com.melvelia.oaf.card.CardTypeInfo;
import com.melvelia.oaf.card.magcardinfonew;

/**
 * 卡类应答
 */
public interface CallBackCardInterface {
    void onReceiveCheckCard(CardTypeInfo cardTypeInfo);

    void onReceiveEncryptedMagData(magcardinfonew magcardinfo);

    void onReceiverIDCard(int state, byte[] data);

    void onReceiveCloseCheckCard(int state);

    void onReceivePbocStart(byte[] data);

    void onReceivePbocSecondAuthorize(byte[] data);
}
