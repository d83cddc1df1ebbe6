/*
 * Receives the PIN block and MAC results of the two pinpad requests.
 */
package com.melvelia.oaf.apiv2;

import com.melvelia.oaf.pinpad.PinBlock;
import com.melvelia.oaf.pinpad.PinpadMacData;

/**
 * 密码键盘类应答
 */
public interface CallBackPinpadInterface {
    void onReceivePinPadPinBlock(PinBlock pinBlock);

    void onReceivePinpadMacData(PinpadMacData pinpadMacData);
}
