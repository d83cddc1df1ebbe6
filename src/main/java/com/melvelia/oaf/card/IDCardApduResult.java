/*
 * A RespondState for ID card APDU replies whose getData exposes the data field it inherits.
 */
package com.melvelia.oaf.card;

import com.melvelia.oaf.device.RespondState;

/**
 * 身份证 APDU 的应答
 */
public class IDCardApduResult extends RespondState {
    public IDCardApduResult(byte[] data, byte[] respCode) {
        super(data, respCode);
    }

    public byte[] getData() {
        return data;
    }
}
