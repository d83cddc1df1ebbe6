/*
 * Error codes the M2 driver reports upward, as plain int constants in the 2001 to 2012 range that
 * the device layer switches on.
 */
package com.melvelia.zh;

import com.norlemex.cnepayinterfacelib.CommonErrorCode;

/**
 * M2 驱动报给上层的错误码。设备层按码区分: 2005 连接失败, 2006 超时, 2004 取消 (用户在设备或手机上取消),
 * 其余各码用设备层自己的提示。
 */
public class MelveliaM2CommonErrorCodeImpl implements CommonErrorCode {
    public static final int LOSE_DEVICE_INFO = 2001;
    public static final int WRONG_SHOW_TEXT = 2002;
    public static final int LOSE_UPDATE_WORKKEY = 2003;
    /**
     * These three names carry the same value, so a receiver of 2004 cannot tell an input cancel, a
     * user cancel and a transaction cancel apart.
     */
    public static final int CANCEL_INPUT_PASS = 2004;
    public static final int WRONG_USER_CANNEL = 2004;
    public static final int CANNEL_TRANSACTION = 2004;
    public static final int WRONG_TRANSACTION = 2007;
    public static final int WRONG_CARD = 2008;
    public static final int WRONG_TRANSACTION_PBOC = 2009;
    public static final int WRONG_TRANSACTION_SECOND = 2010;
    public static final int WRONG_TRANSACTION_END = 2011;
    public static final int PARAM_MAC_NULL = 2012;
}
