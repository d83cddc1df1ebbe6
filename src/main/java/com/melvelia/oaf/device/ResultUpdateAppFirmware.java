/*
 * Inverts the inherited state: state 0 (success) reports 1, and state 1 reports 0.
 */
package com.melvelia.oaf.device;

/**
 * 固件包下载的应答: 1 表示本包已收下, 其余为失败
 */
public class ResultUpdateAppFirmware extends RespondState {
    public ResultUpdateAppFirmware(byte[] data, byte[] respCode) {
        super(data, respCode);
    }

    public int getRespondState() {
        return getState() == 0 ? 1 : 0;
    }
}
