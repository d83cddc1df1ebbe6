/*
 * Adds nothing to RespondState. Callers read getState for the outcome.
 */
package com.melvelia.oaf.device;

/**
 * 显示二维码/文本的应答
 */
public class DevQrcode extends RespondState {
    public DevQrcode(byte[] data, byte[] respCode) {
        super(data, respCode);
    }
}
