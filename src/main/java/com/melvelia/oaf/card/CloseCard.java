/*
 * Passes data and response code straight to RespondState and adds no members.
 */
package com.melvelia.oaf.card;

import com.melvelia.oaf.device.RespondState;

/**
 * 关闭寻卡的应答, 状态 0 为成功
 */
public class CloseCard extends RespondState {
    public CloseCard(byte[] data, byte[] respCode) {
        super(data, respCode);
    }
}
