/*
 * SN reply. getResult repeats the inherited state (0 success, 1 failure), and getSN decodes every
 * data byte.
 */
package com.melvelia.oaf.device;

import com.melvelia.common.ByteUtils;

/**
 * 读 SN 的应答: 数据为 SN 的 ASCII
 */
public class GetSNResult extends RespondState {
    public GetSNResult(byte[] data, byte[] respCode) {
        super(data, respCode);
    }

    public int getResult() {
        return getState();
    }

    public String getSN() {
        return ByteUtils.asciiByteArray2String(data);
    }
}
